/*
 * Holds a list of collision blocks in parallel arrays and tests pairs of blocks for overlap. Each
 * block has a kind, an id bit mask and four data bytes: kind 0 is an axis-aligned rectangle stored
 * as signed x, y and unsigned width, height, and kind 1 is a segment stored as two signed
 * endpoints. Blocks are appended with addBlock, can be deep-copied with copy and then flipped or
 * rotated in place with transform. The static collides picks a rectangle, segment or mixed test,
 * and those tests narrow down through boxesOverlap and segmentsCross.
 */
package dradeRio;

import unnamed.Platform;
import unnamed.TileMath;

public class CSCDGroup {
    /**
     * Entry i of kinds, ids and blockData together describe block i, and only the first count
     * entries are valid.
     */
    public byte[] kinds = new byte[0];
    public int[] ids = new int[0];
    public byte[][] blockData = new byte[0][];
    public int count = 0;

    /**
     * Grows each array by one and writes the new block at index count, so blocks keep insertion
     * order and count equals the number of stored blocks. The values array is stored by reference,
     * so later writes to it, including those made by transform, change the block.
     */
    public final void addBlock(int code, int id, byte[] values) {
        kinds = Platform.resizeBytes(kinds, this.count, 1);
        ids = Platform.resizeInts(ids, this.count, 1);
        byte[][] oldBlocks = blockData;
        blockData = new byte[count + 1][];
        System.arraycopy(oldBlocks, 0, blockData, 0, count);

        kinds[count] = (byte) code;
        ids[count] = id;
        blockData[count] = values;
        count++;
    }

    /**
     * Left edge of block i's bounding box: the smaller endpoint x for a segment, the stored x for
     * a rectangle, and 0 for any other kind; getTop follows the same pattern on y.
     */
    public final int getLeft(int i) {
        switch (kinds[i]) {
            case 1:
                return Math.min(blockData[i][0], blockData[i][2]);
            case 0:
                return blockData[i][0];
            default:
                return 0;
        }
    }

    public final int getTop(int i) {
        switch (kinds[i]) {
            case 1:
                return Math.min(blockData[i][1], blockData[i][3]);
            case 0:
                return blockData[i][1];
            default:
                return 0;
        }
    }

    /**
     * For a segment this is the plain endpoint distance, so x 2 to x 5 gives 3, while the
     * collision tests add 1 to count both end cells. A rectangle's width is read unsigned, so the
     * byte -56 gives 200.
     */
    public final int getWidth(int i) {
        switch (kinds[i]) {
            case 1:
                return Math.abs(blockData[i][0] - blockData[i][2]);
            case 0:
                return blockData[i][2] & 255;
            default:
                return 0;
        }
    }

    /**
     * Same rules as getWidth, applied to the y bytes.
     */
    public final int getHeight(int i) {
        switch (kinds[i]) {
            case 1:
                return Math.abs(blockData[i][1] - blockData[i][3]);
            case 0:
                return blockData[i][3] & 255;
            default:
                return 0;
        }
    }

    /**
     * Deep copy: every block's data row gets its own array, so transforming the copy leaves this
     * group untouched. Only the first count entries are copied, so the copy's arrays are exactly
     * count long.
     */
    public final CSCDGroup copy() {
        CSCDGroup group = new CSCDGroup();
        group.kinds = new byte[count];
        System.arraycopy(kinds, 0, group.kinds, 0, count);
        group.ids = new int[count];
        System.arraycopy(ids, 0, group.ids, 0, count);
        group.blockData = new byte[count][];
        for (int i = count - 1; i >= 0; i--) {
            group.blockData[i] = new byte[blockData[i].length];
            System.arraycopy(blockData[i], 0, group.blockData[i], 0, blockData[i].length);
        }
        group.count = count;
        return group;
    }

    // Applies a flip/rotation mode to every block; kind 0 is a rectangle, kind 1 a line segment.
    public final void transform(int mode, int centerX, int centerY) {
        // centerX and centerY are in 1/32 units: each cell coordinate c is taken at its centre (c
        // << 5) + 16 before mirroring, and the result is shifted back down by 5.
        for (int i = 0; i < count; i++) {
            int x;
            switch (kinds[i]) {
                case 1:
                    x = blockData[i][0];
                    int y = blockData[i][1];
                    int x1 = blockData[i][2];
                    int y1 = blockData[i][3];
                    switch (mode) {
                        // Mode 0 and any unlisted mode leave the endpoints as read.
                        case 0:
                        default:
                            break;
                        case 1:
                            // Mirror across centerY; the subtraction happens before the shift
                            // because >> binds looser than -. With centerY 0 and y 3: (0 - 112) >>
                            // 5 = -4, so cells 3 and -4 swap places, the arithmetic shift flooring
                            // the negative value.
                            y = (centerY << 1) - ((y << 5) + 16) >> 5;
                            y1 = (centerY << 1) - ((y1 << 5) + 16) >> 5;
                            break;
                        case 2:
                            x = (centerX << 1) - ((x << 5) + 16) >> 5;
                            x1 = (centerX << 1) - ((x1 << 5) + 16) >> 5;
                            break;
                        case 3:
                            x = (centerX << 1) - ((x << 5) + 16) >> 5;
                            y = (centerY << 1) - ((y << 5) + 16) >> 5;
                            x1 = (centerX << 1) - ((x1 << 5) + 16) >> 5;
                            y1 = (centerY << 1) - ((y1 << 5) + 16) >> 5;
                            break;
                        case 4:
                            // Modes 4 to 7 exchange the axes: the new x is built from y, and the
                            // new y from the old x.
                            int dx = (y << 5) + 16,
                                    dy = (x << 5) + 16;
                            // With both centres 0 this reduces to x = (32 * old y) >> 5, so the
                            // new x is the old y and the new y is the old x, a transpose about the
                            // centre.
                            x = centerX - centerY + dx - 16 >> 5;
                            y = centerY - centerX + dy - 16 >> 5;
                            dx = (y1 << 5) + 16;
                            dy = (x1 << 5) + 16;
                            x1 = centerX - centerY + dx - 16 >> 5;
                            y1 = centerY - centerX + dy - 16 >> 5;
                            break;
                        // Modes 5 to 7 also negate one or both swapped axes: with centres 0 and
                        // old y 3, mode 5 gives x = (-96 - 32) >> 5 = -4, that is -1 - old y,
                        // while y stays the old x.
                        case 5:
                            dx = (y << 5) + 16;
                            dy = (x << 5) + 16;
                            x = centerX + centerY - dx - 16 >> 5;
                            y = centerY - centerX + dy - 16 >> 5;
                            dx = (y1 << 5) + 16;
                            dy = (x1 << 5) + 16;
                            x1 = centerX + centerY - dx - 16 >> 5;
                            y1 = centerY - centerX + dy - 16 >> 5;
                            break;
                        case 6:
                            dx = (y << 5) + 16;
                            dy = (x << 5) + 16;
                            x = centerX - centerY + dx - 16 >> 5;
                            y = centerX + centerY - dy - 16 >> 5;
                            dx = (y1 << 5) + 16;
                            dy = (x1 << 5) + 16;
                            x1 = centerX - centerY + dx - 16 >> 5;
                            y1 = centerX + centerY - dy - 16 >> 5;
                            break;
                        case 7:
                            dx = (y << 5) + 16;
                            dy = (x << 5) + 16;
                            x = centerX + centerY - dx - 16 >> 5;
                            y = centerX + centerY - dy - 16 >> 5;
                            dx = (y1 << 5) + 16;
                            dy = (x1 << 5) + 16;
                            x1 = centerX + centerY - dx - 16 >> 5;
                            y1 = centerX + centerY - dy - 16 >> 5;
                            break;
                    }
                    // Results are narrowed back to bytes, the same signed form the endpoints are
                    // stored in.
                    blockData[i][0] = (byte) x;
                    blockData[i][1] = (byte) y;
                    blockData[i][2] = (byte) x1;
                    blockData[i][3] = (byte) y1;
                    break;
                case 0:
                    // Rectangles go to Platform.transformRect with the centre converted from 1/32
                    // units to whole units by >> 5; its first four results replace x, y, width and
                    // height. Blocks of any other kind are left unchanged.
                    x = this.blockData[i][0];
                    y = this.blockData[i][1];
                    int w = blockData[i][2] & 255;
                    int h = blockData[i][3] & 255;
                    int[] newData = Platform.transformRect(x, y, w, h, centerX >> 5, centerY >> 5, mode);
                    this.blockData[i][0] = (byte) newData[0];
                    this.blockData[i][1] = (byte) newData[1];
                    this.blockData[i][2] = (byte) newData[2];
                    this.blockData[i][3] = (byte) newData[3];
                    break;
            }
        }
    }

    /**
     * Tests block m of group placed at (x, y) against block n of other placed at (ox, oy). With
     * checkId the two ids must share a set bit, so ids 1 and 2 never collide while 3 and 2 can.
     * When exactly one block is a rectangle it is passed first to collidesSlantRect and the other
     * block is read as a segment; any remaining pair that is not two segments returns false.
     */
    public static boolean collides(CSCDGroup group, int m, int x, int y,
                                   CSCDGroup other, int n, int ox, int oy, boolean checkId) {
        if (checkId && (group.ids[m] & other.ids[n]) == 0) {
            return false;
        }
        if (group.kinds[m] == 0 && other.kinds[n] == 0) {
            return collidesRect(group, m, x, y, other, n, ox, oy);
        } else if (group.kinds[m] == 1 && other.kinds[n] == 1) {
            return collidesSlanted(group, m, x, y, other, n, ox, oy);
        } else if (group.kinds[m] == 0) {
            return collidesSlantRect(group, m, x, y, other, n, ox, oy);
        } else if (other.kinds[n] == 0) {
            return collidesSlantRect(other, n, ox, oy, group, m, x, y);
        } else {
            return false;
        }
    }

    /**
     * Adds each side's offset to its block origin and compares the two rectangles with
     * boxesOverlap.
     */
    public static boolean collidesRect(CSCDGroup group, int m, int xPos, int yPos,
                                       CSCDGroup other, int n, int oxPos, int oyPos) {
        int x = group.blockData[m][0] + xPos;
        int y = group.blockData[m][1] + yPos;
        int w = group.blockData[m][2] & 255;
        int h = group.blockData[m][3] & 255;

        int ox = other.blockData[n][0] + oxPos;
        int oy = other.blockData[n][1] + oyPos;
        int ow = other.blockData[n][2] & 255;
        int oh = other.blockData[n][3] & 255;

        return boxesOverlap(x, y, w, h, ox, oy, ow, oh);
    }

    /**
     * Each segment becomes the bounding box of its endpoints, with +1 so both end cells count:
     * (2,5)-(4,1) becomes x 2, y 1, width 3, height 5. Only pairs whose boxes overlap go on to
     * segmentsCross.
     */
    public static boolean collidesSlanted(CSCDGroup group, int m, int xPos, int yPos,
                                          CSCDGroup other, int n, int oxPos, int oyPos) {
        int x = xPos + group.blockData[m][0];
        int y = yPos + group.blockData[m][1];
        int x1 = xPos + group.blockData[m][2];
        int y1 = yPos + group.blockData[m][3];

        int ox = oxPos + other.blockData[n][0];
        int oy = oyPos + other.blockData[n][1];
        int ox1 = oxPos + other.blockData[n][2];
        int oy1 = oyPos + other.blockData[n][3];

        return boxesOverlap(Math.min(x, x1), Math.min(y, y1), Math.abs(x - x1) + 1, Math.abs(y - y1) + 1,
                Math.min(ox, ox1), Math.min(oy, oy1), Math.abs(ox - ox1) + 1, Math.abs(oy - oy1) + 1)
                && segmentsCross(x, y, x1, y1, ox, oy, ox1, oy1);
    }

    /**
     * Block m is read as a rectangle and block n as a segment, each shifted by its own offset,
     * then tested with intersectsQuad.
     */
    public static boolean collidesSlantRect(CSCDGroup group, int m, int xPos, int yPos,
                                            CSCDGroup other, int n, int oxPos, int oyPos) {
        int x = group.blockData[m][0] + xPos;
        int y = group.blockData[m][1] + yPos;
        int w = group.blockData[m][2] & 255;
        int h = group.blockData[m][3] & 255;

        int ox = other.blockData[n][0] + oxPos;
        int oy = other.blockData[n][1] + oyPos;
        int ox1 = other.blockData[n][2] + oxPos;
        int oy1 = other.blockData[n][3] + oyPos;
        return intersectsQuad(x, y, w, h, ox, oy, ox1, oy1);
    }

    // Tests a rectangle against the segment (x1, y1)-(x2, y2).
    public static final boolean intersectsQuad(int x, int y, int w, int h, int x1, int y1, int x2, int y2) {
        // Cheap rejection against the segment's inclusive bounding box before any cross products
        // are computed.
        if (!boxesOverlap(x, y, w, h, Math.min(x1, x2), Math.min(y1, y2),
                Math.abs(x1 - x2) + 1, Math.abs(y1 - y2) + 1)) {
            return false;
        }
        // Either endpoint inside the half-open rectangle, x <= px < x + w, is a hit; this also
        // covers a segment lying wholly inside, which crosses no edge.
        if (x1 >= x && x1 < x + w && y1 >= y && y1 < y + h
                || x2 >= x && x2 < x + w && y2 >= y && y2 < y + h) {
            return true;
        }
        // Otherwise the segment must cross one of the four edges, top, left, right and bottom,
        // built from the inclusive far corners x + w - 1 and y + h - 1.
        if (segmentsCross(x, y, x + w - 1, y, x1, y1, x2, y2)
                || segmentsCross(x, y, x, y + h - 1, x1, y1, x2, y2)
                || segmentsCross(x + w - 1, y, x + w - 1, y + h - 1, x1, y1, x2, y2)
                || segmentsCross(x, y + h - 1, x + w - 1, y + h - 1, x1, y1, x2, y2)) {
            return true;
        }
        return false;
    }

    // Both segments straddle each other's line (cross product signs).
    public static final boolean segmentsCross(int x, int y, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Each pair of cross values is multiplied and accepted when the product is >= 0, so a
        // product of zero counts as a crossing.
        int[] dirB = TileMath.vector(x3, y3, x2, y2);
        int[] dirA = TileMath.vector(x1, y1, x, y);
        return TileMath.cross(dirB, TileMath.vector(x, y, x2, y2)) * TileMath.cross(TileMath.vector(x1, y1, x2, y2), dirB) >= 0
                && TileMath.cross(dirA, TileMath.vector(x2, y2, x, y)) * TileMath.cross(TileMath.vector(x3, y3, x, y), dirA) >= 0;
    }

    /**
     * Compares doubled centres so no division is needed: boxes overlap when twice the centre
     * distance is below the summed sizes on both axes. The strict < makes edge contact a miss: x 0
     * width 4 against x 4 width 4 gives |4 - 12| = 8, not below 8, while x 3 gives 6 and overlaps.
     */
    public static final boolean boxesOverlap(int x, int y, int w, int h, int x1, int y1, int w1, int h1) {
        if (Math.abs((x << 1) + w - ((x1 << 1) + w1)) < w + w1 && Math.abs((y << 1) + h - ((y1 << 1) + h1)) < h + h1) {
            return true;
        } else {
            return false;
        }
    }
}

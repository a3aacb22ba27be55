/*
 * Builds an animated, flippable sprite from a packed byte array and a shared image list, then
 * moves it, steps its animation, draws it and tests its collision blocks. createSprite loads the
 * images with setTileGroup and then parses cells, frames, animations and collision groups with
 * setData, which also precomputes per-flip cell and group data chosen by a bit mask. Animation
 * calls update animIndex and frameIndex and then setFrameCDIndex, which keeps currentGroup on the
 * collision group of the shown frame under the current flip. Movement keeps posX/posY and the
 * pixel drawX/drawY in step, and render and the touch tests read drawX/drawY.
 */
package dradeRio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Platform;
import unnamed.ImageBank;
import unnamed.TileMath;

public class CSSprite {
    public ImageBank tiles;
    public byte flags;
    public byte flagsHigh;
    public byte flagsLow;
    /**
     * Bounding box of all cells, widened by calArea; the start values are the byte extremes, so
     * the first cell sets all four.
     */
    public byte minX = 127, minY = 127, maxX = -128, maxY = -128;
    /**
     * offsetX/offsetY are the pivot used when building flipped data and flipping the bounding box;
     * flip is the current transform, 0 to 7, indexing the per-flip tables.
     */
    public byte offsetX = 0, offsetY = 0, flip = 0;
    public short drawX = 0, drawY = 0;
    public boolean visible = true, spriteContactOn = true, tileContactOn = true;
    public byte spare;
    /**
     * imageIndex is shared by all flips, while frameFlips, widthData, heightData, offsetXData and
     * offsetYData hold one row per flip, filled only for flip 0 and the flips set in the load
     * mask.
     */
    public byte[] imageIndex;
    public byte[] currentFlips;
    public byte[][] frameFlips = new byte[8][];
    public byte[][] widthData = new byte[8][];
    public byte[][] heightData = new byte[8][];
    public byte[][] offsetXData = new byte[8][];
    public byte[][] offsetYData = new byte[8][];
    /**
     * groupsByFlip[f][g] is collision group g under flip f; rows start empty, so a flip that was
     * not loaded has no groups.
     */
    private CSCDGroup[][] groupsByFlip = new CSCDGroup[8][0];
    public CSCDGroup currentGroup;
    /**
     * frameCells[c] lists the cell indices drawn for frame c, and cellGroupIndex[c] holds that
     * frame's collision group, negative for none.
     */
    private byte[][] frameCells;
    private byte[] cellGroupIndex;
    /**
     * frames[a] lists the frame indices of animation a in playback order.
     */
    public byte[][] frames = new byte[0][];
    public byte animIndex = 0, frameIndex = 0;
    public byte[] byteData;
    public short[] shortData;
    public int[] intData;
    public int speedX, speedY;
    public byte scaleX = 1, scaleY = 1;
    /**
     * posX/posY are the position in the unit TileMath.toPixel converts from; drawX/drawY hold the
     * converted values.
     */
    public int posX, posY;
    // flipTable[a][b] is the transform resulting from applying b on top of a.
    public static final byte[][] flipTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};

    /**
     * data[1] is the number of image ranges; each range is two bytes, a start relative to offset
     * and a length, and the images are added to a new ImageBank in the order read. With offset 10
     * and range bytes 3, 2 it adds images[13] and images[14].
     */
    public final void setTileGroup(byte[] data, Image[] images, int offset) {
        int count = data[1] & 255;
        this.tiles = new ImageBank();
        int pos = 2;

        while (count > 0) {
            int index = offset + (data[pos++] & 255);
            int len = data[pos++] & 255;
            for (int i = 0; i < len; ++i) {
                this.tiles.addImage(images[index + i]);
            }

            --count;
        }

    }

    /**
     * Parses the rest of the array setTileGroup read, so tiles must already be set; pos skips the
     * two header bytes plus two bytes per image range. Sections follow in a fixed order: cells,
     * frames, animations, collision groups, flip mask, then flags and the sizes of the three data
     * arrays.
     */
    public final void setData(byte[] data) {
        int pos = 2 + ((data[1] & 255) << 1);
        int count = data[pos++] & 255;

        imageIndex = new byte[count];
        offsetXData[0] = new byte[count];
        offsetYData[0] = new byte[count];
        widthData[0] = new byte[count];
        heightData[0] = new byte[count];
        frameFlips[0] = new byte[count];

        int i;
        // Each cell is four bytes: image index, x offset, y offset and transform.
        for (i = 0; i < count; ++i) {
            imageIndex[i] = data[pos++];
            offsetXData[0][i] = data[pos++];
            offsetYData[0][i] = data[pos++];
            frameFlips[0][i] = data[pos++];
            // MIDP Sprite transforms 4 to 7 include a 90 or 270 degree rotation, so the image's
            // width and height are swapped for the cell's box.
            if (frameFlips[0][i] < 4) {
                widthData[0][i] = (byte) tiles.getWidth(imageIndex[i]);
                heightData[0][i] = (byte) tiles.getHeight(imageIndex[i]);
            } else {
                widthData[0][i] = (byte) tiles.getHeight(imageIndex[i]);
                heightData[0][i] = (byte) tiles.getWidth(imageIndex[i]);
            }

            calArea(offsetXData[0][i], offsetYData[0][i], widthData[0][i] & 255, heightData[0][i] & 255);
        }

        count = data[pos++] & 255;
        frameCells = new byte[count][];
        cellGroupIndex = new byte[count];

        // A frame is a length byte, that many cell indices, then its collision group index.
        for (i = 0; i < count; ++i) {
            int chunkSize = data[pos++];
            frameCells[i] = new byte[chunkSize];
            System.arraycopy(data, pos, frameCells[i], 0, chunkSize);
            pos += chunkSize;
            cellGroupIndex[i] = data[pos++];
        }

        count = data[pos++];
        frames = new byte[count][];

        // An animation is a length byte followed by that many frame indices.
        for (i = 0; i < count; ++i) {
            int frameSize = data[pos++];
            frames[i] = new byte[frameSize];
            System.arraycopy(data, pos, frames[i], 0, frameSize);
            pos += frameSize;
        }

        count = data[pos++];
        groupsByFlip[0] = new CSCDGroup[count];

        for (i = 0; i < count; ++i) {
            int groupSize = data[pos++];
            groupsByFlip[0][i] = new CSCDGroup();

            for (int j = 0; j < groupSize; ++j) {
                // Each block is five bytes, id then x, y, width and height, all added as
                // rectangles (kind 0); Java evaluates arguments left to right, which keeps this
                // byte order.
                groupsByFlip[0][i].addBlock(0, data[pos++], new byte[]{data[pos++], data[pos++], data[pos++], data[pos++]});
            }
        }

        // Bit i set means transform i is precomputed.
        byte transMask = data[pos++];

        // Runs only after the flip 0 cells and groups are loaded, since createTransData derives
        // every other flip from them.
        for (i = 1; i < 8; ++i) {
            if (Platform.hasFlag(transMask, 1 << i)) {
                createTransData(i);
            }
        }

        currentFlips = frameFlips[0];
        // flip is still 0 here, so the first frame of animation 0 takes its group from the
        // unflipped set; a negative index leaves currentGroup unset.
        if (cellGroupIndex[frames[0][0] & 255] >= 0) {
            currentGroup = groupsByFlip[flip][cellGroupIndex[frames[0][0] & 255] & 255];
        }

        // One byte holds two nibbles: the low four bits become flagsLow and the high four
        // flagsHigh.
        flagsLow = (byte) (data[pos] & 15);
        flagsHigh = (byte) ((data[pos++] & 255) >>> 4);
        flags = data[pos++];
        // The last three bytes are the lengths of byteData, shortData and intData.
        byteData = new byte[data[pos++]];
        shortData = new short[data[pos++]];
        intData = new int[data[pos]];
    }

    /**
     * Builds the tables for one flip from the flip 0 data: each cell's transform is composed with
     * flip through flipTable, each cell box is moved by Platform.transformRect around (offsetX,
     * offsetY), and every collision group is deep-copied before transforming so the flip 0 groups
     * stay intact.
     */
    private void createTransData(int flip) {
        int len = this.frameFlips[0].length;
        this.frameFlips[flip] = new byte[len];
        this.offsetXData[flip] = new byte[len];
        this.offsetYData[flip] = new byte[len];
        this.widthData[flip] = new byte[len];
        this.heightData[flip] = new byte[len];

        int i;
        int[] temp;
        for (i = 0; i < len; ++i) {
            this.frameFlips[flip][i] = CSSprite.transFlipNext(this.frameFlips[0][i], flip);
            temp = Platform.transformRect(this.offsetXData[0][i], this.offsetYData[0][i], this.widthData[0][i] & 255, this.heightData[0][i] & 255, this.offsetX, this.offsetY, flip);
            this.offsetXData[flip][i] = (byte) temp[0];
            this.offsetYData[flip][i] = (byte) temp[1];
            this.widthData[flip][i] = (byte) temp[2];
            this.heightData[flip][i] = (byte) temp[3];
        }

        i = this.groupsByFlip[0].length;
        this.groupsByFlip[flip] = new CSCDGroup[i];

        for (i = 0; i < this.groupsByFlip[0].length; ++i) {
            this.groupsByFlip[flip][i] = this.groupsByFlip[0][i].copy();
            this.groupsByFlip[flip][i].transform(flip, this.offsetX, this.offsetY);
        }

    }

    public static final CSSprite createSprite(byte[] data, Image[] images, int offset) {
        CSSprite sprite = new CSSprite();
        sprite.setTileGroup(data, images, offset);
        sprite.setData(data);
        return sprite;
    }

    /**
     * Inserts or removes slots at index1: a positive index2 opens that many null slots, a negative
     * one drops -index2 entries. Length 5, index1 1, index2 2 gives length 7 with old entries 1 to
     * 4 at 3 to 6; index2 -2 gives length 3 holding old entries 0, 3 and 4.
     */
    public static final CSSprite[] resizeArray(CSSprite[] array, int index1, int index2) {
        int n = array.length;
        CSSprite[] oldArray = array;
        array = new CSSprite[n + index2];
        System.arraycopy(oldArray, 0, array, 0, index1);
        if (index2 > 0) {
            System.arraycopy(oldArray, index1, array, index1 + index2, n - index1);
        } else {
            System.arraycopy(oldArray, index1 - index2, array, index1, n + index2 - index1);
        }

        return array;
    }

    private void calArea(int x, int y, int width, int height) {
        if (x < this.minX) {
            this.minX = (byte) x;
        }

        if (y < this.minY) {
            this.minY = (byte) y;
        }

        if (x + width > this.maxX) {
            this.maxX = (byte) (x + width);
        }

        if (y + height > this.maxY) {
            this.maxY = (byte) (y + height);
        }

    }

    /**
     * Only a change of animation rewinds to frame 0, so calling this every tick with the same
     * value does not restart the animation.
     */
    public final void setCurrentAnimate(int anim) {
        if (this.animIndex != anim) {
            this.animIndex = (byte) anim;
            this.frameIndex = 0;
            this.setFrameCDIndex();
        }

    }

    /**
     * Sets both indexes as given, with no range check.
     */
    public final void setCurrentFrame(int anim, int frame) {
        this.animIndex = (byte) anim;
        this.frameIndex = (byte) frame;
        this.setFrameCDIndex();
    }

    /**
     * Steps back one frame, wrapping from 0 to the animation's last frame.
     */
    public final void previousCycFrame() {
        --this.frameIndex;
        if (this.frameIndex < 0) {
            this.frameIndex = (byte) (this.frames[this.animIndex].length - 1);
        }

        this.setFrameCDIndex();
    }

    /**
     * Returns true without moving once the last frame is shown, so a non-looping animation holds
     * there; with 3 frames, index 2 returns true.
     */
    public final boolean nextFrame() {
        if (this.frameIndex < this.frames[this.animIndex].length - 1) {
            ++this.frameIndex;
            this.setFrameCDIndex();
            return false;
        } else {
            return true;
        }
    }

    public final void nextCycFrame() {
        ++this.frameIndex;
        if (this.frameIndex >= this.frames[this.animIndex].length) {
            this.frameIndex = 0;
        }

        this.setFrameCDIndex();
    }

    /**
     * Loops within a sub-range: past maxFrame it jumps to resetFrame, so reset 2 and max 5 play 2,
     * 3, 4, 5, 2.
     */
    public final void nextCycFrame(int resetFrame, int maxFrame) {
        ++this.frameIndex;
        if (this.frameIndex > maxFrame) {
            this.frameIndex = (byte) resetFrame;
        }

        this.setFrameCDIndex();
    }

    /**
     * Every frame change ends here; a negative group index keeps the previous currentGroup rather
     * than clearing it.
     */
    private final void setFrameCDIndex() {
        byte index = this.cellGroupIndex[this.frames[this.animIndex][this.frameIndex] & 255];
        if (index >= 0) {
            this.currentGroup = this.groupsByFlip[this.flip][index];
        }

    }

    /**
     * Every position change recomputes drawX/drawY, so render and the collision tests see the
     * current position.
     */
    public final void mov(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
        this.drawX = (short) TileMath.toPixel(this.posX);
        this.drawY = (short) TileMath.toPixel(this.posY);
    }

    public final void movs() {
        this.posX += this.speedX;
        this.posY += this.speedY;
        this.drawX = (short) TileMath.toPixel(this.posX);
        this.drawY = (short) TileMath.toPixel(this.posY);
    }

    public final void setPos(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.drawX = (short) TileMath.toPixel(this.posX);
        this.drawY = (short) TileMath.toPixel(this.posY);
    }

    /**
     * Before any cell is loaded this gives -255, from the start values -128 and 127.
     */
    public final int getHeight() {
        return this.maxY - this.minY;
    }

    public final int getWidth() {
        return this.maxX - this.minX;
    }

    /**
     * Applies flip on top of the current one. The resulting flip must be 0 or one precomputed in
     * setData, otherwise its frameFlips row is null and its group row empty. Only a plain mirror
     * negates scaleX; the bounding box is turned into x, y, width, height, transformed around the
     * offset and turned back into min/max.
     */
    public final void transFlip(int flip) {
        if (flip != 0) {
            this.flip = transFlipNext(this.flip, flip);
            this.currentFlips = this.frameFlips[this.flip];
            this.currentGroup = this.groupsByFlip[this.flip][this.cellGroupIndex[this.frames[this.animIndex][this.frameIndex] & 255]];
            if (flip == Sprite.TRANS_MIRROR) {
                this.scaleX = (byte) (-this.scaleX);
            }

            int[] t = Platform.transformRect(this.minX, this.minY, this.getWidth(), this.getHeight(), this.offsetX, this.offsetY, flip);
            this.minX = (byte) t[0];
            this.minY = (byte) t[1];
            this.maxX = (byte) (this.minX + t[2]);
            this.maxY = (byte) (this.minY + t[3]);
        }
    }

    public static final byte transFlipNext(int oldFlip, int curFlip) {
        return flipTable[oldFlip][curFlip];
    }

    /**
     * Cells are drawn from last to first, so the first listed cell ends up on top; each sits at
     * drawX/drawY plus its offset for the current flip plus the anchor, drawn with its own
     * transform from currentFlips.
     */
    public void render(Graphics g, int anchorX, int anchorY) {
        if (this.visible) {
            int i = this.frameCells[this.frames[this.animIndex][this.frameIndex] & 255].length - 1;

            for (int sub = 0; i >= 0; --i) {
                sub = this.frameCells[this.frames[this.animIndex][this.frameIndex] & 255][i] & 255;
                this.tiles.drawImageTransformed(g, this.imageIndex[sub] & 255, this.drawX + this.offsetXData[this.flip][sub] + anchorX, this.drawY + this.offsetYData[this.flip][sub] + anchorY, this.currentFlips[sub]);
            }

        }
    }

    /**
     * block1 and block2 are passed on as block indices into each sprite's currentGroup, and
     * positions are the pixel drawX/drawY.
     */
    public static final boolean touchBlock(CSSprite s1, int block1, CSSprite s2, int block2, boolean isSameType) {
        return CSCDGroup.collides(s1.currentGroup, block1, s1.drawX, s1.drawY, s2.currentGroup, block2, s2.drawX, s2.drawY, isSameType);
    }

    /**
     * Like touchBlock, but the second side is a bare group placed at (x, y).
     */
    public static final boolean touchBlockCD(CSSprite s1, int block1, CSCDGroup group2, int block2, int x, int y, boolean isSameType) {
        return CSCDGroup.collides(s1.currentGroup, block1, s1.drawX, s1.drawY, group2, block2, x, y, isSameType);
    }

    public CSSprite clone() {
        CSSprite cloned = new CSSprite();
        this.copyTo(cloned);
        return cloned;
    }

    /**
     * Images, tables and collision groups are shared by reference, so a change to one is seen by
     * every copy, while byteData, shortData and intData are copied element by element so each copy
     * keeps its own values. posX/posY, drawX/drawY, speedX/speedY and spare are not copied and
     * keep the destination's values.
     */
    public void copyTo(CSSprite des) {
        des.tiles = this.tiles;
        des.flags = this.flags;
        des.flagsHigh = this.flagsHigh;
        des.flagsLow = this.flagsLow;
        des.minX = this.minX;
        des.maxX = this.maxX;
        des.minY = this.minY;
        des.maxY = this.maxY;
        des.flip = this.flip;
        des.offsetX = this.offsetX;
        des.offsetY = this.offsetY;
        des.visible = this.visible;
        des.spriteContactOn = this.spriteContactOn;
        des.tileContactOn = this.tileContactOn;
        des.imageIndex = this.imageIndex;
        des.frameFlips = this.frameFlips;
        des.offsetXData = this.offsetXData;
        des.offsetYData = this.offsetYData;
        des.widthData = this.widthData;
        des.heightData = this.heightData;
        des.currentFlips = this.currentFlips;
        des.groupsByFlip = this.groupsByFlip;
        des.currentGroup = this.currentGroup;
        des.frameCells = this.frameCells;
        des.cellGroupIndex = this.cellGroupIndex;
        des.frames = this.frames;
        des.animIndex = this.animIndex;
        des.frameIndex = this.frameIndex;
        int i;
        if (this.byteData != null) {
            des.byteData = new byte[this.byteData.length];

            for (i = 0; i < this.byteData.length; ++i) {
                des.byteData[i] = this.byteData[i];
            }
        }

        if (this.shortData != null) {
            des.shortData = new short[this.shortData.length];

            for (i = 0; i < this.shortData.length; ++i) {
                des.shortData[i] = this.shortData[i];
            }
        }

        if (this.intData != null) {
            des.intData = new int[this.intData.length];

            for (i = 0; i < this.intData.length; ++i) {
                des.intData[i] = this.intData[i];
            }
        }

        des.scaleX = this.scaleX;
        des.scaleY = this.scaleY;
    }
}

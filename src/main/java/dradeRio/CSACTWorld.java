/*
 * Keeps one tile-based game level: its tile grid, placed blocks, sprite lists, drawing layers and
 * the image, sprite and collision data shared by all instances. The constructor reads /gameconfig
 * into the static section, image-offset and base collision tables, so it must run before
 * loadLevel. loadLevel first frees the images and sprite prototypes this level does not need and
 * loads the missing ones. It then rebuilds tile and block data only when their ids change, fills
 * tileFlags and places blocks. render gives every layer all sprite lists before drawing, and
 * moveSprite steps a sprite through the grid using the tile and sprite contact checks.
 */
package dradeRio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ImageBank;
import unnamed.TileMapView;
import unnamed.Platform;
import unnamed.TileMath;

public class CSACTWorld {

    
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //图层管理
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    //图层管理
    public  TileMapView layers[] = new TileMapView[0];  

    /**
     * Grows the array by one and appends a new TileMapView bound to this world; render draws
     * layers in array order, so later layers draw after earlier ones.
     */
    public final TileMapView addLayer()
    {
        TileMapView tmp[] = new TileMapView[layers.length+1];
        System.arraycopy(layers, 0, tmp, 0, layers.length);
        layers = tmp;
        layers[layers.length-1] = new TileMapView(this);

        return layers[layers.length-1];
    }

    public final void clearLayers()
    {
        // loadLevel calls this first, so layers must be added again after every level load.
        layers = new TileMapView[0];
    }

    /**
     * Every layer gets every sprite of all nine lists, in list order, so each layer draws the full
     * sprite set on top of its own map.
     */
    public final void render(Graphics g)
    {
        for (int i = 0; i < layers.length; i++)
        {
            // Clearing first keeps sprites removed since the last frame from lingering in the
            // layer.
            layers[i].clearSprites();

            for (int j = 0; j < spriteLists.length; j++)
            {
                for (int jj = 0; jj < spriteLists[j].length; jj++)
                {
                    layers[i].addSprite(spriteLists[j][jj]);
                }
            }

            layers[i].render(g);
        }
    }
    
    
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //关卡管理
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static short[] imageOffsets;                    //0.图片偏移
    /**
     * Pak indices where sections begin: [1] tile-set entries, [2] block-definition entries, [3]
     * sprite definitions, which run to the pak's end; each is read as one unsigned byte.
     */
    private static short[] sectionStarts;                   //1.区块偏移

    /**
     * Tile set currently built into tileImageSet and tileTypes; -1 before any load, so the first
     * load always builds them.
     */
    private byte loadedType = -1;                           //关卡种类
    /**
     * Block group currently unpacked into blockInfo and blockImages; a level value of -1 means the
     * level has no block definitions.
     */
    private byte loadedGroup = -1;                          //区块类型
    /**
     * One slot per image in imgmain.pak, addressed as imageOffsets[bank] + index in bank; slots
     * persist across loads and are nulled when a level no longer needs them.
     */
    private static Image[] images;                          //图片资源
    /**
     * Holds the config.pak entries only while loadLevel runs; it is nulled once the needed entries
     * are picked out.
     */
    private static byte[][] pakEntries;                     //config.pak
    
    /**
     * Length 4: [0] is built by the constructor, [1]-[3] are transformed copies that
     * setCollisionGroups creates or drops per level, picked by a tile's group bits.
     */
    public static CSCDGroup[] collisionGroups;                  //碰撞组，[0]为基础组

    public ImageBank tileImageSet;                          //图块，关卡专属
    public short[][] tileFlags;                             //图块数据[x][y]：位0-6图块索引，位7-8变体，位9-12类型或区块ID，位13-14组，位15区块标记
    /**
     * Collision type (0-15) per tile index, unpacked from nibbles of the tile-set entry.
     */
    public byte[] tileTypes;                                //每个图块的类型
    public short mapWidth, mapHeight;                       //地图大小
    public byte tileWidth, tileHeight;                      //图块大小
    public int pixelWidth, pixelHeight;                     //像素大小

    /**
     * Four 4-bit values from the nibbles of level bytes 12 and 13.
     */
    public byte blockReachUp, blockReachDown, blockReachLeft, blockReachRight;         //区域
    /**
     * Three flags; placeBlock sets the one named by blockInfo[id][5], and the array is recreated
     * on every load that has block definitions.
     */
    public boolean[] groupActive; 

    public ImageBank blockImages;                           //区块图片
    /**
     * Per block: [0] image bank, [1] image in bank, [2] width and [3] height in cells, [4] pixels
     * the image is raised, [5] groupActive slot, [6] tile type, [7] and [8] nibbles read after
     * biDefEnd.
     */
    public byte[][] blockInfo;                              //区块信息，每项9字节

    /**
     * One prototype per sprite definition, indexed by pak entry minus sectionStarts[3];
     * spawnSprites clones these.
     */
    public static CSSprite[] sprites;                          //配置文件 精灵
    /**
     * Nine lists indexed by sprite type (flagsHigh); moveSprite treats list 6 as solid.
     */
    public CSSprite[][] spriteLists;
    /**
     * Set by checkSpriteContacts to the sprite that produced its last positive result.
     */
    public CSSprite lastHitSprite;

    /**
     * area is the config.pak entry index of the level file; the returned array is the part of the
     * level file that follows the block placement records, biDefEnd - biDefOffset bytes long.
     */
    public final byte[] loadLevel(int area)
    {
        clearLayers();
        initSpriteLists();

    	resetMapData();
        
        //地图
        pakEntries = Platform.loadPak("/config.pak");         //加载地图数据
        Platform.closePack();
        // loadTarget is advanced through 20, 30, up to 80 as loading proceeds.
        Platform.loadTarget = 20;
                
        
        // Sized once to the number of sprite definitions; being static, prototypes survive into
        // the next load.
        if(sprites == null)
        	sprites = new CSSprite[pakEntries.length - sectionStarts[3]];    
                
        byte[] levFile = pakEntries[area];
        
        //解析关卡文件
        int flipListOffset, blockDefOffset, 
        biDefOffset, biDefEnd,
        spriteListOffset;
        // Header shorts are masked to unsigned, so offsets up to 65535 are valid.
        flipListOffset = Platform.readShort(levFile, 0) & 0xffff;
        blockDefOffset = Platform.readShort(levFile, 2) & 0xffff;
        biDefOffset = Platform.readShort(levFile, 4) & 0xffff;
        biDefEnd = Platform.readShort(levFile, 6) & 0xffff;
        spriteListOffset = Platform.readShort(levFile, 8) & 0xffff;
        // Low 5 bits of byte 10 select the tile set; its high nibble is the collision-group mask
        // passed to setCollisionGroups.
        int tileSet = (levFile[10] & 0x1f);
               
        if(loadedType != tileSet)
            clearTileImages();
        // Tile-set entry layout: byte 0 tile count, then (bank, first image, run length) triples,
        // then packed 4-bit tile types.
        byte[] image = pakEntries[sectionStarts[1] + tileSet];

        byte blockDefGroup = levFile[11];

        if(loadedGroup != blockDefGroup)
            clearBlocks();
        byte[] blockDef =  (blockDefGroup != -1 ? pakEntries[sectionStarts[2] + blockDefGroup] : null);

        //生成
        byte[][] spriteDefs = new byte[pakEntries.length - sectionStarts[3]][];
        // Sprite definitions are copied out before pakEntries is nulled, since they are still
        // needed to build prototypes.
        System.arraycopy(pakEntries, sectionStarts[3], spriteDefs, 0, spriteDefs.length);

        

        pakEntries = null;
        // Marks which image slots this level needs; first by tile runs, then by block images, then
        // by sprite images.
        boolean[] prepare = new boolean[images.length];
        int tileCount = image[0] & 0xff;
        int tileId = 1;

        // i counts tiles, not triples, so runs are walked until tileCount images are marked; e.g.
        // triple (2, 5, 3) with imageOffsets[2] = 40 marks slots 45, 46 and 47.
        for(int i = 0; i < tileCount; )
        {
            for(int j = 0; j < (image[tileId + 2] & 0xff); j++)
            {
                prepare[imageOffsets[image[tileId]] + (image[tileId + 1] & 0xff) + j] = true;
                i++;
            }

            tileId += 3;
        }
        if(blockDef != null)
        {
            int blockCount = blockDef[0] & 0xff;
            int blockId = 1;
            for(int i = 0; i < blockCount; i++)
            {
                // Each block word is 4 bytes: bits 27-30 give the bank and bits 19-26 the image
                // within it, as unpacked again below.
                int blockWord = Platform.readInt(blockDef, blockId);
                prepare[imageOffsets[(blockWord & 0x78000000) >>> 27] + ((blockWord & 0x7f80000) >>> 19)] = true;
                blockId += 4;
            }
        }
        int i;
        
        int spriteIndex = spriteListOffset;
        // Sprite list: a count byte, then one definition index byte per sprite.
        int spriteCount = levFile[spriteIndex++] & 255;
        for(int sprite = 0; sprite < spriteCount; sprite++)
        {
            byte[] spriteDef = spriteDefs[levFile[spriteIndex++] & 255];
            
            // Definition layout: byte 0 bank, byte 1 number of runs, then (first image, count)
            // byte pairs.
            int blockCount = spriteDef[1] & 0xff;
            i = 2;
            while(blockCount > 0) 
            {
                int baseId = spriteDef[i++] & 0xff;
                int viewCount = spriteDef[i++] & 0xff;
                for(int viewNum = 0; viewNum < viewCount; viewNum++)
                    prepare[imageOffsets[spriteDef[0]] + baseId + viewNum] = true;

                blockCount--;
            }
        }
        Platform.loadTarget = 30;
        // Images loaded earlier and still needed are kept, so only the difference is read from
        // imgmain.pak below.
        for(i = 0; i < images.length; i++)
            if(images[i] != null && !prepare[i])
                images[i] = null;

        Platform.loadPak("/imgmain.pak");
        for(int ii = 0; ii < images.length; ii++)
        {
            if(prepare[ii] && images[ii] == null)
                images[ii] = Platform.loadImage(ii);
            // Every pak entry is released after its turn, whether or not it was loaded.
            Platform.pakEntries[ii] = null;
            // Maps image progress onto 30-80; e.g. halfway through the images gives 55.
            Platform.loadTarget = 30 + 50 * ii / images.length;
        }
        Platform.closePack();
        
        int index = spriteListOffset;
        int count = levFile[index++] & 255;
        // Same marking idea for sprite prototypes, indexed by definition number.
        prepare = new boolean[sprites.length];
        for(int ii = 0; ii < count; ii++)
            prepare[levFile[index++] & 255] = true;

        for(int ii = 0; ii < sprites.length; ii++)
            if(sprites[ii] != null && !prepare[ii])
                sprites[ii] = null;

        for(int ii = 0; ii < sprites.length; ii++)
        {
            if(prepare[ii])
            {
                if(sprites[ii] == null)
                    sprites[ii] = CSSprite.createSprite(spriteDefs[ii], images, imageOffsets[spriteDefs[ii][0]]);
            }
            // Definition bytes are dropped for every index, used or not.
            spriteDefs[ii] = null;
        }
        
        

        //构造关卡
        //图块
        if(loadedType != tileSet)
        {
            int ti = 0;
            // Skips the count byte so ti points at the first triple.
            ti++;
            tileImageSet = new ImageBank();
            // Images are added in the same triple order used for marking, so tile index n maps to
            // the nth image of tileImageSet.
            for(int ii = 0; ii < tileCount; ) 
            {
                for(int jj = 0; jj < (image[ti + 2] & 255); jj++)
                {
                    tileImageSet.addImage(images[imageOffsets[image[ti] & 255] + (image[ti + 1] & 255) + jj]);
                    ii++;
                }
                ti += 3;
            }
            tileTypes = new byte[tileCount];
            for(int ii = 0; ii < tileCount; ii++)
                try
                {
                    // After the triples ti points at the type nibbles, two per byte with the high
                    // nibble first: byte 0x3A gives tile 0 type 3 and tile 1 type 10. A read past
                    // the entry's end is caught and leaves that type 0.
                    tileTypes[ii] = (byte)((ii & 1) == 0 ? ((image[ti] & 0xff) >>> 4) : (image[ti++]) & 15);
                }catch (Exception e)
                {
                }

            loadedType = (byte)tileSet;
        }
        
        //区块组
        if(blockDef != null)
        {
            if(loadedGroup != blockDefGroup)
            {
                // Block word bits 16-18 give width, 13-15 height, 7-12 image lift, 5-6 trigger
                // slot and 0-4 type.
                byte blockCount = blockDef[0];
                allocBlockInfo(blockCount);
                blockImages = new ImageBank();
                int blockId = 1;
                for(int blockNum = 0; blockNum < blockCount; blockNum++) 
                {
                    int blockWord = Platform.readInt(blockDef, blockId);
                    blockInfo[blockNum][0] = (byte)((blockWord & 0x78000000) >>> 27);
                    blockInfo[blockNum][1] = (byte)((blockWord & 0x7f80000) >>> 19);
                    blockInfo[blockNum][2] = (byte)((blockWord & 0x70000) >>> 16);
                    blockInfo[blockNum][3] = (byte)((blockWord & 0xe000) >>> 13);
                    blockInfo[blockNum][4] = (byte)((blockWord & 0x1f80) >>> 7);
                    blockInfo[blockNum][5] = (byte)((blockWord & 0x60) >>> 5);
                    blockInfo[blockNum][6] = (byte)(blockWord & 0x1f);
                    blockImages.addImage(images[imageOffsets[blockInfo[blockNum][0]] + blockInfo[blockNum][1]]);
                    blockId += 4;
                }

            }
            groupActive = new boolean[3];
        }
        // Set even when the level has no blocks, so a later level with the same group skips
        // unpacking.
        loadedGroup = blockDefGroup;
        
        //地图数据解析
        blockReachUp = (byte)((levFile[12] & 0xf0) >>> 4);
        blockReachDown = (byte)(levFile[12] & 0xf);
        blockReachLeft = (byte)((levFile[13] & 0xf0) >>> 4);
        blockReachRight = (byte)(levFile[13] & 0xf);

        //图块地图数组
        mapWidth = (short)(levFile[16] & 255);
        // Map size and tile size are each one byte; pixel size is their product.
        mapHeight = (short)(levFile[17] & 255);    
        tileWidth = levFile[18];
        tileHeight = levFile[19];
        pixelWidth = mapWidth * this.tileWidth;
        pixelHeight = mapHeight * this.tileHeight;
        tileFlags = new short[mapWidth][mapHeight];			//存地图数据
        tileId = 20;

        // Tile bytes start at offset 20, one per cell, row by row; e.g. 0x85 gives index 5 with
        // bit 8 set and the type of tile 5 in bits 9-12.
        for(int y = 0; y < mapHeight; y++)
            for(int x = 0; x < mapWidth; x++)
            {
                tileFlags[x][y] = (short)(levFile[tileId] & 127);
                if((levFile[tileId++] & 128) != 0)
                    tileFlags[x][y] |= 256;
                // Relies on tileTypes from this or an earlier load of the same tile set.
                tileFlags[x][y] |= tileTypes[tileFlags[x][y] & 0x7f] << 9;
            }
        int flipCount = Platform.readShort(levFile, flipListOffset);
        int flipPos = flipListOffset + 2;
        for(int flip = 0; flip < flipCount; flip++) 
        {
            // Each flip pair (x, y) sets variant bit 7, so the variant is 0-3 from both
            // sources.
            tileFlags[levFile[flipPos] & 255][levFile[flipPos + 1] & 255] |= 0x80;
            flipPos += 2;
        }
        
        //区块组
        int blockCount = Platform.readShort(levFile, blockDefOffset);
        int blockId = blockDefOffset + 2;
        // placed counts single blocks, so a record repeating a block 2 by 3 times uses six of
        // blockCount.
        for(int placed = 0; placed < blockCount;)
        {
        	// Record header: bit 7 adds a column-count byte, bit 6 a row-count byte, bit 5
        	// mirrored, bit 4 flipped, low 4 bits the block id; tile x and y bytes follow.
        	int blockBaseInfo = levFile[blockId++];
            int colBlockCount = (blockBaseInfo & 0x80) != 0 ? (levFile[blockId++] & 255) : 1;
            int rowBlockCount = (blockBaseInfo & 0x40) != 0 ? (levFile[blockId++] & 255) : 1;
            int colBlockX = levFile[blockId++] & 255;
            int rowBlockY = levFile[blockId++] & 255;
            boolean mirrored = (blockBaseInfo & 0x20) != 0;
            boolean flipped = (blockBaseInfo & 0x10) != 0;
            // Repeats step by the block's own cell size; e.g. header 0xC3 with counts 2 and 3 at
            // (4,6), for a 2x1 block, anchors at x 4 and 6 on rows 6, 7 and 8.
            byte colCellCount = blockInfo[blockBaseInfo & 15][2];
            byte rowCellCount = blockInfo[blockBaseInfo & 15][3];
            
            //设置地图，行
            for(int blockY = 0; blockY < rowBlockCount; blockY++)
            {
                int cellX = colBlockX;
                //列
                for(int blockX = 0; blockX < colBlockCount; blockX++)
                {
                    placeBlock(blockBaseInfo & 15, cellX, rowBlockY);
                    // Mirrored and flipped set bits 14 and 13 of the anchor cell, which
                    // getTileGroup reads back as group 2, 1 or 3 to pick a collision group.
                    setTileMirrored(mirrored, cellX, rowBlockY);
                    setTileFlipped(flipped, cellX, rowBlockY);
                    cellX += colCellCount;
                    placed++;
                }
                rowBlockY += rowCellCount;
            }
        }
        
        byte[] result = new byte[biDefEnd - biDefOffset];
        // blockId now points just past the placement records.
        System.arraycopy(levFile, blockId, result, 0, result.length);

        //区块组区域
        if(blockInfo != null)
        {
        	// One byte per block follows biDefEnd, split into two nibbles.
        	i = biDefEnd;
        	for(int blockNum = 0; blockNum < blockInfo.length; blockNum++) 
            {
                this.blockInfo[blockNum][7] = (byte)(levFile[i] >> 4 & 15);
                this.blockInfo[blockNum][8] = (byte)(levFile[i] & 15);
                i++;
            }
        }
        // Shifting the signed byte keeps its sign, but only bits 1-3 of the result are tested.
        setCollisionGroups(levFile[10] >> 4);
        
        return result;
    }

    public final void spawnSprites(byte[] bs)
    {
        // Layout: byte 0 total sprite count, then groups of (prototype index, count) each followed
        // by count (tileX, tileY, attr) triples.
        int pos = 1;
        int tileX;
        int tileY;
        int remaining = bs[0] & 0xff;
        while(remaining > 0)
        {
        	int spriteIndex = bs[pos++] & 255;
        	int spriteCount = bs[pos++] & 255;
        	for(int n = spriteCount; n > 0; n--)
        	{
        		CSSprite sprite = sprites[spriteIndex].clone(); 
        		tileX = bs[pos++] & 255;
        		tileY = bs[pos++] & 255;
        		// Centres the sprite on the tile and rests the bottom of its first box on the
        		// tile's bottom edge, in 1/32 pixels: tileWidth 16 and tileX 3 give (48 + 8) << 5
        		// = 1792.
        		sprite.setPos(tileX * tileWidth + (tileWidth >> 1) << 5, (tileY + 1) * tileHeight - (sprite.currentGroup.getTop(0) + sprite.currentGroup.getHeight(0)) << 5);
        		byte attr = bs[pos++];
        		// The low two bits of attr pick the orientation; the remaining bits, sign-shifted,
        		// go to spare.
        		switch(attr & 3)
        		{
        		case 0:
        			sprite.scaleY = 1;
        			break;

        		case 1:
        			sprite.scaleX = 1;
        			break;

        		case 2:
        			sprite.scaleY = -1;
        			break;

        		case 3:
        			sprite.scaleX = 1;
        			sprite.transFlip(Sprite.TRANS_MIRROR);
        			break;
        		}
        		sprite.spare = (byte)(attr >> 2);
        		// The sprite's flagsHigh chooses which of the nine lists receives it.
        		addSprite(sprite.flagsHigh, sprite);
        	}
        	// The loop ends once the group counts have used up the total from byte 0.
        	remaining -= spriteCount;
        }
    }

    /**
     * Bits 1-3 of areaGroup enable collision groups 1-3; bit 0 is ignored. E.g. 0b0110 keeps or
     * creates groups 1 and 2 and drops 3.
     */
    private void setCollisionGroups(int areaGroup)
    {
        for(int i = 1; i < 4; i++)
        {
            if((areaGroup & 1 << i) != 0)
            {
                if(collisionGroups[i] == null)
                {
                    // An existing group is reused, so the copy and transform happen once per group
                    // while it stays enabled.
                    collisionGroups[i] = collisionGroups[0].copy();
                    // The half-tile pivot is in 1/32 pixels, matching sprite positions.
                    collisionGroups[i].transform(i, tileWidth << 5 >> 1, tileHeight << 5 >> 1);
                }
            } else
            {
                collisionGroups[i] = null;
            }
        }

    }

    public final void clearTileImages()
    {
        tileImageSet = null;
        tileTypes = null;
    }

    /**
     * Leaves tileTypes, blockInfo and image data alone, since loadLevel reuses those when the tile
     * set or block group is unchanged.
     */
    public final void resetMapData()
    {
        //地图数据
        tileFlags = null;

        blockReachUp = 0;
        blockReachDown = 0;
        blockReachLeft = 0;
        blockReachRight = 0;
        groupActive = null;

        mapWidth = 0;
        mapHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
        pixelWidth = 0;

        pixelHeight = 0;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //图块管理
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////    

    public final int getTileIndex(int x,int y)
    {
        return tileFlags[x][y] & 0x7f;  //位0-6
    }

    public final int getTileVariant(int x,int y) //位7-8         差异化（图块）
    {
        return (tileFlags[x][y] & 0x180) >>> 7;
    }

    public final int getTileType(int x,int y) //一般是图块类型，区块则取区块的类型
    {
        // Only a block's anchor cell has bit 15 set, and there bits 9-12 hold the block id instead
        // of a type; placeBlock writes the block's type directly into its other cells.
        if((tileFlags[x][y] & 0x8000) == 0)
            return (tileFlags[x][y] & 0x1e00) >>> 9; //图块类型
        else //B15--true, B9-12--blockID
            return blockInfo[getBlockIndex(x, y)][6];
    }

    public final void setTileType(int tileType,int x,int y) //设定图块类型
    {
        // Passes the same bits 9-12 mask and shift that getTileType and getBlockIndex read.
        tileFlags[x][y] = (short)Platform.setBits(tileFlags[x][y], tileType, 0x1e00, 9);
    }

    public final boolean hasBlockRef(int x,int y)
    {
        if((tileFlags[x][y] & 0x8000) != 0)
            return true;
        else
            return false;
    }

    public final int getTileGroup(int x,int y)
    {
        // Bits 14 and 13 are the mirrored and flipped flags, so the result is 0-3 and indexes
        // collisionGroups.
        return ((tileFlags[x][y] & 0x6000) >>> 13);
    }

    public final void setTileMirrored(boolean flag,int x,int y)
    {
        tileFlags[x][y] = (short)Platform.setFlag(tileFlags[x][y], flag, 0x4000);
    }

    public final void setTileFlipped(boolean flag,int x,int y)
    {
        tileFlags[x][y] = (short)Platform.setFlag(tileFlags[x][y], flag, 0x2000);
    }

    public final int getBlockIndex(int x,int y)
    {
        // Only a block id when hasBlockRef is true for the cell; otherwise these bits are the tile
        // type.
        return (tileFlags[x][y] & 0x1e00) >>> 9;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //区块管理
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////    

    public final void placeBlock(int blockID,int x,int y)    //设置地图，ID为负则清除掉
    {
        // A non-negative id marks (x, y) as the anchor and gives every other covered cell, clipped
        // to the map, the block's type. A negative id reads the id back from the anchor and
        // restores every covered cell to its own tile type. Either way the cells under the block's
        // image are redrawn on every layer.
        int maxX;
        int maxY;
        if(blockID >= 0)
        {
            groupActive[blockInfo[blockID][5]] = true;      //本区块放置了，采用对应触发方式
            int xN = blockInfo[blockID][2];
            int yM = blockInfo[blockID][3];
            // Clipping to the map lets blocks near the right or bottom edge be placed without
            // indexing past tileFlags.
            maxX = Math.min(x + xN, mapWidth) - 1;
            maxY = Math.min(y + yM, mapHeight) - 1;
            tileFlags[x][y] = (short)Platform.setFlag(tileFlags[x][y], true, 0x8000);
            tileFlags[x][y] = (short)Platform.setBits(tileFlags[x][y], blockID, 0x1e00, 9);
            for(int j = maxY; j >= y; j--)
                for(int i = maxX; i >= x; i--)
                    if(i != x || j != y)
                        setTileType(blockInfo[blockID][6], i, j);


        } else
        {
            // Requires (x, y) to be the anchor of a placed block, since its bits 9-12 are taken as
            // the id.
            blockID = getBlockIndex(x, y);
            int xN = blockInfo[blockID][2];
            int yM = blockInfo[blockID][3];
            maxX = Math.min(x + xN, mapWidth) - 1;
            maxY = Math.min(y + yM, mapHeight) - 1;
            tileFlags[x][y] = (short)Platform.setFlag(tileFlags[x][y], false, 0x8000);
            for(int j = maxY; j >= y; j--)
                for(int i = maxX; i >= x; i--)
                    refreshTile(i, j);

        }
        int blockPixW = blockImages.getWidth(blockID);
        int blockPixH =  blockImages.getHeight(blockID);
        // The image is centred on the footprint and its bottom sits at the footprint's bottom,
        // lifted by [4]: tileWidth 16, x 4, a 2-cell block and a 40-pixel image give rX = 64 + (-8
        // >> 1) = 60.
        int rX = x * tileWidth + (blockInfo[blockID][2] * tileWidth - blockPixW >> 1);
        int rY = (y + blockInfo[blockID][3]) * tileHeight - blockPixH - blockInfo[blockID][4];

        // maxX, maxY, x and y are reused as the left, top, right and bottom tile of the redraw
        // area; with rX 60 that is tiles 3 to (60 + 39) / 16 = 6.
        maxX = Math.max(rX / tileWidth, 0);

        maxY = Math.max(rY / tileHeight, 0);

        x = Math.min((rX + blockPixW - 1) / tileWidth, mapWidth - 1);
        y = Math.min((rY + blockPixH - 1) / tileHeight, mapHeight - 1);

        int i = layers.length - 1;
        while (i >= 0)
        {
            layers[i].redrawRegion(maxX, maxY, x, y);
            i--;
        }
    }

    public final void refreshTile(int x,int y)
    {
        // Recomputes the type from the tile index, dropping any block type or block id held in
        // bits 9-12.
        setTileType(tileTypes[getTileIndex(x, y)], x, y);
    }

    public final void clearBlocks()
    {
        blockImages = null;
        // Leaves an empty array rather than null, so the nibble loop in loadLevel simply runs zero
        // times.
        allocBlockInfo(0);
    }

    public final void allocBlockInfo(int size)          //初始化列表
    {
        blockInfo = new byte[size][9];
    }

    //精灵管理
    public final void addSprite(int type,CSSprite sprite)    //添加精灵
    {
        // The sprite is stored at the old length, so the list must come back at least one entry
        // longer.
        int i = spriteLists[type].length;
        spriteLists[type] = CSSprite.resizeArray(spriteLists[type], i, 1);
        spriteLists[type][i] = sprite;
    }    
    
    public final void resizeSpriteList(int type,int newLength)   //重新定义精灵列表大小
    {
        spriteLists[type] = CSSprite.resizeArray(spriteLists[type], newLength, -1);
    }

    public final void removeSprite(int type,CSSprite sprite)     //删除精灵
    {
        // Searches from the end and hands the index of the last matching entry to
        // resizeSpriteList; nothing changes when the sprite is not in the list.
        for(int i = spriteLists[type].length - 1; i >= 0; i--)
            if(sprite == spriteLists[type][i])
            {
                resizeSpriteList(type, i);
                return;
            }

    }

    public final void initSpriteLists()             //初始化精灵列表
    {
        // Called at construction and by each loadLevel, discarding all sprites of the previous
        // level.
        spriteLists = new CSSprite[9][0];
    }
        
    
    
    
    //逻辑运算
    public final CSSprite[] getSpriteList(int index)
    {
        // Returns the layer's own sprite array, filled by render, not a spriteLists entry; a
        // missing layer gives a new empty array.
        if(index < layers.length)
        		return layers[index].sprites;
        else
        		return new CSSprite[0];
    }
    
    
    /**
     * Moves spr1 by its speed in 1/32-pixel units (posX is set back as drawX << 5) and returns
     * flags: 2 blocked moving down, 128 blocked moving up, 4 blocked moving left or with zero X
     * speed, 8 blocked moving right, 0x100 touched a sprite in list layer. Pass layer -1 to skip
     * that list; list 6 is always solid. With stopOnContact the first blocking contact ends the whole
     * move.
     */
    public final int moveSprite(CSSprite spr1, int layer, boolean stopOnContact)
    {
        int flags = 0; 

        // When falling into a new pixel row, probe one pixel below the current spot first, so
        // landing clears vertical speed (and with stopOnContact horizontal speed) before moving; drawY is
        // restored afterwards.
        if(spr1.speedY > 0 && TileMath.toPixel(spr1.posY + spr1.speedY) > spr1.drawY)   //下落，采用指定图块碰撞来回退
        {
        		spr1.drawY++;

        		boolean spriteHit = false;
        		// The list named by layer is checked first so 0x100 is reported even when a tile
        		// would also stop the fall; mask 3 tests only the low two collision bits of the
        		// tile type.
        		if(layer != -1 && checkSpriteContacts(spr1, 0, spriteLists[layer], 0, true))
        		{
        			flags |= 0x100;                //角色碰撞
        			spriteHit = true;
        		}
        		if((spriteHit) || checkTileContact(spr1, 0, 3, true) || checkSpriteContacts(spr1, 0, spriteLists[6], 0, true))
        		{
        			flags |= 2;                    //地图碰撞，下落速度为0
        			if(stopOnContact)
        				spr1.speedX = 0;
        			spr1.speedY = 0;
        		}
        		spr1.drawY--;
        }
        // If neither pixel coordinate would change, only the sub-pixel position moves and no
        // contact is tested.
        if(TileMath.toPixel(spr1.posX + spr1.speedX) == spr1.drawX && TileMath.toPixel(spr1.posY + spr1.speedY) == spr1.drawY)
        {
        	spr1.setPos(spr1.posX + spr1.speedX, spr1.posY + spr1.speedY);
        	return flags;
        }

        int posX = spr1.posX;
        int posY = spr1.posY;

        int speedX = spr1.speedX;
        int speedY = spr1.speedY;
        
        int stepX, stepY, restX, restY, steps, dx, dy, remaining;              
        // The largest speed magnitude sets the number of sub-steps; e.g. speeds 80 and 16 give 80
        // >>> 5 = 2 full steps plus a rest.
        int blockLoopCount = Math.max(Math.abs(speedX), Math.abs(speedY));
        stepX = TileMath.scaleStep(speedX, blockLoopCount);
        stepY = TileMath.scaleStep(speedY, blockLoopCount);        
        // The move is split into blockLoopCount/32 full steps of (stepX, stepY) plus one slot for
        // the leftover restX/restY. When hasRest is false there is no leftover and that last slot is
        // skipped (see the breaks below).
        boolean hasRest = (blockLoopCount & 31) != 0;      
        restX = 0;
        restY = 0;
        if(hasRest)
        {
            // With stepX 32, restX is 80 - 2 * 32 = 16.
            restX = speedX - (blockLoopCount >>> 5) * stepX;   //X方向剩余部分
            restY = speedY - (blockLoopCount >>> 5) * stepY;   //Y方向剩余部分
        }

        remaining = (blockLoopCount >>> 5) + 1;      //blockLoopCount/32 + 1
        
        boolean stopped = false;                  //停止移动
        // blockLoopCount now becomes the batch size: the number of steps after which the sprite
        // has moved its own first-box width or height, so one batch cannot pass through something
        // that size. A 16-pixel-wide box (512) with stepX 32 gives 16 steps; with no X step only
        // the height limits it.
        blockLoopCount = stepX != 0 ? (spr1.currentGroup.getWidth(0) << 5) / Math.abs(stepX) : 0x7fffffff;  //最大联动块数
        if(stepY != 0)
            blockLoopCount = Math.min(blockLoopCount, (spr1.currentGroup.getHeight(0) << 5) / Math.abs(stepY));

        // Each batch jumps straight to its end position and is tested once; only a hit causes the
        // batch to be replayed step by step from its start.
        while(remaining > 0)         //驱动--移动对象精灵
        {
            steps = Math.min(blockLoopCount, remaining);      //本次移动步数
            if(remaining - steps == 0)                        //循环次数归零
            {
                // With one slot left and no rest, that slot is the empty rest slot, so nothing
                // remains to move.
                if(remaining == 1 && !hasRest)                //最后则返回
                    break;
                // The final batch ends with the rest instead of a full step.
                spr1.setPos(posX + (steps - 1) * stepX + restX, posY + (steps - 1) * stepY + restY);
            } else
            {
                spr1.setPos(posX + steps * stepX, posY + steps * stepY);
            }
            // Mask -1 accepts any collision bit of a tile here, while the step-by-step checks
            // below use mask 3.
            if(checkTileContact(spr1, 0, -1, false) || checkSpriteContacts(spr1, 0, spriteLists[6], 0, false) || (layer != -1 && checkSpriteContacts(spr1, 0, spriteLists[layer], 0, false)))
            {
                // Rewinds to the batch start before replaying its steps one at a time.
                spr1.setPos(posX, posY);
                
                for(int num = 0; num < steps; num++)         //倍增拆分，进行每个调整
                {
                    dx = stepX;
                    dy = stepY;
                    if(remaining - steps == 0 && num == steps - 1)
                    {
                        if(!hasRest)
                            break;
                        dx = restX;
                        dy = restY;
                    }
                    // Contacts are tested only when a step crosses into a new pixel, since
                    // sub-pixel moves cannot change overlap.
                    short oldDrawX = spr1.drawX;
                    short oldDrawY = spr1.drawY;
                    spr1.mov(dx, dy);
                    boolean changedX = spr1.drawX != oldDrawX;
                    boolean changedY = spr1.drawY != oldDrawY;
                    //判别重叠
                    if(changedX || changedY)
                    {
                        // A new pixel on an axis clears that axis's earlier block flags, so a
                        // sprite that slides free is no longer reported as blocked.
                        if(changedX)
                            flags &= 0xfffffff3;//12 8 4
                        if(changedY)
                            flags &= 0xffffff7d;//130 2 128

                        boolean hitSprite = layer != -1 && checkSpriteContacts(spr1, 0, spriteLists[layer], 0, true);
                        if(hitSprite)
                            flags |= 0x100;                         //角色碰撞
                        if(hitSprite || (checkTileContact(spr1, 0, 3, true)))
                        {
                            // Undoing only the X part first tests whether the X move caused the
                            // hit; if so the block is horizontal and posX snaps to the old pixel
                            // column.
                            spr1.mov(-dx, 0);

                            if(changedX && (layer == -1 || !checkSpriteContacts(spr1, 0, spriteLists[layer], 0, true))
                                    && !checkTileContact(spr1, 0, 3, true)
                                    && !checkSpriteContacts(spr1, 0, spriteLists[6], 0, true))
                            {
                                flags |= speedX <= 0 ? 4 : 8; //y不变，X变
                                spr1.posX = oldDrawX << 5;
                            } else
                            {
                                // Otherwise X is reapplied and Y undone, making it a vertical
                                // block; if the cell is still occupied after that, X is undone
                                // too, covering a corner hit.
                                spr1.mov(dx, -dy);

                                spr1.posY = oldDrawY << 5;
                                flags |= speedY <= 0 ? 128 : 2;
                                
                                if(changedX && ((layer != -1 && checkSpriteContacts(spr1, 0, spriteLists[layer], 0, true)) || checkTileContact(spr1, 0, 3, true) || checkSpriteContacts(spr1, 0, spriteLists[6], 0, true)))
                                {
                                    spr1.mov(-dx, 0);
                                    flags |= speedX <= 0 ? 4 : 8;
                                    spr1.posX = oldDrawX << 5;
                                }
                            }
                            if(stopOnContact)
                                stopped = true;
                        }
                    }

                    // Speeds are zeroed on blocked axes and otherwise restored from the values at
                    // entry; flags from the landing probe persist unless a later step changes that
                    // axis's pixel.
                    if((flags & 0xc) != 0)
                        spr1.speedX = 0;
                    else
                        spr1.speedX = speedX;
                    if((flags & 0x82) != 0)
                        spr1.speedY = 0;
                    else
                        spr1.speedY = speedY;

                    if(spr1.speedX == 0 && spr1.speedY == 0 || stopped)
                        break;
                }
            }

            if(stopped)
                break;
            // The next batch starts where this one really ended, which may be short of the planned
            // position after a block.
            posX = spr1.posX;
            posY = spr1.posY;
            remaining -= steps;
        }

        return flags;
    }

    public static boolean checkSpriteContact(CSSprite spr1, int data1, CSSprite spr2, int data2, boolean flag)
    {
        // Both sprites must have contact enabled and both box indices must exist in their current
        // groups.
        if(spr1.spriteContactOn && spr2.spriteContactOn && data1 < spr1.currentGroup.count && data2 < spr2.currentGroup.count)
            return CSSprite.touchBlock(spr1, data1, spr2, data2, flag);
        return false;
    }

    public final boolean checkSpriteContacts(CSSprite spr, int data1, CSSprite spr2[], int data2, boolean flag)
    {
        // Skips spr itself, so a list holding the moving sprite does not report self-contact; the
        // first hit found scanning from the end wins.
        if(data1 < spr.currentGroup.count && spr.spriteContactOn)
            for(int i = spr2.length - 1; i >= 0; i--)
                if(spr != spr2[i] && checkSpriteContact(spr, data1, spr2[i], data2, flag))
                {
                    lastHitSprite = spr2[i];
                    return true;
                }

        return false;
    }

    public final boolean checkTileContact(CSSprite spr, int data, int mask, boolean flag)
    {
        if(data < spr.currentGroup.count && spr.tileContactOn && spr.currentGroup.ids[data] != 0)
        {
        		// The box is in pixels (drawX plus its offset) and converted to the tile range it
        		// covers; with tileWidth 16, x1 20 and width 30 give tiles 1 to 3.
        		int x1 = spr.drawX + spr.currentGroup.getLeft(data);
        		int y1 = spr.drawY + spr.currentGroup.getTop(data);
        		int tx1 = x1 / tileWidth;
        		int ty1 = y1 / tileHeight;
        		int tx2 = ((x1 + spr.currentGroup.getWidth(data)) - 1) / tileWidth;
        		int ty2 = ((y1 + spr.currentGroup.getHeight(data)) - 1) / tileHeight;
        		// The range is clamped so boxes partly off the map only test cells inside it.
        		if(tx1 < 0)
        			tx1 = 0;
        		if(tx2 >= mapWidth)
        			tx2 = mapWidth - 1;
        		if(ty1 < 0)
        			ty1 = 0;
        		if(ty2 >= mapHeight)
        			ty2 = mapHeight - 1;
        		int startX = tx1 * tileWidth;
        		for(int pixelY = ty1 * tileHeight; ty1 <= ty2; ty1++)
        		{
        			int pixelX = startX;
        			for(int tx = tx1; tx <= tx2; tx++)
        			{                
        				int tileType = getTileType(tx, ty1);
        				// The base group's entry for the tile type holds the collision bits tested
        				// against mask.
        				if((collisionGroups[0].ids[tileType] & mask) != 0)
        				{
        					int group = getTileGroup(tx, ty1);
        					// Cells that are not block anchors and have no mirror or flip bits
        					// choose their collision group from the variant bits instead.
        					if(group == 0 && !hasBlockRef(tx, ty1))
        						group = getTileVariant(tx, ty1);
        					// pixelX and pixelY are the tile's top-left corner in pixels.
        					if(CSSprite.touchBlockCD(spr, data, collisionGroups[group], tileType, pixelX, pixelY, flag))
        						return true;
        				}
        				pixelX += tileWidth;
        			}

        			pixelY += tileHeight;
        		}

        }
        return false;
    }


    
    
    public CSACTWorld()
    {
        // Layout: a record count, then 9-byte records (id, int, four bytes) for the base collision
        // group, then a section count with one byte per section start, then a bank count with one
        // image-count byte per bank.
        byte[] bs = Platform.loadFile("/gameconfig");
        int count;
        int j = 1;
        count = bs[0] & 0xff;
       
        
        collisionGroups= new CSCDGroup[4];
        collisionGroups[0] = new CSCDGroup();
        int n = 0;
        while(n < count) 
        {
            collisionGroups[0].addBlock(bs[j], Platform.readInt(bs, j + 1), new byte[] {
                bs[j + 5],
                bs[j + 6],
                bs[j + 7],
                bs[j + 8]
            });
            j += 9;
            n++;
        }
        count = bs[j++] & 255;
        sectionStarts = new short[count];
        for(n = 0; n < count; n++)
            sectionStarts[n] = (short)(bs[j++] & 0xff);

        count = bs[j++] & 255;
        imageOffsets = new short[count];
        int total = 0;
        // Offsets are running totals of bank sizes: counts 10, 4 and 6 give offsets 0, 10 and 14
        // and a total of 20 images.
        for(int k = 0; k < count; k++)
        {
            imageOffsets[k] = (short)total;
            total += bs[j++] & 255;
        }
        Platform.closePack();
        // Reassigning these statics on each construction drops all images loaded by any earlier
        // instance.
        images = new Image[total];

        initSpriteLists();
    }
}

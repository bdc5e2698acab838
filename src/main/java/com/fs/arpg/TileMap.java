/*
 * Loads a numbered map from the shared map archive and holds its two tile layers, a type code for
 * each tile, script objects keyed by tile, decorative sprites and floating pickup effects. Drawing
 * goes through one static off-screen ring buffer: the first draw fills it, and later draws redraw
 * only the strip of tiles that scrolls into view, then copy the buffer to the screen in up to four
 * pieces. moveEntity, alignToTarget, isPathClear and isPassable clamp actors against blocked tiles
 * (type 3), and findPathDirection runs a bounded best-first search over the same grid using
 * scratch arrays that loadMap allocates. save and load write and rebuild the map name, the object
 * tables and the sprite records; load calls loadMap first because loadMap creates the objects list
 * it then fills.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Parsed from the map name by the name constructor and read back as a short by load, so it
     * must fit in 16 bits to survive a save.
     */
    public int mapId;

    /**
     * Number of tile rows, read as an unsigned byte, so 0 to 255.
     */
    private int mapHeight = 0;

    /**
     * Number of tile columns, read as an unsigned byte, so 0 to 255.
     */
    private int mapWidth = 0;

    /**
     * mapWidth * mapHeight, the length of every per-tile array.
     */
    private int tileCount = 0;

    private Image baseImage;

    /**
     * One int per tile, indexed columnOffsets[x] + y. Bits 16..23 hold the sheet column, bits
     * 8..15 the sheet row and bits 0..7 a value passed on to drawRegion; a column or row of 255
     * marks an empty tile.
     */
    private int[] baseTileData;

    private Image overlayImage;

    /**
     * Same layout as baseTileData, drawn over the base layer with overlayImage.
     */
    private int[] overlayTileData;

    /**
     * Type code for each tile, 0 unless the map file lists the tile. Type 3 blocks movement and
     * path search, 4 is collected into markerIndices, 10 raises a hit mark in moveEntity, and 11
     * and above are matched against the player's facing in checkTriggerTile.
     */
    private byte[] tileTypes;

    /**
     * Tile coordinates of every type-4 tile, packed as x << 16 | y, in the order the map file
     * lists them.
     */
    private int[] markerIndices;

    /**
     * Map size in pixels (16 per tile), used by alignToTarget to keep sideways probes on the map.
     */
    int pixelWidth;

    int pixelHeight;

    /**
     * Script runners keyed by the short (tileX << 8 | tileY); setObject takes tile coordinates and
     * getObject pixel coordinates.
     */
    public IndexedList objects;
    /**
     * Object set saved by pushObjects. While it is non-null, setObject writes into it rather than
     * into objects.
     */
    private IndexedList previousObjects;
    /**
     * Static like the buffer it guards; loadMap sets it to false so the next draw fills the whole
     * buffer instead of scrolling it.
     */
    private static boolean drawStarted = false;
    /**
     * The buffer fields are static, so every TileMap shares one buffer, created once by the first
     * loadMap and recreated only after unload clears it.
     */
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int viewTilesY;
    private static int viewTilesX;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Pixel origin, inside the ring buffer, of the tile shown at the top-left of the view; kept a
     * multiple of 16 in [0, bufferWidth).
     */
    private int bufferX;
    private int bufferY;
    /**
     * Scroll within the current tile, normally 0 to 15; the screen copy starts at bufferX +
     * pixelOffsetX.
     */
    private int pixelOffsetX;
    private int pixelOffsetY;
    /**
     * Top-left map pixel of the last drawn view; draw and scrollBuffer compare the new position
     * against it to find the scroll direction.
     */
    private int cameraX;
    private int cameraY;

    /**
     * columnOffsets[x] = x * mapHeight, so tiles are stored column by column and tile (x, y) sits
     * at columnOffsets[x] + y. The values are shorts, so x * mapHeight must fit in 16 bits.
     */
    private short[] columnOffsets;
    
    /**
     * Set by addOpenNode when it reaches the tile marked -101; ends the expansion loop in
     * findPathDirection.
     */
    private boolean targetReached;
    /**
     * Index of the lowest-cost node in the open list; findPathDirection pops nodes from here.
     */
    private int openHead;
    /**
     * Next free slot in nodeData and nodeLinks; reset to 0 after each search.
     */
    private int nodeCount;
    
    /**
     * Per-tile search marks: 0 unvisited, -100 start, -101 target, and nodeCount + 50 once a node
     * is created there. The byte cast wraps slots 78 and 79 to -128 and -127, which still read as
     * visited because they are neither 0 nor -101.
     */
    private byte[] searchStates;
    /**
     * Per node: tile x in bits 16..23, tile y in bits 8..15 and parent slot in bits 0..7, where
     * 255 reads back as -1 for a root node.
     */
    private int[] nodeData;
    private int[] nodeLinks;

    /**
     * Target tile of the running search; addOpenNode measures each node's cost against it.
     */
    private int targetX;
    private int targetY;
    private String mapName;
    /**
     * One index and package pair shared by every map; loadMap opens a stream by map name from it.
     */
    private static ImageArchive mapArchive = new ImageArchive("/map.idx", "/map.pkg");
    /**
     * When true, draw repaints a scrolling background image plus the overlay layer every frame
     * instead of using the ring buffer.
     */
    private boolean animated;
    private Image animationImage;
    private int animationWidth;
    private int animationHeight;
    /**
     * Advances one pixel per animated draw and wraps at animationWidth, so the background scrolls
     * steadily left.
     */
    private int animationOffset;
    /**
     * Ring buffer of up to 50 pickup effects starting at effectHead. Each state packs the sheet
     * icon x in bits 24..31, the icon y in 16..23, the rise limit in 8..15 and a frame counter in
     * 0..7.
     */
    private int[] effectStates = new int[50];
    /**
     * Pixel position of each effect, packed x << 16 | y, so both coordinates must stay within 0 to
     * 65535.
     */
    private int[] effectPositions = new int[50];
    private int[] effectParams = new int[50];
    private int effectCount;
    private int effectHead;
    /**
     * Packed sprite records written by save; holds at most 20, matching the entities array.
     */
    private long[] entryData = new long[20];
    private AnimSprite[] entities = new AnimSprite[20];
    private int entityCount;
    
    /**
     * Leaves the map unloaded; load must be called before any drawing or movement, since it runs
     * loadMap.
     */
    public TileMap() {}
    
    /**
     * The name must be a decimal number, because it becomes mapId; Integer.parseInt throws
     * NumberFormatException otherwise, before any loading starts.
     */
    public TileMap(String name) 
    {
        mapName = name;
        mapId = Integer.parseInt(name);
        loadMap(name);
    }
    
    /**
     * Records the sprite for saving and creates a live sprite at pixel (x, y). Both arrays hold 20
     * entries, so a 21st call throws ArrayIndexOutOfBoundsException.
     */
    public final void addEntity(short x, short y, byte animId)
    {
        // entryData packs x into bits 16..31, y into bits 0..15 and animId into bits 32..39. A
        // negative y sign-extends across the x bits, and x is shifted as an int before widening,
        // so x values of 32768 or more also sign-extend.
        entryData[entityCount] = (long) (x << 16) | y | (long) (animId & 255) << 32;
        AnimSprite sprite = new AnimSprite();
        // Registered with the animation cache under the fixed id 70, unlike map sprites in
        // loadMap, which read their id from the file.
        AnimationCache.getInstance().register((short) 70, sprite);
        sprite.animId = animId;
        sprite.x = x;
        sprite.y = y;
        sprite.resetFrames();
        entities[entityCount] = sprite;
        entityCount++;
    }
    
    /**
     * Sprites are neither drawn nor advanced while a script is still running, so they freeze until
     * it ends; otherwise each one is drawn first and then moved on a frame.
     */
    public final void drawEntities(Graphics g, int cameraX, int cameraY)
    {
        if ((Game.script != null) && !Game.script.isFinished())
            return;
        
        int i = 0;
        for (;i < entityCount; i++){
            entities[i].render(g, cameraX, cameraY);
            entities[i].update();
        }
    }
    
    /**
     * Reads the count and records written by save and re-adds each sprite through addEntity, which
     * also rebuilds entryData. It relies on load having reset entities and entityCount first.
     * Decoding matches the packing in addEntity: record 0x0500100020 gives x = 16, y = 32, animId
     * = 5; the 65535 mask on animId is narrowed to its low 8 bits by the byte cast.
     */
    private void readEntities(DataInputStream inputStream)
        throws IOException
    {
        entryData = new long[20];
        short count = inputStream.readShort();
        for (int i = 0; i < count; i++) {
            long line = inputStream.readLong();
            this.addEntity((short) (line >> 16 & 65535L), (short) (line & 65535L), (byte) (line >> 32 & 65535L));
        }
    }
    
    /**
     * Appends a pickup effect that rises for a few frames, then homes in on the player and is
     * collected by drawEffects. When all 50 slots are in use the effect is dropped without notice.
     */
    public final void addEffect(short itemId, int x, int y, int iconX, int iconY)
    {
		// 如果现在特效数量已经达到最大，就返回
        if (effectCount >= 50) {
            return;
        }
        int riseLimit = Game.random(4, 6);
        byte moveX = ((byte)Game.random(-8, 8));
        byte moveY = ((byte)Game.random(-20, -20));
        // Slot after the last live effect, wrapping at 50; with effectHead 48 and effectCount 3
        // the new slot is 1.
        int effectIndex = (effectHead + effectCount) % 50;

        // The frame counter in the low byte starts at 0. iconX and iconY must be below 256 to keep
        // their fields apart.
        effectStates[effectIndex] = (iconX << 24 | iconY << 16 | riseLimit << 8);
        effectPositions[effectIndex] = (x << 16 | y);
        // The item id sits in the high 16 bits. Values above 1000 are treated as an amount of
        // money of id - 1000 when collected.
        effectParams[effectIndex] = (itemId << 16 | (moveX & 0xff) << 8 | moveY & 0xff & 0xffff);
        effectCount++;
    }

    /**
     * Each call draws and advances every live effect, then retires finished effects from the head,
     * granting money or an item and showing a message for each. Retiring stops at the first
     * unfinished effect, so items are granted in the order they were added even if a later one
     * reaches the player first.
     */
    public final void drawEffects(Graphics g, int cameraX, int cameraY)
    {
        if (effectCount == 0) {
            return;
        }
        Player mainPlayer = Game.player;
        GameScene gameScene = Game.scene;

        // Iterates logical positions effectHead to effectHead + effectCount - 1; the modulo maps
        // them back into the 50-slot arrays.
        for (int i = this.effectHead, limit = this.effectHead + effectCount; i < limit; i++)
        {
            int index = i % 50;
            // The unsigned shift keeps icon x values of 128 and up from turning negative.
            int iconX = effectStates[index] >>> 24;
            int iconY = effectStates[index] >> 16 & 0xFF;
            int maxRange = effectStates[index] >> 8 & 0xFF;
            int currValue = effectStates[index] & 0xFF;
            
            int x = effectPositions[index] >> 16 & 0xFFFF;
            int y = effectPositions[index] & 0xFFFF;
            // The byte casts restore the signed drift values stored by addEffect.
            byte offsetX = ((byte)(effectParams[index] >> 8));
            byte offsetY = ((byte)effectParams[index]);
            
			// 画物品图标到屏幕
            GraphicsUtil.drawRegion(g, Item.iconSheet, x - cameraX, y - cameraY, iconX, iconY, 16, 16);
            
			// 在 maxRange 之前，物品图标向上移动
            if (currValue < maxRange) {
                // Rising phase: each frame adds the horizontal drift and offsetY + counter * 8 + 4
                // to y, so the vertical step grows by 8 every frame. When the counter equals the
                // limit the icon stays put for one frame.
                int endX = x + offsetX;
                int endY = y + offsetY + currValue * 8 + 4;
                effectPositions[index] = (endX << 16 | endY);
            }
			// 在 maxRange 之后，物品图标被拾起
            else if (currValue > maxRange) {
                // Homing phase: the icon covers half the remaining gap each frame, aiming 8 pixels
                // left of player.x. With x = 100 and player.x = 140 it moves to 116.
                int endX = x + (mainPlayer.x - x - 8 >> 1);
                int endY = y + (mainPlayer.y - y >> 1);
                effectPositions[index] = (endX << 16 | endY);
                // Once within 11 pixels horizontally and 6 vertically, the counter is set to limit
                // + 20; the increment below makes it limit + 21, which passes the retire test on
                // this same call.
                if (Math.abs(mainPlayer.x - endX) < 11 && Math.abs(mainPlayer.y - endY) < 6) {
                    currValue = maxRange + 20;
                }
            }
            // The counter is stored back through an 8-bit mask.
            currValue++;
            effectStates[index] = (iconX << 24 | iconY << 16 | maxRange << 8 | currValue & 0xFF);
        }
        
        int firstEffect = effectStates[effectHead];
        StringTable res = StringTable.getInstance();
        // An effect is finished once its counter exceeds its rise limit plus 20, which only the
        // capture in the homing phase jumps to.
        while ((firstEffect & 0xFF) > (firstEffect >> 8 & 0xFF) + 20)
        {
            // Recovers the item id from the top 16 bits; the short cast keeps its sign.
            short id = (short) (effectParams[effectHead] >> 16);
            StringBuffer buffer;
            if (id > 1000) {
                int mp = id - 1000;
                // With the triple gold purchase, an id of 1050 pays 50 * 3 = 150.
                if (SmsShopScreen.tripleGoldBought)
                    mp *= 3;
                Game.player.addMoney(mp);
                buffer = new StringBuffer();
                res.appendText((short) 24, buffer);
                res.appendText((short) 83, buffer);
                buffer.append(mp);
            }
            else {
                Item item = Game.getItem(id);
                buffer = new StringBuffer();
                res.appendText((short) 24, buffer);
                buffer.append(item.name);
                // Weapon-type items are applied through the default equipment instance instead of
                // being added to the inventory.
                if (Equipment.isWeaponType(id)) {
                    Equipment.defaultInstance.template = item;
                    Equipment.defaultInstance.applyEffects();
                    buffer.append(", 已自动使用");
                }
                else {
                    mainPlayer.addItem(id);
                    Game.scene.refreshStatus();
                    QuestRegistry.getInstance().refresh();
                }
            }
            gameScene.showMessage(buffer.toString().toCharArray());
            // Zeroing the retired slot matters: an empty slot has counter 0 and limit 0, and 0 >
            // 20 fails, which ends the loop once every effect is gone.
            effectStates[effectHead] = 0;
            effectHead++;
            
            if (effectHead >= 50)
                effectHead = 0;
            
            firstEffect = effectStates[effectHead];
            effectCount--;
        }
    }

    public final void setObject(ScriptRunner obj, int x, int y)
    {
        // Tile coordinates below 256 each give a distinct 16-bit key; a y of 256 or more spills
        // into the x bits.
        short key = (short) (x << 8 | y);
        // While a set is pushed, new objects go into the saved set and only become active after
        // popObjects.
        if (previousObjects != null) {
            previousObjects.put(key, obj);
            return;
        }
        objects.put(key, obj);
    }

    /**
     * Takes pixel coordinates and shifts them down to tiles, so (40, 70) looks up tile (2, 4).
     */
    public final ScriptRunner getObject(int x, int y)
    {
        x >>= 4;
        y >>= 4;
        short key = (short) (x << 8 | y);
        return (ScriptRunner) objects.get(key);
    }

    /**
     * Only one level is kept: a second push before a pop replaces previousObjects with the current
     * set.
     */
    public final void pushObjects()
    {
        previousObjects = objects;
        objects = new IndexedList(20);
    }

    /**
     * Discards everything added since pushObjects. Without a prior push, previousObjects is null
     * and objects becomes null.
     */
    public final void popObjects()
    {
        objects.clear();
        objects = previousObjects;
        previousObjects = null;
    }

    /**
     * Parses the map stream in a fixed order: a skipped string and byte, width, height, the base
     * sheet id and layer, the overlay sheet id and layer, sprite records, tile type records, a
     * skipped byte and the animated flag. Any exception is swallowed and abandons the load with
     * the fields read so far left set.
     */
    private void loadMap(String name)
    {
        try
        {
            DataInputStream inputStream = mapArchive.openStream(name);
            ImageCache imageCache = ImageCache.getInstance();
            inputStream.readUTF();
            inputStream.read();

            // The & 255 makes sizes unsigned; a stream at its end returns -1, which becomes 255.
            mapWidth = inputStream.read() & 255;
            mapHeight = inputStream.read() & 255;
            columnOffsets = new short[mapWidth];
            for (int i = 0; i < mapWidth; i++)
                columnOffsets[i] = ((short)(mapHeight * i));
            
            tileCount = mapWidth * mapHeight;
            pixelWidth = mapWidth << 4;
            pixelHeight = mapHeight << 4;
            short baseImageId = inputStream.readShort();

            baseImage = imageCache.getImage(baseImageId);
            baseTileData = new int[tileCount];
            // Both layers must be read after columnOffsets exists, since readTileLayer indexes
            // through it.
            readTileLayer(inputStream, baseTileData);

            overlayImage = imageCache.getImage(inputStream.readShort());
            overlayTileData = new int[tileCount];
            readTileLayer(inputStream, overlayTileData);

            // Each sprite record is an animation resource id, an animation id, a tile x and y byte
            // and a layer byte.
            short spriteCount = inputStream.readShort();
            AnimationCache animCache = AnimationCache.getInstance();
            for (int i = 0; i < spriteCount; i++)
            {
                AnimSprite sprite = new AnimSprite();
                animCache.register(inputStream.readShort(), sprite);
                sprite.animId = inputStream.readShort();
                sprite.resetFrames();
                int x = inputStream.read() & 255;
                int y = inputStream.read() & 255;
                // Places the sprite at the horizontal centre and bottom edge of its tile: tile (3,
                // 3) gives pixel (56, 64).
                sprite.x = ((short) ((x << 4) + 8));
                sprite.y = ((short) (y + 1 << 4));
                // A layer byte other than 0, 1 or 2 leaves the sprite in no layer.
                switch (inputStream.readByte())
                {
                	// 如果是 0， sprite 初始化为怪物
                    case 0:
                        Game.unitLayer.insert(sprite);
                        break;
                	// 如果是 1， sprite 初始化为 NPC
                    case 1:
                        Game.effectLayer.insert(sprite);
                        break;
                	// 如果是 2， sprite 初始化为物品
                    case 2:
                        Game.boxLayer.insert(sprite);
                }
            }

            // Each type record is a tile x, y and type byte; tiles not listed keep type 0.
            tileTypes = new byte[tileCount];
            short typeCount = inputStream.readShort();
            int markerCount = 0;
            // Room for 20 type-4 tiles; a 21st throws inside the try, which ends the load at this
            // point.
            int[] tempMarkers = new int[20];
            for (int i = 0; i < typeCount; i++) {
                int x = inputStream.read() & 255;
                int y = inputStream.read() & 255;
                int index = columnOffsets[x] + y;
                tileTypes[index] = ((byte)inputStream.read());
                if (tileTypes[index] == 4) {
                    tempMarkers[markerCount] = (x << 16 | y);
                    markerCount++;
                }
            }
            // Trimmed to the exact count so markerIndices.length equals the number of type-4
            // tiles.
            markerIndices = new int[markerCount];
            System.arraycopy(tempMarkers, 0, markerIndices, 0, markerCount);

            objects = new IndexedList(20);
            inputStream.read();
            // Image id 4 is evicted before the flag is read, so an animated map requests id 4 from
            // the cache again.
            imageCache.remove((short) 4);
            animated = inputStream.readBoolean();
            
            if (animated) {
                animationImage = imageCache.getImage((short) 4);
                animationWidth = animationImage.getWidth();
                animationHeight = animationImage.getHeight();
            }
            else {
                // On a map without animation, any animation image this instance still holds is
                // released.
                imageCache.removeImage(animationImage);
                animationImage = null;
            }
            
            try {
                inputStream.close();
            }
            catch (Exception e) {}

			// 缓冲图尚未创建时创建它
            if (bufferImage == null)
            {
                // For the 240 x 320 view this gives 15 columns and 20 rows, rounded up when the
                // screen is not a whole number of tiles. One extra row and column are added so a
                // scroll offset of up to 15 pixels still covers the screen, giving a 256 x 336
                // buffer.
                viewTilesX = 240 >> 4;
                if (viewTilesX << 4 < 240)
                    viewTilesX++;
                
                viewTilesY = 320 >> 4;
                if (viewTilesY << 4 < 320)
                    viewTilesY++;
                
                viewTilesY++;
                viewTilesX++;
                bufferWidth = viewTilesX << 4;
                bufferHeight = viewTilesY << 4;
                bufferImage = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
            }
            
            // The buffer is cleared on every load, and clearing drawStarted with bufferX and
            // bufferY makes the next draw repaint it from origin 0.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            drawStarted = false;
            bufferX = 0;
            bufferY = 0;
            // Search arrays are sized for the worst case: 20 expansions times 4 neighbours gives
            // 80 nodes.
            searchStates = new byte[tileCount];
            nodeLinks = new int[80];
            nodeData = new int[80];
        }
        catch (Exception e) {}
    }

    /**
     * Releases both tile sheets and drops the layer data; tileTypes and objects stay, so
     * passability and scripts keep working.
     */
    final void unloadImages()
    {
        ImageCache.getInstance().removeImage(baseImage);
        ImageCache.getInstance().removeImage(overlayImage);
        baseImage = null;
        baseTileData = null;
        overlayImage = null;
        overlayTileData = null;
    }

    /**
     * Dropping the static buffer affects every TileMap; the next loadMap creates a fresh one.
     */
    final void unload()
    {
        unloadImages();
        bufferImage = null;
    }

    final boolean checkTriggerTile()
    {
		// 玩家所在的格子
        int tileX = Game.player.x >> 4;
        // For the player at pixel (40, 70) this is tile (2, 4); facing 2 triggers only if that
        // tile's type is 13.
        int tileY = Game.player.y >> 4;
        int playerFacing = Game.player.direction;
        
		// 出界则不触发
        if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight)
            return false;
		// 类型 >= 11 且等于朝向 + 11 时触发
        if (tileTypes[columnOffsets[tileX] + tileY] >= 11 && playerFacing + 11 == tileTypes[columnOffsets[tileX] + tileY]) {
            return true;
        }
   		return false;
    }

    /**
     * Reads three bytes per tile, big-endian, column by column to match the columnOffsets layout.
     * read() returns -1 at end of stream, and the mask turns it into 255, so a short file yields
     * empty tiles rather than an exception.
     */
    private void readTileLayer(DataInputStream inputStream, int[] tileData)
        throws IOException
    {
        for (int x = 0; x < mapWidth; x++)
            for (int y = 0; y < mapHeight; y++)
            {
                int i = columnOffsets[x] + y;
                tileData[i] = (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
            }
    }

    private void drawTile(Graphics g, int x, int y, int screenX, int screenY, Image tileSheet, int[] tileData)
    {
        // Off-map tiles draw nothing, leaving whatever the buffer already holds at that spot.
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
            return;
        try
        {
            int tile = tileData[columnOffsets[x] + y];
            int column = tile >> 16 & 0xFF;
            int row = tile >> 8 & 0xFF;
            if (column == 255 || row == 255)
            {
                // An empty base tile is painted black so stale ring-buffer content is covered; an
                // empty overlay tile leaves the base tile visible.
                if (tileData == baseTileData)
                {
                    g.setColor(0);
                    g.fillRect(screenX, screenY, 16, 16);
                }
                return;
            }
            // The sheet cell is the column and row times 16, and the low byte of the tile value
            // goes to drawRegion as well.
            GraphicsUtil.drawRegion(g, tileSheet, column << 4, row << 4, 16, 16, tile & 0xFF, screenX, screenY, 0x14);
            // Restores the clip to the whole buffer so the next tile drawn into it starts
            // unclipped.
            g.setClip(0, 0, bufferWidth, bufferHeight);
        }
        catch (Exception e) {}
    }

    /**
     * Scrolls the ring buffer by at most one tile along one axis per call, checking right, left,
     * up and down in that order. Only the strip of tiles entering the view is redrawn, into the
     * buffer slot of the strip leaving it. A move on both axes, or of more than one tile, must go
     * through moveCamera, which splits it into single-axis steps of at most 16 pixels.
     */
    private void scrollBuffer(int mapX0, int mapY0) 
    {
        int mapX = mapX0 >> 4;
        int mapY = mapY0 >> 4;
        // Tile column at the right edge of the 240-pixel view, the column that enters when
        // scrolling right; bottomMapY is the matching row at the bottom edge.
        int rightMapX = mapX0 + 240 >> 4;
        int bottomMapY = mapY0 + 320 >> 4;
        // 向右滚动 ================================================================================
        if (mapX0 > cameraX) {
            // moveX is at most 16 here, so the new pixelOffsetX = old + moveX - 16 stays in 0..15.
            int moveX = mapX0 - cameraX;
			// 不足一格时只累加偏移
            if (pixelOffsetX + moveX < 16) {
                pixelOffsetX += moveX;
			}
			// 否则在缓冲区当前列重画新进入的一列，并前移一格
            else {
            	// 计算下一格的偏移
                int nextBufferX = bufferX + 16;
                // Wrapping keeps bufferX inside the buffer: with bufferWidth 256, bufferX 240
                // advances to 0.
                if (nextBufferX >= bufferWidth) {
                    nextBufferX -= bufferWidth;
				}
                // The column at bufferX is the one scrolling off the left, so the new right-hand
                // column is drawn over it.
                int destX = bufferX;
                int offsetRows = pixelOffsetY >> 4;
                // 先画缓冲区中位于 bufferY 之前的部分
                int yCol = bufferY >> 4;
                int drawY = 0;
                // The buffer's row 0 is not the top map row: rows from bufferY down hold map rows
                // starting at mapY, and the rows above bufferY hold the wrapped tail. With 21 rows
                // and bufferY 32 (row 2), buffer rows 0 and 1 get map rows mapY + 19 and mapY +
                // 20, then rows 2 to 20 get mapY to mapY + 18.
                for (int index = 0, mapYStart = mapY - offsetRows + viewTilesY - yCol, mapYEnd = yCol; index < mapYEnd; index++)
                {
                    drawTileLayers(bufferGraphics, rightMapX, index + mapYStart, destX, drawY);
                    drawY += 16;
                }
                // 再画其余部分
                int mapYStart = mapY - offsetRows;
                int mapYEnd = viewTilesY - yCol;
                for (int index = 0; index < mapYEnd; index++)
                {
                    drawTileLayers(bufferGraphics, rightMapX, index + mapYStart, destX, drawY);
                    drawY += 16;
                }
                // Keeps the sub-tile scroll in 0..15 after moving one tile origin to the right.
                pixelOffsetX = pixelOffsetX + moveX - 16;
                bufferX = nextBufferX;
            }
        }
        // 向左滚动 ===================================================================================
        else if (mapX0 < cameraX) {
            // Scrolling left steps the buffer origin back one slot, which held the column just
            // past the right edge, and draws the new left column mapX there.
            int moveX = cameraX - mapX0;
            // 偏移仍不小于 0 时只减少偏移
            if (pixelOffsetX - moveX >= 0) {
                pixelOffsetX -= moveX;
			}
			// 否则后退一格，并在新的列位置重画一列
            else {
            	// 计算下一格的偏移
                int nextBufferX = bufferX - 16;
                if (nextBufferX < 0) {
                    nextBufferX += bufferWidth;
				}
                int offsetRows = pixelOffsetY >> 4;
                int destX = nextBufferX;
                int yCol = bufferY >> 4;
                int drawY = 0;
                for (int index = 0, mapYStart = mapY - offsetRows + viewTilesY - yCol, mapYEnd = yCol; index < mapYEnd; index++)
                {
                    drawTileLayers(bufferGraphics, mapX, index + mapYStart, destX, drawY);
                    drawY += 16;
                }
                int mapYStart = mapY - offsetRows;
                int mapYEnd = viewTilesY - yCol;
                for (int index = 0; index < mapYEnd && index + mapYStart < mapHeight; index++)
                {
                    drawTileLayers(bufferGraphics, mapX, index + mapYStart, destX, drawY);
                    drawY += 16;
                }
                // pixelOffsetX - moveX was negative and moveX is at most 16, so adding 16 puts the
                // offset back in 0..15.
                pixelOffsetX = pixelOffsetX - moveX + 16;
                bufferX = nextBufferX;
            }
        }
        // 向上滚动 ====================================================================================
        else if (mapY0 < cameraY) {
            // Scrolling up mirrors scrolling left: the origin moves back one row slot and map row
            // mapY is drawn into it, in two runs split at bufferX just as the vertical strips are
            // split at bufferY.
            int moveY = cameraY - mapY0;
			// 偏移仍不小于 0 时只减少偏移，否则后退一格并重画一行
            if (pixelOffsetY - moveY >= 0) {
                pixelOffsetY -= moveY;
			}
            else {
                int nextBufferY = bufferY - 16;
                if (nextBufferY < 0) {
                    nextBufferY += bufferHeight;
				}
                int offsetCols = pixelOffsetX >> 4;
                int destY = nextBufferY;
                int xCol = bufferX >> 4;
                int drawX = 0;
                for (int index = 0, mapXStart = mapX - offsetCols + viewTilesX - xCol, mapXEnd = xCol; index < mapXEnd; index++)
                {
                    drawTileLayers(bufferGraphics, index + mapXStart, mapY, drawX, destY);
                    drawX += 16;
                }
                int mapXStart = mapX - offsetCols;
                int mapXEnd = viewTilesX - xCol;
                for (int index = 0; index < mapXEnd; index++)
                {
                    drawTileLayers(bufferGraphics, index + mapXStart, mapY, drawX, destY);
                    drawX += 16;
                }
                pixelOffsetY = (pixelOffsetY - moveY) + 16;
                bufferY = nextBufferY;
            }
        }
        // 向下滚动 ====================================================================================
        else if (mapY0 > cameraY)
        {
            // Scrolling down mirrors scrolling right: map row bottomMapY is drawn into the slot at
            // the current bufferY, which is leaving the top, and the origin then advances one row.
            int moveY = mapY0 - cameraY;
			// 如果不需要进一格，就直接移动
            if (pixelOffsetY + moveY < 16) {
                pixelOffsetY += moveY;
			}
			// 否则进一格
            else {
            	// 计算下一格时候的偏移
                int nextBufferY = bufferY + 16;
                if (nextBufferY >= bufferHeight) {
                    nextBufferY -= bufferHeight;
				}
                int offsetCols = pixelOffsetX >> 4;
                int destY = bufferY;
                int xCol = bufferX >> 4;
                int drawX = 0;
                for (int index = 0, mapXStart = mapX - offsetCols + viewTilesX - xCol, mapXEnd = xCol; index < mapXEnd; index++)
                {
                    drawTileLayers(bufferGraphics, index + mapXStart, bottomMapY, drawX, destY);
                    drawX += 16;
                }

                int mapXStart = mapX - offsetCols;
                int mapXRange = viewTilesX - xCol;
                for (int index = 0; index < mapXRange; index++)
                {
                    drawTileLayers(bufferGraphics, index + mapXStart, bottomMapY, drawX, destY);
                    drawX += 16;
                }
                pixelOffsetY = pixelOffsetY + moveY - 16;
                bufferY = nextBufferY;
            }
        }
    }

    /**
     * Base layer first, then the overlay, so overlay tiles cover base tiles and empty overlay
     * tiles let them show.
     */
    private void drawTileLayers(Graphics g, int x, int y, int screenX, int screenY)
    {
        drawTile(g, x, y, screenX, screenY, baseImage, baseTileData);
        drawTile(g, x, y, screenX, screenY, overlayImage, overlayTileData);
    }

    /**
     * Splits a camera move into steps scrollBuffer can take: all horizontal steps first, then all
     * vertical ones, each 16 pixels except a final remainder. Updating cameraX or cameraY after
     * every step makes the next scrollBuffer call see only that one step. Moving x from 0 to 40
     * scrolls at 16, 32 and 40.
     */
    private void moveCamera(int newCameraX, int newCameraY)
    {
        int stepX = 0;
        int stepY = 0;
        int lastCameraX = cameraX;
        int lastCameraY = cameraY;
        int moveX = Math.abs(newCameraX - lastCameraX);
        int moveY = Math.abs(newCameraY - lastCameraY);
        if (moveX != 0)
        {
            stepX = newCameraX - lastCameraX > 0 ? 16 : -16;
			// 让地图卷动
            while (newCameraX - lastCameraX != 0)
            {
                if (moveX < 16) {
                    lastCameraX = newCameraX;
				}
                else {
                    lastCameraX += stepX;
				}
                scrollBuffer(lastCameraX, lastCameraY);
                cameraX = lastCameraX;
                moveX = Math.abs(newCameraX - lastCameraX);
            }
        }
        if (moveY != 0)
        {
            stepY = newCameraY - lastCameraY > 0 ? 16 : -16;
            while (newCameraY - lastCameraY != 0)
            {
                if (moveY < 16) {
					// 如果到最后一格的时候，直接定位到新 cameraY
                    lastCameraY = newCameraY;
				}
                else {
                    lastCameraY += stepY;
				}
                // Vertical steps use the final x, already stored in cameraX, so scrollBuffer sees
                // no horizontal change and reaches its vertical branches.
                scrollBuffer(lastCameraX, lastCameraY);
                cameraY = lastCameraY;
                moveY = Math.abs(newCameraY - lastCameraY);
            }
        }
    }

    /**
     * posX and posY are the map pixel shown at the top-left of the 240 x 320 screen.
     */
    public final void draw(Graphics g, int posX, int posY)
    {
        // Animated maps skip the ring buffer: each frame the background is tiled across the
        // buffer, the overlay tiles for the view are drawn over it, and the buffer is copied with
        // the sub-tile offset. cameraX and cameraY are not updated on this path.
        if (animated)
        {
            // 先用背景动画图铺满缓冲区
            int startX = -((posX + animationOffset) % animationWidth);
            for (int drawY = 0; drawY < 320; drawY += animationHeight) {
                for (int drawX = startX; drawX < 240; drawX += animationWidth) {
                    bufferGraphics.drawImage(animationImage, drawX, drawY, 0);
				}
            }
            // 再在上面画覆盖层
            int mapXOri = posX >> 4;
            int mapYOri = posY >> 4;
            int drawX = 0;
            for (int i = 0; i < viewTilesX; i++)
            {
                int drawY = 0;
                int mapX = i + mapXOri;
                if (mapX >= mapWidth) {
                    break;
                }
                for (int j = 0; j < viewTilesY && j + mapYOri < mapHeight; j++) {
                    drawTile(bufferGraphics, mapX, j + mapYOri, drawX, drawY, overlayImage, overlayTileData);
					drawY += 16;
                }
				drawX += 16;
            }
            // 按格内像素偏移绘制缓冲图
            int offsetX = posX & 0xf;
            int offsetY = posY & 0xf;
            GraphicsUtil.drawRegion(g, bufferImage, 0, 0, offsetX, offsetY, bufferWidth - offsetX, bufferHeight - offsetY);
            animationOffset++;
            if (animationOffset >= animationWidth) {
                animationOffset = 0;
			}
            return;
        }

        if (!drawStarted)
        {
            // 第一次绘制时画满整个缓冲区
            int mapXOri = posX >> 4;
            int mapYOri = posY >> 4;
            int drawX = 0;
            for (int i = 0; i < viewTilesX; i++)
            {
                int drawY = 0;
                int mapX = i + mapXOri;
                if (mapX >= mapWidth) {
                    break;
                }
                for (int j = 0; j < viewTilesY && j + mapYOri < mapHeight; j++) {
                    drawTileLayers(bufferGraphics, mapX, j + mapYOri, drawX, drawY);
                    drawY += 16;
                }
                drawX += 16;
            }
            pixelOffsetX = posX - (mapXOri << 4);
            pixelOffsetY = posY - (mapYOri << 4);
            bufferX = 0;
            bufferY = 0;
            drawStarted = true;
        }
        else
        {
            // A move on both axes, or of more than 16 pixels on one, goes through moveCamera's
            // stepwise path; a move of up to 16 pixels on a single axis goes straight to
            // scrollBuffer.
            int moveX = Math.abs(posX - cameraX);
            int moveY = Math.abs(posY - cameraY);
            if ((moveX != 0) && (moveY != 0)) {
                moveCamera(posX, posY);
            }
            else if ((moveX > 16) || (moveY > 16)) {
                moveCamera(posX, posY);
            }
            else if ((moveX != 0) || (moveY != 0)) {
                scrollBuffer(posX, posY);
            }
        }
        // 缓冲区是环形的，分四块拷贝到屏幕
        int srcX = bufferX + pixelOffsetX;
        int srcY = bufferY + pixelOffsetY;
        // Example: bufferX 240 and pixelOffsetX 5 give srcX 245, so 11 columns come from the right
        // end of the 256-pixel buffer and the other 229 from its left side.
        int regionWidth = bufferWidth - srcX;
        if (regionWidth > 240) {
            regionWidth = 240;
        }
        int regionHeight = bufferHeight - srcY;
        if (regionHeight > 320) {
            regionHeight = 320;
        }
        if ((regionWidth > 0) && (regionHeight > 0)) {
            GraphicsUtil.drawRegion(g, bufferImage, 0, 0, srcX, srcY, regionWidth, regionHeight);
        }
        int restHeight = 320 - regionHeight;
        if ((regionWidth > 0) && (restHeight > 0)) {
            GraphicsUtil.drawRegion(g, bufferImage, 0, regionHeight, srcX, 0, regionWidth, restHeight);
        }
        int restWidth = 240 - regionWidth;
        if ((restWidth > 0) && (regionHeight > 0)) {
            GraphicsUtil.drawRegion(g, bufferImage, regionWidth, 0, 0, srcY, restWidth, regionHeight);
        }
        if ((restWidth > 0) && (restHeight > 0)) {
            GraphicsUtil.drawRegion(g, bufferImage, regionWidth, regionHeight, 0, 0, restWidth, restHeight);
        }
        // Stored so the next call measures its scroll against this frame.
        cameraX = posX;
        cameraY = posY;
    }

    /**
     * Clamps a move of the actor from (beginX, beginY) toward (endX, endY) against blocked tiles,
     * writes the result to actor.moveX and moveY, and places the actor in the NPC or unit layer.
     * Directions are 0 up, 1 down, 2 left and 3 right. A target tile outside the map cancels the
     * move without touching the actor.
     */
    public final void moveEntity(Actor actor, int direction, int beginX, int beginY, int endX, int endY, boolean isNpc, boolean noCollisionCheck)
    {
        // Only the end point is bounds-checked; the begin point is assumed to lie on the map.
        int x = endX >> 4;
        int y = endY >> 4;
		// 该点在地图中？
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
            return;
        Rect bounds = new Rect();
        // 被锚定的 actor 只能在锚点的边界内移动
        if (actor.hasCompanion())
        {
            // An actor with a companion is kept inside the companion's hit box, translated to the
            // companion's position, and skips all tile checks below.
            Actor anchor = actor.companion;
            anchor.fillHitBox(bounds);
            bounds.translate(anchor.x, anchor.y);
			// 边界非空且不包含目标点时，把目标点限制在边界内
            if (!bounds.isEmpty() && !bounds.contains(endX, endY))
            {
                endX = endX < bounds.left ? bounds.left : endX;
                endX = endX > bounds.right ? bounds.right : endX;
                endY = endY > bounds.bottom ? bounds.bottom : endY;
                endY = endY < bounds.top ? bounds.top : endY;
            }
            if (isNpc)
                Game.effectLayer.moveTo(actor, endX, endY);
            else
                Game.unitLayer.moveTo(actor, endX, endY);
            return;
        }
		// range 为负时方向取反
        int moveDirection = direction;
        if (actor.moveSpeed < 0)
            switch (direction)
            {
                case 0: 
                    moveDirection = 1;
                    break;
                case 1: 
                	moveDirection = 0;
                    break;
                case 2:  
                	moveDirection = 3;
                    break;
                case 3:  
                	moveDirection = 2;
                    break;
            } 
        switch (moveDirection) 
        {
			case 0:
			{
				int newX = endX;
				int newY = endY;
				int beginTileX = beginX >> 4;
				int beginTileY = beginY >> 4;
				int endTileY = newY >> 4;
				// When the actor stands exactly on a tile boundary on x, it straddles two columns;
				// if either is blocked on the end row, the move is cancelled and alignToTarget may
				// slide the actor sideways instead.
				if ((beginX - (beginTileX << 4) == 0) && ((!isPassable(beginX - 1 >> 4, endTileY)) || (!isPassable(beginTileX, endTileY))))
				{
					actor.moveX = beginX;
					actor.moveY = beginY;

					alignToTarget(actor);
					break;
				}
				// Scans upward tile by tile, at most the number of tiles spanned, while the tile
				// above is passable. For the player, when no script is running, the scan also
				// stops at a tile holding a script object.
				int steps = Math.abs(beginTileY - endTileY) + 1;
				int tileY = beginTileY;
				for (int i = 0; (i < steps) && (isPassable(beginTileX, tileY - 1)) && (!isTileFreeFor(actor, beginTileX << 4, tileY << 4)); i++) {
					tileY--;
				}
				// The actor may go no higher than 4 pixels below the top of the last reached tile.
				// Example: beginY 70 (tile 4), endY 50, tile 3 passable and tile 2 blocked: the
				// scan stops at tile 3, so the limit is 52 and newY becomes 52.
				int limitY = (tileY << 4) + 4;
				if (newY < limitY)
					newY = limitY;
				// When the clamp leaves the actor where it began and actionState is 1,
				// alignToTarget gets a chance to slide it around the corner.
				if ((newY == beginY) && (actor.actionState == 1))
				{
					actor.moveX = newX;
					actor.moveY = newY;

					alignToTarget(actor);
					break;
				}
				actor.moveX = newX;
				actor.moveY = newY;
				break;
			}
			case 1:
			{
				int newX = endX;
				int newY = endY;
				int beginTileX = beginX >> 4;
				int beginTileY = beginY >> 4;
				int endTileY = newY >> 4;
				// Moving down uses the same boundary test as moving up.
				if ((beginX - (beginTileX << 4) == 0) && ((!isPassable(beginX - 1 >> 4, endTileY)) || (!isPassable(beginTileX, endTileY))))
				{
					actor.moveX = beginX;
					actor.moveY = beginY;

					alignToTarget(actor);
					break;
				}
				int steps = Math.abs(beginTileY - endTileY) + 1;
				int tileY = beginTileY + 1;
				// The downward scan starts one tile below the begin tile and checks objects in the
				// tile before the one it tests.
				for (int i = 0; (i < steps) && (isPassable(beginTileX, tileY)) && (!isTileFreeFor(actor, beginTileX << 4, tileY - 1 << 4)); i++) {
					tileY++;
				}
				// The limit is the last pixel row of the reached tile, (tileY << 4) - 1.
				int limitY = (tileY << 4) - 1;
				if (newY > limitY)
					newY = limitY;
				if ((newY == beginY) && (actor.actionState == 1))
				{
					actor.moveX = newX;
					actor.moveY = newY;

					alignToTarget(actor);
					break;
				}
				actor.moveX = newX;
				actor.moveY = newY;
				break;
			}
			case 2:
			{
				int newX = endX;
				int newY = endY;
				int beginTileX = beginX >> 4;
				int beginTileY = beginY >> 4;
				int endTileX = newX >> 4;
				// Horizontal moves test a boundary on y instead, checking the two rows the actor
				// straddles in the end column.
				if ((beginY - (beginTileY << 4) == 0) && ((!isPassable(endTileX, beginY - 1 >> 4)) || (!isPassable(endTileX, beginTileY))))
				{
					actor.moveX = beginX;
					actor.moveY = beginY;

					alignToTarget(actor);
					break;
				}
				int steps = Math.abs(beginTileX - endTileX) + 1;
				int tileX = beginTileX;
				for (int i = 0; (i < steps) && (isPassable(tileX - 1, beginTileY)) && (!isTileFreeFor(actor, tileX << 4, beginTileY << 4)); i++) {
					tileX--;
				}
				// Horizontal moves keep a 5-pixel margin from the blocking edge, against 4 for
				// upward moves.
				int limitX = (tileX << 4) + 5;
				if (newX < limitX)
					newX = limitX;
				if ((newX == beginX) && (actor.actionState == 1))
				{
					actor.moveX = newX;
					actor.moveY = newY;

					alignToTarget(actor);
					break;
				}
				actor.moveX = newX;
				actor.moveY = newY;
				break;
			}
			case 3:
			{
				int newX = endX;
				int newY = endY;
				int beginTileX = beginX >> 4;
				int beginTileY = beginY >> 4;
				int endTileX = newX >> 4;
				if ((beginY - (beginTileY << 4) == 0) && ((!isPassable(endTileX, beginY - 1 >> 4)) || (!isPassable(endTileX, beginTileY))))
				{
					actor.moveX = beginX;
					actor.moveY = beginY;

					alignToTarget(actor);
					break;
				}
				int steps = Math.abs(beginTileX - endTileX) + 1;
				int tileX = beginTileX + 1;
				for (int i = 0; (i < steps) && (isPassable(tileX, beginTileY)) && (!isTileFreeFor(actor, tileX - 1 << 4, beginTileY << 4)); i++) {
					tileX++;
				}
				// Moving right the limit is 5 pixels short of the left edge of the first tile not
				// reached.
				int limitX = (tileX << 4) - 5;
				if (newX > limitX)
					newX = limitX;
				if ((newX == beginX) && (actor.actionState == 1))
				{
					actor.moveX = newX;
					actor.moveY = newY;

					alignToTarget(actor);
					break;
				}
				actor.moveX = newX;
				actor.moveY = newY;
				break;
			}
        }
        // The tile at the final position decides the hit mark, whichever branch set it.
        int finalX = actor.moveX;
        int finalY = actor.moveY;
        int index = columnOffsets[(finalX >> 4)] + (finalY >> 4);
        // 踩到类型 10 的格子时，相隔 500 毫秒以上才再次触发
        if ((tileTypes[index] == 10) && ((actor.lastEventTime == 0L) || (GameCanvas.currentTime - actor.lastEventTime > 500L)))
        {
            // A lastEventTime of 0 means the actor has never triggered one, so the first step onto
            // a type-10 tile always fires.
            actor.lastEventTime = GameCanvas.currentTime;
            Game.scene.addHitMark(finalX, finalY);
        }
        // NPCs live in the effect layer and everything else in the unit layer, matching where
        // loadMap inserts sprites of types 1 and 0.
        if (isNpc)
            Game.effectLayer.moveTo(actor, finalX, finalY);
        else
            Game.unitLayer.moveTo(actor, finalX, finalY);
    }

    private boolean isTileFreeFor(Actor actor, int nextX, int nextY)
    {
    	// 只对主角：没有进行中的剧本且该格有对象时返回 true
        if (actor != Game.player) {
            return false;
 		}
        // Coordinates are pixels; getObject shifts them down to a tile. A true result ends the
        // scan in moveEntity.
        if ((getObject(nextX, nextY) != null) && ((Game.script == null) || (Game.script.isFinished())))
            return true;
        return false;
    }

    /**
     * When a straight move is blocked, tries a sideways slide of moveSpeed pixels so the actor can
     * round a corner. For vertical facing it probes left and right; for horizontal facing, down
     * and up. A slide needs a clear tile path, a free spot in the scene object manager and a
     * passable diagonal tile ahead, and the second probe wins if both qualify.
     */
    private void alignToTarget(Actor actor)
    {
        int alignedX = 0;
        int alignedY = 0;
        // Applies only when actionState is 1.
        if (actor.actionState != 1) {
            return;
 		}
        // If the actor already moved along its facing axis, the move was not blocked and there is
        // nothing to do.
        if ((actor.x != actor.moveX) && ((actor.direction == 2) || (actor.direction == 3))) {
            return;
 		}
        if ((actor.y != actor.moveY) && ((actor.direction == 0) || (actor.direction == 1))) {
            return;
		}
        int xp = actor.x >> 4;
        int yp = actor.y >> 4;
        // Actors on the outermost ring of tiles are skipped, which keeps every neighbour index
        // below inside the map.
        if ((xp <= 0) || (yp <= 0) || (xp >= mapWidth - 1) || (yp >= mapHeight - 1)) {
            return;
 		}
        // Probe points are clamped to the map's pixel bounds; a negative moveSpeed swaps which
        // side each probe reaches.
        int upY = actor.y - actor.moveSpeed;
        if (upY < 0) {
            upY = 0;
        }
        int downY = actor.y + actor.moveSpeed;
        if (downY > pixelHeight) {
            downY = pixelHeight;
        }
        int leftX = actor.x - actor.moveSpeed;
        if (leftX < 0) {
            leftX = 0;
        }
        int rightX = actor.x + actor.moveSpeed;
        if (rightX > pixelWidth) {
            rightX = pixelWidth;
        }
        boolean upFree = (isPathClear(actor.x, actor.y, actor.x, upY, 0)) && (SceneObjectManager.getInstance().isFree(actor.x, upY));
        boolean downFree = (isPathClear(actor.x, actor.y, actor.x, downY, 1)) && (SceneObjectManager.getInstance().isFree(actor.x, downY));
        boolean leftFree = (isPathClear(actor.x, actor.y, leftX, actor.y, 2)) && (SceneObjectManager.getInstance().isFree(leftX, actor.y));
        boolean rightFree = (isPathClear(actor.x, actor.y, rightX, actor.y, 3)) && (SceneObjectManager.getInstance().isFree(rightX, actor.y));
        switch (actor.direction)
        {
            case 0: 
            {
                // Facing up, the diagonal tiles checked are the upper-left and upper-right
                // neighbours of the actor's tile.
                boolean onLeft = isPassable(xp - 1, yp - 1);
                boolean onRight = isPassable(xp + 1, yp - 1);
                if ((leftFree) && (onLeft))
                {
                    alignedX = actor.x - actor.moveSpeed;
                    alignedY = actor.y;
                }
                if ((rightFree) && (onRight))
                {
                    alignedX = actor.x + actor.moveSpeed;
                    alignedY = actor.y;
                }
                break;
            }
            case 1: 
            {
                boolean onLeft = isPassable(xp - 1, yp + 1);
                boolean onRight = isPassable(xp + 1, yp + 1);
                if ((leftFree) && (onLeft))
                {
                    alignedX = actor.x - actor.moveSpeed;
                    alignedY = actor.y;
                }
                if ((rightFree) && (onRight))
                {
                    alignedX = actor.x + actor.moveSpeed;
                    alignedY = actor.y;
                }
				break;
            }
            case 2: 
            {
                // Facing left, the diagonal tiles checked are the lower-left and upper-left
                // neighbours.
                boolean onDown = isPassable(xp - 1, yp + 1);
                boolean onUp = isPassable(xp - 1, yp - 1);
                if ((downFree) && (onDown))
                {
                    alignedY = actor.y + actor.moveSpeed;
                    alignedX = actor.x;
                }
                if ((upFree) && (onUp))
                {
                    alignedY = actor.y - actor.moveSpeed;
                    alignedX = actor.x;
                }
				break;
            }
            case 3: 
            {
                boolean onUp = isPassable(xp + 1, yp - 1);
                boolean onDown = isPassable(xp + 1, yp + 1);
                if ((downFree) && (onDown))
                {
                    alignedY = actor.y + actor.moveSpeed;
                    alignedX = actor.x;
                }
                if ((upFree) && (onUp))
                {
                    alignedY = actor.y - actor.moveSpeed;
                    alignedX = actor.x;
                }
            }
        }
        // Both coordinates 0 means no probe qualified, and the planned move is left unchanged.
        int packed = alignedX << 16 | alignedY;
        if (packed == 0) {
            return;
 		}
        actor.moveX = (packed >> 16);
        actor.moveY = (packed & 0xffff);
    }

    /**
     * Converts both points to tiles and checks every tile on the straight run between them along
     * the given direction, ends included; the end point's other coordinate is ignored. Any
     * direction outside 0 to 3 counts as clear.
     */
    private boolean isPathClear(int sourceX, int sourceY, int nextTileX, int nextTileY, int direction)
    {
        int stx = sourceX >> 4;
        int sty = sourceY >> 4;
        int etx = nextTileX >> 4;
        int ety = nextTileY >> 4;
        switch (direction)
        {
            case 0: 
                for (int y = ety; y <= sty; y++) {
                    if (!isPassable(stx, y)) {
             			return false;
                    }
                }
                break;
            case 1: 
                for (int y = sty; y <= ety; y++) {
                    if (!isPassable(stx, y)) {
   		        		return false;
                    }
                }
                break;
            case 2: 
                for (int x = etx; x <= stx; x++) {
                    if (!isPassable(x, sty)) {
    		        	return false;
                    }
                }
                break;
            case 3: 
                for (int x = stx; x <= etx; x++) {
                    if (!isPassable(x, sty)) {
        		        return false;
                    }
                }
        }
        return true;
    }

    /**
     * From the player's tile, steps along the facing until it leaves a run of blocked (type 3)
     * tiles, then steps one tile further, and returns that tile packed as x << 16 | y. Facing
     * right from (5, 5) with (6, 5) and (7, 5) blocked, the loop ends at (8, 5) and the result is
     * (9, 5).
     */
    public final int findNextFreeTile()
    {
        int mapX = Game.player.x >> 4;
        int mapY = Game.player.y >> 4;
        int playerFacing = Game.player.direction;
        // The first step is always taken, so the player's own tile is never tested.
        do {
    		if (playerFacing == 0) {
                mapY--;
            }
            if (playerFacing == 1) {
                mapY++;
            }
            if (playerFacing == 2) {
                mapX--;
            }
            if (playerFacing == 3) {
                mapX++;
            }
        } while (tileTypes[(columnOffsets[mapX] + mapY)] == 3);
        switch (playerFacing)
        {
            case 0:
                mapY--;
                break;
            case 1:
                mapY++;
                break;
            case 2:
                mapX--;
                break;
            case 3:
                mapX++;
        }
        return mapX << 16 | mapY;
    }

    /**
     * Off-map tiles count as blocked, and type 3 is the only blocking type.
     */
    public final boolean isPassable(int x, int y)
    {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return false;
 		}
        if (tileTypes[(columnOffsets[x] + y)] == 3) {
            return false;
 		}
        return true;
    }

    /**
     * Writes the map name and id, then each object set as (key, script name) pairs, then the
     * packed sprite records. Only the script name of each runner is written, and load builds new
     * runners from those names.
     */
    public final void save(DataOutputStream outputStream)
        throws IOException
    {
        outputStream.writeUTF(mapName);
        outputStream.writeShort(mapId);
        // The active set is written with its plain count, unlike the pushed set below.
        int count = objects.size();
        outputStream.writeShort(count);
        for (int i = 0; i < count; i++)
        {
            outputStream.writeShort(objects.keyAt(i));
            outputStream.writeUTF(((ScriptRunner) objects.valueAt(i)).scriptName);
        }
        // A count of 0 means no pushed object set, which load reads back as previousObjects being
        // null. A pushed set is written with its count plus one, so an empty one is kept.
        if (previousObjects == null) {
            outputStream.writeShort(0);
        }
        else 
        {
            count = previousObjects.size();
            outputStream.writeShort(count + 1);
            for (int i = 0; i < count; i++)
            {
                outputStream.writeShort(previousObjects.keyAt(i));
                outputStream.writeUTF(((ScriptRunner) previousObjects.valueAt(i)).scriptName);
            }
        }
        outputStream.writeShort(entityCount);
        for (int i = 0; i < entityCount; i++) {
            outputStream.writeLong(entryData[i]);
		}
    }

    /**
     * Reads back exactly what save writes, in the same order. loadMap runs before the object
     * tables because it creates the objects list; entities are reset first because readEntities
     * appends to them.
     */
    public final void load(DataInputStream inputStream)
        throws IOException
    {
        entryData = new long[20];
        entities = new AnimSprite[20];
        entityCount = 0;
        mapName = inputStream.readUTF();
        mapId = inputStream.readShort();
        // This also re-adds the map's own sprites from the map file, so only the addEntity sprites
        // come from the save.
        loadMap(mapName);
        objects.clear();
        previousObjects = null;
        // Within one set, tiles that shared a script name get one shared runner; clearing between
        // the sets keeps the two sets from sharing runners.
        Hashtable hashtable = new Hashtable();
        short count = inputStream.readShort();
        for (int i = 0; i < count; i++)
        {
            short key = inputStream.readShort();
            String scriptName = inputStream.readUTF();

            ScriptRunner script;
            if ((script = (ScriptRunner) hashtable.get(scriptName)) == null)
            {
                script = new ScriptRunner(scriptName);
                hashtable.put(scriptName, script);
            }
            objects.put(key, script);
        }
        hashtable.clear();
        if ((count = inputStream.readShort()) != 0)
        {
            previousObjects = new IndexedList();
            // Reads count - 1 entries because save stores the pushed set's size plus one.
            for (int i = 0; i < count - 1; i++)
            {
                short key = inputStream.readShort();
                String scriptName = inputStream.readUTF();

                ScriptRunner script;
                if ((script = (ScriptRunner) hashtable.get(scriptName)) == null)
                {
                    script = new ScriptRunner(scriptName);
                    hashtable.put(scriptName, script);
                }
                previousObjects.put(key, script);
            }
        }
        // The sprite records come last in the stream.
        readEntities(inputStream);
    }

	// 在有限步数内搜索从 startX, startY 到 targetX, targetY 的路径，并得到在 startX, startY 应该向哪个方向移动
    public final int findPathDirection(Unit unit, int startX, int startY, int targetX, int targetY, boolean directMove) 
    {
        // Returns 0 up, 1 down, 2 left, 3 right, or 10 when there is no move; all coordinates here
        // are tiles.
        int direction = 10;
        // 已在目标位置
        if ((startX == targetX) && (targetY == startY)) {
            return direction;
		}
        
        // Direct mode skips the search: it keeps the current facing if it already points toward
        // the target, otherwise goes horizontal, and goes vertical only once x matches. From (3,
        // 5) to (6, 2) facing down, dirX is 3 and dirY is 0, so the result is 3.
        if (directMove)
        {
            int dirX = 10;
            int dirY = 10;
            if (startY != targetY)
                dirY = (startY < targetY ? 1 : 0);
            if (startX != targetX)
                dirX = (startX < targetX ? 3 : 2);
            // By the last branch unit.direction differs from dirX, so that test always picks dirX.
            direction = unit.direction == dirX || unit.direction == dirY ? unit.direction : 
            						  dirX == 10 ? 
            						  (dirY == 10 ? 10 : dirY) : 
            						  (dirY == 10 || dirX != unit.direction ? dirX 
            						  		                                  : dirY);
            return direction;
        }
        // Stored for addOpenNode, which costs each node by its Manhattan distance to this target.
        this.targetX = targetX;
        this.targetY = targetY;
		// 标记目标位置
        setSearchState(targetX, targetY, -101);
		// 设置开始位置
        setSearchState(startX, startY, -100);
        targetReached = false;

        // At most 20 expansions. The first expands the start tile itself; each later one pops the
        // cheapest open node and adds its four neighbours with that node as parent.
        int nodeX = startX;
        int nodeY = startY;
        for (int index = 0; (index < 20) && (!targetReached); index++)
        {
            int parent;
            if (index == 0){
            	parent = -1;
            }
            else 
            {
                // The popped node's slot keeps its data, so children can point back to it as their
                // parent.
                parent = openHead;
                byte next = getNodeNext(openHead);
				// 把当前点作为父节点，开始为其周围得点评价
                nodeX = getNodeX(openHead);
				nodeY = getNodeY(openHead);
                // The popped head is unlinked by setting both of its links to -1. Its next node
                // becomes the new head, or slot 0 if there is none.
                setNodePrev(openHead, -1);
                setNodeNext(openHead, -1);
                if (next >= 0)
                {
                    setNodePrev(next, -1);
                    openHead = next;
                }
                else {
                    openHead = 0;
				}
            }
			// 扩展四个相邻格
            addOpenNode(nodeX, nodeY - 1, parent);
            addOpenNode(nodeX, nodeY + 1, parent);
            addOpenNode(nodeX - 1, nodeY, parent);
            addOpenNode(nodeX + 1, nodeY, parent);
        }
		// 沿父节点回溯，得到离起点最近的一步
        int nodeIndex = openHead;
        // Follows parent links from the head node back to the root. With cost 0 the target
        // normally sits at the head when reached; otherwise the head is the open node nearest the
        // target. The last node on the chain is a neighbour of the start, and that is the step
        // returned.
        int stepX = 0;
        int stepY = 0;
        while (nodeIndex != -1)
        {
            stepX = getNodeX(nodeIndex);
            stepY = getNodeY(nodeIndex);
            // The byte cast turns a parent of 255 into -1, which ends the walk at a root node.
            nodeIndex = (byte) nodeData[nodeIndex];
        }
        // All marks are cleared so searchStates is all zero for the next search.
        setSearchState(startX, startY, 0);
        setSearchState(targetX, targetY, 0);
		// 清除路径搜索树
        for (int i = 0; i < nodeLinks.length; i++) {
            // Clears the tile of every node slot, including slots left over from earlier searches.
            setSearchState(getNodeX(i), getNodeY(i), 0);
		}
        openHead = 0;
        nodeCount = 0;
		// 找到一个方向向量
        if ((stepX == 0) && (stepY == 0)) {
            return direction;
        }
        // The step is a direct neighbour of the start, so exactly one coordinate differs and picks
        // the direction.
        if (startX > stepX) {
            direction = 2;
		}
		else if (startX < stepX) {
            direction = 3;
		}
		else if (startY > stepY) {
            direction = 0;
		}
		else if (startY < stepY) {
            direction = 1;
        }

        return direction;
    }
    
    /**
     * Adds tile (x, y) to the open list with parent prevIndex, unless it is off the map, blocked
     * or already visited. Returns true only when the target was found by an earlier call, so later
     * calls add nothing.
     */
    private boolean addOpenNode(int x, int y, int prevIndex)
    {
        if (targetReached) {
            return true;
		}
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
         	return false;
        }
		// 阻挡格不可通行
        if (tileTypes[(columnOffsets[x] + y)] == 3) {
            return false;
		}
		// 目标格的状态码是 -101
        if (getSearchState(x, y) == -101) {
            // The target node is still created below, so the trace-back can start from it.
            targetReached = true;
		}
        if ((getSearchState(x, y) != 0) && (getSearchState(x, y) != -101)){
            return false;
		}
        // Manhattan distance; from (2, 3) to a target at (6, 1) the cost is 4 + 2 = 6.
        int cost = Math.abs(x - targetX) + Math.abs(y - targetY);
        // Marks the tile as visited by this node; the + 50 keeps the value clear of 0 and the
        // negative start and target marks.
        setSearchState(x, y, nodeCount + 50);
        // x and y are kept to 8 bits each and a parent of -1 is stored as 255.
        nodeData[nodeCount] = ((x & 255) << 16 | (y & 255) << 8 | prevIndex & 255);
        // The link word holds the next node in bits 24..31, the previous one in bits 16..23 and the
        // cost in bits 8..15. Both links start at 0xFF, which reads as -1, meaning the node has no
        // neighbour yet. The cost is the Manhattan distance to the target, so it must stay under
        // 128 to compare correctly as a byte.
        nodeLinks[nodeCount] = (0xffff0000 | (cost & 255) << 8);
        int index = nodeCount;
        // The new node is linked into the cost-sorted open list through its next and previous
        // fields. This step is skipped only when the list is empty, that is, when
        // openHead and nodeCount are both 0.
        if ((openHead != 0) || (nodeCount != openHead))
        {
            // Inserts the node in cost order. The walk passes every node whose cost is less than
            // or equal to the new one, so nodes of equal cost stay in arrival order.
            int upIndex = openHead;
            byte upCost = getNodeCost(upIndex);
			// 比较当前节点和 openHead 的开销
            if (upCost < cost)
            {
                boolean atEnd = false;
				// 找到比自己消耗大的节点
                while (upCost <= cost) {
                    // Example: costs [2, 4] and a new cost of 3. The walk passes the cost-2 head,
                    // stops at the cost-4 node, and links the new node between them.
                    byte next = getNodeNext(upIndex);
                    if (next < 0) {
                        atEnd = true;
                        break;
					}
                    upCost = getNodeCost(next);
                    upIndex = next;
				}
                // With no predecessor found, prev stays 0.
                int prev = 0;
                if ((atEnd == false) && (getNodePrev(upIndex) != -1) && (getNodeNext(getNodePrev(upIndex)) != -1)) {
                    prev = getNodePrev(upIndex);
				}
                // Reaching the end of the list appends the node after the last one.
                if (atEnd){
                	prev = upIndex;
				}
                setNodeNext(prev, index);
                setNodePrev(index, prev);
                if (atEnd == false){
                    setNodePrev(upIndex, index);
                	setNodeNext(index, upIndex);
                }
                // Placed before the old head, so it becomes the new head.
                if ((atEnd == false) && (upIndex == openHead)){
                    openHead = index;
				}
            }
            else
            {
				// 成为新的 openHead
                setNodeNext(index, upIndex);
                // A cost no higher than the head's makes the new node the head.
                setNodePrev(upIndex, index);
                openHead = index;
            }
        }
        // Advances even when the target was just found, so the target occupies its slot.
        nodeCount += 1;
        return false;
    }
    
    /**
     * No bounds check; callers pass tiles already known to be on the map.
     */
    private byte getSearchState(int x, int y)
    {
        int offset = columnOffsets[x] + y;
        return searchStates[offset];
    }
    
    /**
     * Same indexing as getSearchState, and the same requirement that the tile be on the map.
     */
    private void setSearchState(int x, int y, int state)
    {
        int offset = columnOffsets[x] + y;
        searchStates[offset] = ((byte)state);
    }
    
    /**
     * Reads the 8-bit x field, so tile columns of 256 and up cannot be represented.
     */
    private int getNodeX(int index)
    {
        return (nodeData[index] >> 16) & 255;
    }
    
    private int getNodeY(int index)
    {
        return (nodeData[index] >> 8) & 255;
    }
    
    /**
     * The mask 16777215 (0x00FFFFFF) clears the next byte before the new value is written; -1 is
     * stored as 0xFF.
     */
    private void setNodeNext(int index, int value)
    {
        nodeLinks[index] &= 16777215;
        nodeLinks[index] |= ((value & 255) << 24);
    }
    
    /**
     * The byte cast turns a stored 0xFF back into -1, meaning no next node.
     */
    private byte getNodeNext(int index)
    {
        return ((byte)(nodeLinks[index] >>> 24));
    }
    
    /**
     * Same byte cast as getNodeNext, so an unset previous link reads as -1.
     */
    private byte getNodePrev(int index)
    {
        return ((byte)(nodeLinks[index] >> 16));
    }
    
    /**
     * The mask -16711681 (0xFF00FFFF) clears only the previous byte, leaving the next link and the
     * cost intact.
     */
    private void setNodePrev(int index, int value)
    {
        nodeLinks[index] &= -16711681;
        nodeLinks[index] |= ((value & 255) << 16);
    }
    
    /**
     * Costs of 128 or more come back negative from this byte cast.
     */
    private byte getNodeCost(int index)
    {
        return ((byte)(nodeLinks[index] >> 8));
    }
}

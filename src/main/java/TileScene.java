/*
 * Loads a binary tile scene from a ".sce" resource and draws its tile layers in a scrolling view.
 * loadScene copies the whole resource into a byte array, then readScene parses it in one forward
 * pass: a header, a list of image names, the tile layers, a per-cell collision grid and a list of
 * objects with typed key/value parts. The images are acquired through ImageCache, and their ids
 * are stored in the tile grids so drawing can index ImageCache.images directly. drawScene paints
 * one layer per call, either straight onto the target Graphics or through an optional per-layer
 * off-screen buffer used as a wrap-around ring, so a scroll of one tile repaints only one column
 * and/or one row.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScene {
    /**
     * Width and height in tiles of each tile layer, as read from the file; getCell wraps
     * coordinates against these.
     */
    private int[] widths;
    private int[] heights;
    /** bits 0-3 tile layers, bit 4 include Object records, bit 5 include collision flags */
    private short flags;

    /** fixed visible horizontal grids count */
    private int tilesAcross;
    /** fixed visible vertical grids count */
    private int tilesDown;
    /**
     * Size in pixels of the target area that drawScene clips to; tilesAcross and tilesDown are
     * derived from it in readHeader.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Map size in cells, used to size and bound the collision grid.
     */
    public int mapColumns, mapRows;
    public byte tileWidth, tileHeight;
    /** image names of the previously loaded scene, released when the next one is read */
    private String previousImageNames[];
    /** number of background images */
    private int imageCount;
    /** array of the imageIDs give to the images */
    private int[] imageIds;
    /** image id of each tile per layer, -1 for an empty cell */
    private short[][][] tiles;
    /** column of each tile inside its image */
    private byte[][][] sourceColumns;
    /** row of each tile inside its image */
    private byte[][][] sourceRows;

    /** collision flag of each map cell */
    private byte[][] collisionFlags;
    /** array of background image names */
    private String[] backgroundImageNames;

    /**
     * Reading state: the stream is only held inside loadScene, and buffer holds the whole file
     * while it is parsed and is dropped afterwards.
     */
    private InputStream in;
    private int fileSize;
    private byte[] buffer;
    private int loadStep;
    /**
     * Read cursor into buffer; every read method advances it by the number of bytes consumed, so
     * the parse order must match the file layout exactly.
     */
    private int offset;

    /**
     * Scratch values of the incremental buffer redraw in drawScene: the map column or row index
     * being redrawn, and the vertical ring offset used for that column.
     */
    private int redrawIndex, columnOffsetY;
    /** display buffers for tile scenes*/
    private Image[] layerBuffers;
    /**
     * Graphics of each layer buffer; null means the next drawScene must repaint the whole buffer.
     */
    private Graphics[] bufferGraphics;
    public int objectCount;
    public int[]   ObjectPositionX;
    public int[]   ObjectPositionY;

    /**
     * Per layer: the anchor tile of the previous drawScene call, and the buffer column and row
     * slot that holds the top-left visible tile.
     */
    private int[] lastAnchorTileX, lastAnchorTileY, drawOffsetX, drawOffsetY;
    public int TileLayerCount;

    /** reusable result array of getCell */
    private int cellValues[];
    /** cell currently being drawn */
    private int cell[];

    /**
     * Color used to clear the view, the buffer, and cells that hold no tile.
     */
    private  int clearColor;

    public short[] ObjectIDs;
    /**
     * Object part data is indexed [object][part]; for each part only the array matching its type
     * holds a value, the others keep their defaults.
     */
    public short[][] PartTypes;
    public short[][] PartKeys;

    public byte[][] PartByteValues;
    public short[][] PartShortValues;
    public int[][] PartIntValues;
    public String [][] PartStringValues;

    /**
     * Number of parts of each object.
     */
    public int[] PartArrayLengths;

    // last values returned by the read methods
    private byte valueByte;

    private short valueShort;
    private int valueInt;
    private String valueString;

    /**
     * Number of images of the last successfully loaded scene.
     */
    public int loadedImageCount;

    /**
     * Only the view size and the getCell result array are set here; loadScene must run before any
     * drawing or lookup.
     */
    public TileScene (int widthView, int heightView)
    {
        viewWidth = widthView;
        viewHeight = heightView;
        cellValues = new int[3];

        clearColor = 0;
    }
    /**
     * The previous image names are kept before anything is read, so readImages can release them
     * once the new names are known; if the resource cannot be read, the method returns with no
     * current image names.
     */
    public void loadScene (String filename)
    {
        resetImageNames();
        loadStep = 0;
        try
        {
            in = getClass().getResourceAsStream(new StringBuffer().append(filename).append(".sce").toString());
            // The stream length is not known in advance, so it is counted by reading to the end
            // once, and the resource is then opened a second time for the real read.
            fileSize = 0;
            while( in.read() != -1)
            {
                fileSize++;
            }
            in.close();

            in = getClass().getResourceAsStream(new StringBuffer().append(filename).append(".sce").toString());

            // A buffer of exactly fileSize bytes; for an empty resource it has length 0.
            buffer = new byte[fileSize];
            // readFully, as one read may return fewer bytes than asked for.
            new DataInputStream(in).readFully(buffer, 0, fileSize);
            in.close();

            in = null;
        }
        catch(Exception e)
        {
            // A missing resource gives a null stream, whose first read throws.
            System.out.println(new StringBuffer().append(filename).append(".sce not exist!").toString());
            return;
        }

        // Parsing starts from the first byte of the buffer.
        offset = 0;
        readScene();

        // Recorded after parsing so it reflects this scene's image list.
        loadedImageCount = imageCount;

        // The raw bytes are no longer needed once every field has been parsed.
        buffer = null;
    }
    /**
     * Releases every image of the current scene and drops all parsed scene data, so a new
     * loadScene is needed before drawing again.
     */
    public void unload()
    {
        // Releases by id in reverse order of acquisition before freeing everything held by
        // ImageCache.
        for (int k=imageCount-1;k>=0;k--)
        {
            ImageCache.releaseImageAt(imageIds[k]);
            // The id is cleared so a stale id cannot be reused after release.
            imageIds[k] = -1;
        }
        // Runs after the per-id releases.
        ImageCache.freeAll();

        widths = null;
        heights = null;
        collisionFlags = null;
        backgroundImageNames = null;
        previousImageNames = null;
        cellValues = null;
        cell = null;
        tiles = null;
        sourceColumns = null;
        sourceRows = null;
        ObjectIDs = null;
        ObjectPositionX = null;
        ObjectPositionY = null;
        PartArrayLengths = null;
        PartTypes = null;
        PartKeys = null;
        PartByteValues = null;
        PartShortValues = null;
        PartIntValues = null;
        PartStringValues = null;
    }


    /**
     * Reads one signed byte at the cursor; the value is also kept in valueByte.
     */
    private byte readByte ()
    {
        valueByte = buffer[offset];
        offset++;
        return valueByte;
    }

    /**
     * Reads two bytes as a little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234; the cast
     * keeps the sign of bit 15.
     */
    private short readShort ()
    {
        // Adding 256 and masking with 255 turns each signed byte into its unsigned value 0 to 255
        // before shifting.
        valueShort = (short)(((buffer[offset] + 256) & 255) +
                             (((buffer[offset+1] + 256) & 255) << 8));
        offset += 2;

        return valueShort;
    }
    /**
     * Reads four bytes as a little-endian 32-bit value, built the same way as readShort; the top
     * byte lands in the sign bit.
     */
    private int readInt ()
    {
        valueInt = ((buffer[offset] + 256) & 255) +

                   (((buffer[offset + 1] + 256) & 255) << 8) +
                   (((buffer[offset + 2] + 256) & 255) << 16) +
                   (((buffer[offset + 3] + 256) & 255) << 24);
        offset += 4;

        return valueInt;
    }

    /**
     * Reads a fixed-size field of length bytes; the string ends at the first zero byte or at
     * length, and the cursor always moves by exactly length bytes.
     */
    private String readString (int length)
    {
        byte[] stringBuffer = new byte[length];
        int index = 0;

        while(index < length) {
            stringBuffer[index] = readByte();
            if(stringBuffer[index] == 0) {
                // Skips the rest of the field after the terminator: with length 32 and a zero at
                // index 5, 26 more bytes are skipped, for 32 in all.
                offset += length - (index + 1);
                break;
            }
            index++;
        }
        valueString = new String(stringBuffer, 0, index);

        return valueString;
    }
    /**
     * Must run before readImages, which releases the names saved here.
     */
    private void resetImageNames()
    {
        // The current names become the previous ones; they are released when the next image list
        // is read.
        previousImageNames = backgroundImageNames;
        backgroundImageNames = null;
        imageIds = null;
    }
    /**
     * Sections are read in file order, and each optional one only when its flag bit is set, since
     * skipping a present section or reading an absent one would misalign every later read.
     */
    private void readScene()
    {
        // The header must come first: it sets the tile size and flags that the later sections
        // depend on.
        readHeader();
        readImages();
        if((this.flags & 15) != 0) readTileSets();
        if((this.flags & 32) == 32) readFlagGrid();
        if((this.flags & 16) == 16) readObjects();
    }
    /**
     * Header layout: map width and height as ints, tile width and height as bytes, then the flags
     * short.
     */
    private void readHeader()
    {
        // The stored map size is shifted right by four bits; a stored value of 320 gives 20
        // columns.
        this.mapColumns = readInt() >> 4;
        this.mapRows = readInt() >> 4;

        this.tileWidth = readByte();
        this.tileHeight = readByte();

        // Visible tiles rounded up, plus one for the partial tile while scrolling: a 176 pixel
        // view with 16 pixel tiles gives (176 + 15) / 16 + 1 = 12.
        this.tilesAcross = (viewWidth + tileWidth - 1) / tileWidth + 1;
        this.tilesDown = (viewHeight + tileHeight - 1) / tileHeight + 1;

        this.flags = readShort();

        // one tile layer for each of the bits 0-3 that is set
        TileLayerCount = 0;
        if((this.flags & 1) == 1)
        {
            TileLayerCount++;
        }
        if((this.flags & 2) == 2)
        {
            TileLayerCount++;
        }
        if((this.flags & 4) == 4)
        {
            TileLayerCount++;
        }
        if((this.flags & 8) == 8)
        {
            TileLayerCount++;
        }
    }


    /**
     * Reads the image count and that many 32-byte names, acquiring each image from ImageCache; the
     * index of a name is what the tile codes refer to.
     */
    private void readImages()
    {
        imageCount = readInt();
        backgroundImageNames = new String[imageCount];
        imageIds=new int[imageCount];
        // The previous scene's images are released before the new ones are acquired.
        if (previousImageNames!=null)
        {
            for (int k=previousImageNames.length-1;k>=0;k--)
            {
                ImageCache.releaseImage(previousImageNames[k]);
            }
        }

        for(int k=0; k < imageCount; k++)
        {
            // Each name occupies a fixed 32-byte field.
            backgroundImageNames[k] = readString(32);
            imageIds[k] = ImageCache.acquireImage(backgroundImageNames[k]);

        }
        // Two bytes after the name list are skipped so the next section starts at the right
        // offset.
        offset += 2;

    }


    /**
     * Reads TileLayerCount layers, each a width and height followed by width times height tile
     * shorts; it also allocates the per-layer buffer and offset arrays that setLayerBuffer and
     * drawScene use.
     */
    private void readTileSets()
    {
        widths = new int[TileLayerCount];
        heights = new int[TileLayerCount];
        tiles = new short[TileLayerCount][][];
        sourceColumns = new byte[TileLayerCount][][];
        sourceRows = new byte[TileLayerCount][][];
        for (int k = 0; k < TileLayerCount; k++)
        {
            widths[k] = readInt();
            heights[k] = readInt();
            // Grids are indexed [x][y], while the file stores them row by row, hence the y-outer,
            // x-inner loops below.
            tiles[k] = new short[widths[k]][heights[k]];
            sourceColumns[k] = new byte[widths[k]][heights[k]];
            sourceRows[k] = new byte[widths[k]][heights[k]];
            // Row-major file order: the whole first row of a layer, then the next row.
            for (int j = 0; j < heights[k]; j++)
            {
                for (int i = 0; i < widths[k]; i++)
                {
                    short rawTile = readShort();
                    if ((rawTile & 0xf3ff) == 62463)  tiles[k][i][j] = -1;
                    else
                    {
                        // bits 12-15 select the image, the low bits the tile position inside it
                        short tileCode = (short)(rawTile | 0xffff0c00);
                        tiles [k][i][j] = (short)imageIds[tileCode + 65536 >> 12 & 15];
                        sourceColumns[k][i][j] = (byte)(tileCode & 256 / tileWidth - 1);
                        sourceRows[k][i][j] = (byte)((tileCode & 1023) * tileWidth >> 8);
                    }
                }
            }
        }

        // These arrays exist only when at least one tile layer flag is set, since readScene calls
        // this method only then.
        bufferGraphics = new Graphics[TileLayerCount];
        layerBuffers = new Image[TileLayerCount];
        lastAnchorTileX = new int[TileLayerCount];
        lastAnchorTileY = new int[TileLayerCount];
        drawOffsetX = new int[TileLayerCount];
        drawOffsetY = new int[TileLayerCount];
    }

    /**
     * One byte per map cell, stored row by row and indexed [column][row], like the tile grids.
     */
    private void readFlagGrid()
    {
        collisionFlags = new byte[mapColumns][mapRows];

        for(int i = 0; i < mapRows; i++)
        {
            for(int j = 0; j < mapColumns; j++)
            {
                collisionFlags[j][i] = readByte();
            }
        }
    }


    /**
     * Each object record: an id short, x and y ints, 36 skipped bytes, a part count int, then for
     * each part a type short, a key short and a value whose size depends on the type.
     */
    private void readObjects()
    {
        objectCount = readInt();

        if(this.objectCount == 0) return;

        ObjectIDs = new short[objectCount];
        ObjectPositionX = new int[objectCount];
        ObjectPositionY = new int[objectCount];
        PartArrayLengths = new int[objectCount];
        PartTypes = new short[objectCount][];
        PartKeys = new short[objectCount][];
        PartByteValues = new byte[objectCount][];
        PartShortValues = new short[objectCount][];
        PartIntValues = new int[objectCount][];
        PartStringValues = new String[objectCount][];


        for (int k = 0; k < objectCount; k++)
        {
            // Field order here must match the record layout exactly, as each read moves the
            // cursor.
            ObjectIDs[k] = readShort();
            ObjectPositionX[k] = readInt(); ObjectPositionY[k] = readInt();
            // Skips 36 bytes of the record that are not kept.
            offset+=36;
            PartArrayLengths[k] = readInt();
            PartTypes[k] = new short[PartArrayLengths[k]];
            PartKeys[k] = new short[PartArrayLengths[k]];
            PartByteValues[k] = new byte[PartArrayLengths[k]];
            PartShortValues[k] = new short[PartArrayLengths[k]];
            PartIntValues[k] = new int[PartArrayLengths[k]];
            PartStringValues[k] = new String[PartArrayLengths[k]];

            for (int j = 0; j < PartArrayLengths[k]; j++)
            {
                PartTypes[k][j] = readShort();
                PartKeys[k][j] = readShort();
                // Types 0, 1 and 2 read a byte, short and int value; any other type reads no value
                // bytes.
                switch(PartTypes[k][j])
                {
                case 0: // byte
                    PartByteValues[k][j] = readByte();
                    break;
                case 1: // short
                    PartShortValues[k][j] = readShort();
                    break;
                case 2: // int
                    PartIntValues[k][j] = readInt();
                    break;
                case 3: // string
                    PartStringValues[k][j] = readString(PartTypes[k][j]-3);
                    break;
                default:
                    break;
                }

            }
        }
    }
    /**
     Get a cell in a tile layer.
     @param layer the layer number from which the tile is to be retrieved
     @param x the position on the x axis, wrapped into the layer
     @param y the position on the y axis, wrapped into the layer

     Returns an array with the tile image id, the column
     and the row of the tile inside that image respectively.
     */
    private int[] getCell(int layer, int x, int y)
    {
        // Coordinates outside the layer wrap around: with a width of 10, x = 23 gives 3 and x = -3
        // gives 7.
        if(x >= widths[layer]) x = x % widths[layer];
        else
            if (x<0) x = widths[layer] + x % widths[layer];


        if(y >= heights[layer]) y = y % heights[layer];
        else
            if (y < 0) y = heights[layer] + y % heights[layer] ;

        // The shared cellValues array is filled and returned, so each call overwrites the previous
        // result.
        cellValues[0] = tiles[layer][x][y];
        cellValues[1] = sourceColumns[layer][x][y];
        cellValues[2] = sourceRows[layer][x][y];
        return this.cellValues;

    }

    /**
     * Drops only the object data; tiles, flags and images stay loaded.
     */
    public void clearObjects ()
    {
        ObjectIDs = null;
        ObjectPositionX = null;
        ObjectPositionY = null;
        PartArrayLengths = null;
        PartTypes = null;
        PartKeys = null;
        PartByteValues = null;
        PartShortValues = null;
        PartIntValues = null;
        PartStringValues = null;
    }
    /**
     * Returns the collision byte of map cell (i, j).
     */
    public byte getFlag(int i, int j)
    {
        // A scene without a collision grid reports 0 for every cell.
        if(collisionFlags==null)  return 0;

        // Cells outside the map report 1.
        if(i>=mapColumns || j>=mapRows || i<0 || j<0 )
            return 1;

        return collisionFlags[i][j];
    }
    /**
     * Returns the name of image i of the current scene.
     */
    public String getBgImageName(int i)
    {
        // An index past the end prints a message and returns a single space.
        if (i >= backgroundImageNames.length) {
            System.out.println( "index overflow when call sceneLibrary.getBGImageName");
            return " ";
        }


        return this.backgroundImageNames[i];
    }

    /**
     Enables or disables an off-screen buffer for a tile layer. With a buffer,
     scrolling by one tile only redraws the uncovered row or column.
     @param layer the layer number
     @param enable true|false
     */
    public void setLayerBuffer(int layer, boolean enable)
    {
        if (enable)
        {
                  // The old buffer is dropped and a collection requested before the new one is
                  // created, so both images need not be held at once.
                  layerBuffers[layer] = null;
                  System.gc();
                  // The buffer holds one full grid of tilesAcross by tilesDown tiles, the visible
                  // area plus one spare column and row.
                  layerBuffers[layer] = Image.createImage( tilesAcross * tileWidth,  tilesDown * tileHeight);
                  // The old buffer's bufferGraphics is dropped too, so the next draw rebuilds the new one.
                  bufferGraphics[layer] = null;
                  // The ring starts in the middle, e.g. slot 6 of 12; drawScene wraps around from
                  // there.
                  drawOffsetX[layer] = (tilesAcross >> 1);
                  drawOffsetY[layer] = (tilesDown >> 1);


        }

        else
        {
            layerBuffers[layer] = null;
            bufferGraphics[layer] = null;
        }

    }
    /**
     * Takes effect on the next clear or redraw done by drawScene.
     */
    public void setClearColor(int color)
    {
        clearColor = color;
    }

    /**
     * Scratch values of drawScene: the pixel position of the cell being drawn and the tile that
     * holds the anchor point.
     */
    private int offsetX, offsetY, anchorTileX, anchorTileY;

    /**
     * Draws one layer with the pixel point (anchorX, anchorY) of the map at the top-left of the
     * view; each layer keeps its own last anchor, so several layers can be drawn each frame.
     */
    public void drawScene (Graphics g, int layer, int anchorX, int anchorY)
    {
        // Everything is drawn inside the view rectangle.
        g.setClip(0, 0, viewWidth, viewHeight);
        // Tile under the anchor: anchorX 37 with 16 pixel tiles gives tile 2, with 5 pixels of it
        // scrolled out of view.
        this.anchorTileX = anchorX / tileWidth;
        this.anchorTileY = anchorY / tileHeight;
        // Without a buffer, the whole visible grid is repainted straight onto g on every call.
        if(layerBuffers[layer] == null)
        {

            g.setColor(this.clearColor);
            g.fillRect(0, 0, tilesAcross*tileWidth, tilesDown*tileHeight);

            // The first column starts left of the view by the scrolled part of its tile: anchorX
            // 37 gives -5.
            offsetX = -(anchorX % tileWidth);
            for(int k = this.anchorTileX; k < this.anchorTileX + tilesAcross; k++)
            {
                // Tiles outside the layer are not drawn and leave the clear color.
                if(k >=0 && k < widths[layer])
                {
                    offsetY = -(anchorY % tileHeight);
                    for(int j = this.anchorTileY; j < this.anchorTileY + tilesDown; j++)
                    {
                        if(j >=0 && j < heights[layer]){
                            // Empty cells are -1 in the tile grid and are skipped.
                            cell = getCell(layer, k, j);
                            if (cell[0]>-1)
                            {
                                // The clip limits drawing to one tile, since the whole source
                                // image is drawn.
                                g.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                // The image is shifted left and up by the tile's column and row
                                // inside it, so only that tile falls in the clip.
                                g.drawImage(ImageCache.images[cell[0]], offsetX - cell[1] * tileWidth, offsetY - cell[2] * tileHeight, Graphics.TOP | Graphics.LEFT);

                            }
                        }
                        offsetY += tileHeight;
                    }
                }
                offsetX += tileWidth;
            }
        }
        else
        {
            // moved by at most one tile: only redraw the uncovered column and row of the wrap-around buffer
            if( (bufferGraphics[layer]) != null && (Math.abs(this.anchorTileX - lastAnchorTileX[layer]) <= 1) && (Math.abs(this.anchorTileY - lastAnchorTileY[layer]) <= 1))
            {
                // An unchanged anchor tile needs no buffer work; only the final blit with the new
                // pixel remainder runs.
                if ((this.anchorTileX != lastAnchorTileX[layer]) || (this.anchorTileY != lastAnchorTileY[layer]))
                {

                    bufferGraphics[layer].setColor(this.clearColor);
                    if (this.anchorTileX != lastAnchorTileX[layer])
                    {
                        // The buffer slot at drawOffsetX holds the leftmost visible column, and
                        // the slot before it holds the rightmost.
                        if (this.anchorTileX < lastAnchorTileX[layer])
                        {
                            // Moving left: the ring start steps back one slot, wrapping from 0 to
                            // tilesAcross - 1, and the new leftmost map column anchorTileX is
                            // drawn there.
                            drawOffsetX[layer] = (drawOffsetX[layer] + tilesAcross - 1) % tilesAcross;
                            redrawIndex = this.anchorTileX ;
                        }
                        else
                        {
                            // Moving right: the new rightmost map column is drawn into the slot of
                            // the leftmost one, which has just scrolled out; the ring start
                            // advances after drawing.
                            redrawIndex = this.anchorTileX + tilesAcross - 1;
                        }
                        // The row offset is not updated until the row pass below, so a diagonal
                        // move draws this column with the vertical offset that pass will produce,
                        // keeping its cells in line with the ring.
                        if (this.anchorTileY < lastAnchorTileY[layer])
                        {
                            columnOffsetY = (drawOffsetY[layer] + tilesDown - 1) % tilesDown;
                        }
                        else if (this.anchorTileY > lastAnchorTileY[layer])
                        {
                            columnOffsetY = (drawOffsetY[layer] + 1) % tilesDown;
                        }
                        else columnOffsetY = drawOffsetY[layer];
                        // The whole column slot is cleared first, so cells outside the layer show
                        // the clear color and not the tiles that scrolled out.
                        bufferGraphics[layer].setClip(drawOffsetX[layer] * tileWidth, 0, tileWidth, tilesDown * tileHeight);
                        bufferGraphics[layer].fillRect(drawOffsetX[layer] * tileWidth, 0, tileWidth, tilesDown * tileHeight);

                        // A column outside the layer is left cleared.
                        if (redrawIndex >= 0 && redrawIndex < widths[layer])
                        {
                                for(int j = 0; j < tilesDown; j++)
                                    {
                                        if (j + this.anchorTileY >= 0 && j + this.anchorTileY < heights[layer])
                                        {
                                            // Row j of the view goes into ring row (j +
                                            // columnOffsetY) mod tilesDown; the two branches below
                                            // compute that wrap.
                                            cell = getCell(layer, redrawIndex % widths[layer], (j + this.anchorTileY) % heights[layer]);
                                            offsetX = (drawOffsetX[layer]) * tileWidth;
                                            // With 10 rows and columnOffsetY 7, rows 0 to 2 go to
                                            // slots 7 to 9 and rows 3 to 9 go to slots 0 to 6.
                                            if (j < tilesDown - columnOffsetY  )
                                            {
                                                offsetY = (j + columnOffsetY) * tileHeight;
                                            }
                                            else offsetY = (j - (tilesDown - columnOffsetY)) * tileHeight;
                                            if (cell[0]>-1)
                                            {
                                                bufferGraphics[layer].setClip(offsetX, offsetY, tileWidth, tileHeight);
                                                bufferGraphics[layer].clipRect(offsetX, offsetY, tileWidth, tileHeight);
                                                bufferGraphics[layer].fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                                bufferGraphics[layer].drawImage(ImageCache.images[cell[0]], offsetX - cell[1] * tileWidth, offsetY - cell[2] * tileHeight, Graphics.TOP | Graphics.LEFT);
                                            }
                                            else
                                            {
                                                bufferGraphics[layer].setClip(offsetX, offsetY, tileWidth, tileHeight);
                                                bufferGraphics[layer].clipRect(offsetX, offsetY, tileWidth, tileHeight);
                                                bufferGraphics[layer].fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                            }
                                        }
                                    }
                                }
                        // When moving right, the ring start advances past the slot just filled,
                        // making it the rightmost column.
                        if(this.anchorTileX >= lastAnchorTileX[layer]) drawOffsetX[layer] = (drawOffsetX[layer] + 1) % tilesAcross;
                    }
                    // The row pass runs after the column pass and uses the drawOffsetX it has
                    // already updated.
                    if ((this.anchorTileY != lastAnchorTileY[layer]))
                    {
                        // Same scheme as columns: moving up steps the ring start back and draws
                        // the new top row there; moving down draws the new bottom row into the old
                        // top slot and then advances.
                        if (this.anchorTileY < lastAnchorTileY[layer])
                        {
                            drawOffsetY[layer] = (drawOffsetY[layer] + tilesDown - 1)  % tilesDown;
                            redrawIndex = this.anchorTileY;
                        }
                        else redrawIndex = this.anchorTileY + tilesDown - 1;
                        // As with columns, the whole row slot is cleared first.
                        bufferGraphics[layer].setClip(0, drawOffsetY[layer] * tileHeight, tilesAcross * tileWidth, tileHeight);
                        bufferGraphics[layer].fillRect(0, drawOffsetY[layer] * tileHeight, tilesAcross * tileWidth, tileHeight);
                        // A row outside the layer is left cleared.
                        if (redrawIndex >= 0 && redrawIndex < heights[layer])
                        {
                            for(int k = 0; k < tilesAcross; k++)
                            {
                                if (k + this.anchorTileX >= 0 && k + this.anchorTileX < widths[layer])
                                {

                                    cell = getCell(layer, (k + this.anchorTileX) % widths[layer], redrawIndex % heights[layer]);
                                    offsetY = ( drawOffsetY[layer]) * tileHeight;
                                    // Column k of the view goes into ring column (k + drawOffsetX)
                                    // mod tilesAcross.
                                    if (k < tilesAcross - drawOffsetX[layer])
                                    {
                                            offsetX = (k + drawOffsetX[layer]) * tileWidth;
                                    }
                                    else offsetX = (k - (tilesAcross - drawOffsetX[layer])) * tileWidth;
                                    if (cell[0]> -1)
                                    {
                                        bufferGraphics[layer].setClip(offsetX, offsetY, tileWidth, tileHeight);
                                        bufferGraphics[layer].clipRect(offsetX, offsetY, tileWidth, tileHeight);
                                        bufferGraphics[layer].fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                        bufferGraphics[layer].drawImage(ImageCache.images[cell[0]], offsetX - cell[1] * tileWidth, offsetY - cell[2] * tileHeight, Graphics.TOP | Graphics.LEFT);
                                    }

                                    else
                                    {
                                        bufferGraphics[layer].setClip(offsetX, offsetY, tileWidth, tileHeight);
                                        bufferGraphics[layer].clipRect(offsetX, offsetY, tileWidth, tileHeight);
                                        bufferGraphics[layer].fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    }

                                }

                            }
                        }
                       // When moving down, the ring start advances past the row just filled.
                       if(this.anchorTileY >= lastAnchorTileY[layer]) drawOffsetY[layer] = (drawOffsetY[layer] + 1) % tilesDown;

                    }
                }

            }


            else
            {
                // rebuild the whole buffer
                bufferGraphics[layer] = layerBuffers[layer].getGraphics();
                // Full rebuild, used on the first buffered draw, after setLayerBuffer, or after a
                // jump of more than one tile; the ring offsets stay as they are and the tiles are
                // laid out around them.
                bufferGraphics[layer].setColor(this.clearColor);
                bufferGraphics[layer].fillRect(0, 0, tilesAcross*tileWidth, tilesDown*tileHeight);

                // View column k and row j go into the ring slot offset by drawOffsetX and
                // drawOffsetY, wrapping at the buffer edge.
                for(int k = 0; k < tilesAcross; k++)
                {
                    if (k + this.anchorTileX >= 0 && k + this.anchorTileX < widths[layer])
                    {
                        for(int j = 0; j < tilesDown; j++)
                        {
                            if (j + this.anchorTileY >= 0 && j + this.anchorTileY < heights[layer])
                            {
                                cell = getCell(layer, (k + this.anchorTileX) % widths[layer], (j + this.anchorTileY) % heights[layer]);
                                if (cell[0] > -1) {
                                    // The wrap is split into two branches instead of a modulo;
                                    // both give (drawOffsetX + k) mod tilesAcross.
                                    if (k < tilesAcross - drawOffsetX[layer])
                                    {
                                        offsetX = (drawOffsetX[layer]+k) * tileWidth;
                                    }
                                    else offsetX = (k - (tilesAcross - drawOffsetX[layer])) * tileWidth;
                                    if (j < tilesDown - drawOffsetY[layer])
                                    {
                                        offsetY = (drawOffsetY[layer]+j) * tileHeight;
                                    }
                                    else offsetY = (j - (tilesDown - drawOffsetY[layer])) * tileHeight;
                                    bufferGraphics[layer].setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    bufferGraphics[layer].clipRect(offsetX, offsetY, tileWidth, tileHeight);
                                    bufferGraphics[layer].fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    bufferGraphics[layer].drawImage(ImageCache.images[cell[0]], offsetX - cell[1] * tileWidth, offsetY - cell[2] * tileHeight, Graphics.TOP | Graphics.LEFT);

                                }
                            }
                        }
                    }
                }
            }
            // the buffer wraps around, so it is drawn in four pieces
            g.drawImage(this.layerBuffers[layer], -(anchorX % tileWidth)-(drawOffsetX[layer]*tileWidth),-(anchorY%tileHeight)-(drawOffsetY[layer]  * tileHeight), Graphics.TOP | Graphics.LEFT);
            // The first blit puts slot drawOffsetX at the view's left edge; this one shifts a copy
            // right by the buffer width to show the wrapped slots before it, and the next two
            // repeat both copies one buffer height lower.
            g.drawImage(this.layerBuffers[layer], -(anchorX % tileWidth)+( tilesAcross-drawOffsetX[layer])*tileWidth, -(anchorY%tileHeight)-(drawOffsetY[layer] * tileHeight), Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.layerBuffers[layer], -(anchorX % tileWidth)-(drawOffsetX[layer]  *tileWidth), -(anchorY%tileHeight)+( tilesDown-drawOffsetY[layer]) * tileHeight, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.layerBuffers[layer],  -(anchorX % tileWidth)+( tilesAcross-drawOffsetX[layer])*tileWidth,  -(anchorY%tileHeight)+( tilesDown-drawOffsetY[layer]) * tileHeight, Graphics.TOP | Graphics.LEFT);

        }
        // Resets the clip that per-tile drawing narrowed.
        g.setClip(0,0,viewWidth, viewHeight);
        // Stored on both paths, so the next buffered call can tell whether the move was at most
        // one tile.
        this.lastAnchorTileX[layer] = this.anchorTileX;
        this.lastAnchorTileY[layer] = this.anchorTileY;

    }
}

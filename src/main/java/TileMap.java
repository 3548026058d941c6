/*
 * Keeps a scrolling map of 16-pixel tiles for the current GameCanvas.stage and draws it through a
 * 208-by-208 off-screen image, used as a ring of 13 by 13 cells. The constructor decodes a
 * background and four tilesets from one resource. loadLevel then picks a tileset, reads the
 * stage's tile and overlay grids from a second resource, and calls resetView to fill the ring.
 * Each one-pixel scroll step repaints one cell of the strip about to come into view, so a whole
 * strip is refreshed over 16 steps. paint copies the ring onto a 176-by-176 view, using a second
 * draw where the ring wraps.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    /**
     * Map size in tiles and in pixels, shared statically; loadLevel sets it to 11 wide by 56 tall
     * for stage 3 and to 56 by 11 otherwise.
     */
    static int mapWidth = 108;
    static int pixelWidth = mapWidth * 16;
    static int mapHeight = 12;
    static int pixelHeight = mapHeight * 16;
    /**
     * After loadLevel this is one of the four tilesets, and drawTile takes every tile and overlay
     * image from it.
     */
    Image currentTiles;
    Image tilesetA;
    Image tilesetB;
    Image tilesetC;
    Image tilesetD;
    Image background;
    /**
     * A map cell is kept in the ring slot equal to its map coordinate mod 13 along the scroll
     * axis.
     */
    Image buffer;
    Graphics bufferGraphics;
    /**
     * Indexed [row][column]; overlay is filled only for stages above 1 and is drawn over tiles.
     */
    byte[][] tiles;
    byte[][] overlay;
    
    /**
     * Only stage 3 scrolls vertically; stepForward and stepBackward return at once then, and
     * scrollDown and scrollUp return at once otherwise.
     */
    public static boolean verticalScroll = false;
    public static int scrollX;
    public static int scrollY;
    /**
     * originCol or originRow is the ring slot of the first visible cell, and subCol or subRow is
     * the pixel offset inside it; while scrolling they equal (scroll >> 4) mod 13 and scroll & 15.
     */
    int originCol;
    int subCol;
    int originRow;
    int subRow;
    
    TileMap() {
        tiles = null;
        overlay = null;
        this.buffer = Image.createImage(208, 208);
        this.bufferGraphics = this.buffer.getGraphics();
        try {
            // The five images lie back to back in this resource, so they are read in this order
            // with these exact byte counts.
            final InputStream in = this.getClass().getResourceAsStream("/bg.gfx");
            final byte[] backgroundData = new byte[493];
            in.read(backgroundData);
            this.background = Image.createImage(backgroundData, 0, 493);
            final byte[] tilesetAData = new byte[1241];
            in.read(tilesetAData);
            this.tilesetA = Image.createImage(tilesetAData, 0, 1241);
            final byte[] tilesetBData = new byte[2781];
            in.read(tilesetBData);
            this.tilesetB = Image.createImage(tilesetBData, 0, 2781);
            final byte[] tilesetCData = new byte[3736];
            in.read(tilesetCData);
            this.tilesetC = Image.createImage(tilesetCData, 0, 3736);
            final byte[] tilesetDData = new byte[4198];
            in.read(tilesetDData);
            this.tilesetD = Image.createImage(tilesetDData, 0, 4198);
            in.close();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    void loadLevel() {
        try {
            // Drops the previous level's arrays so that memory can be reclaimed before the new
            // ones are allocated.
            this.overlay = null;
            this.tiles = null;
            this.currentTiles = null;
            System.gc();
            final InputStream in = this.getClass().getResourceAsStream("/map");
            // Offset-table entry: stages 1 and 2 use entries 0 and 1, stage 3 uses 3 and stage 4
            // uses 5.
            int entry = GameCanvas.stage - 1;
            switch (GameCanvas.stage) {
                case 1: {
                    this.currentTiles = this.tilesetA;
                    break;
                }
                case 2: {
                    this.currentTiles = this.tilesetB;
                    break;
                }
                case 3: {
                    this.currentTiles = this.tilesetC;
                    break;
                }
                case 4: {
                    this.currentTiles = this.tilesetD;
                    break;
                }
            }
            if (GameCanvas.stage == 3) {
                entry = 3;
                TileMap.verticalScroll = true;
            }
            else {
                if (GameCanvas.stage == 4) {
                    entry = 5;
                }
                TileMap.verticalScroll = false;
            }
            // jump to this stage's entry in the offset table, then skip by the little-endian offset stored there
            in.skip(entry << 1);
            // The offset is counted from just after its own two bytes.
            in.skip(in.read() + (in.read() << 8));
            if (GameCanvas.stage == 3) {
                TileMap.mapHeight = 56;
                TileMap.mapWidth = 11;
            }
            else {
                TileMap.mapWidth = 56;
                TileMap.mapHeight = 11;
            }
            TileMap.pixelWidth = TileMap.mapWidth << 4;
            TileMap.pixelHeight = TileMap.mapHeight << 4;
            // Rows are stored one after another, and from stage 2 on the overlay grid follows in
            // the same layout.
            this.tiles = new byte[TileMap.mapHeight][TileMap.mapWidth];
            for (int i = 0; i < TileMap.mapHeight; ++i) {
                in.read(this.tiles[i]);
            }
            if (GameCanvas.stage > 1) {
                this.overlay = new byte[TileMap.mapHeight][TileMap.mapWidth];
                for (int j = 0; j < TileMap.mapHeight; ++j) {
                    in.read(this.overlay[j]);
                }
            }
            in.close();
            this.resetView();
        }
        catch (Exception ex) {}
    }
    
    public void resetView() {
        int tileRow;
        // Stage 3 starts at the bottom: 720 is the last position (56*16-176), and 720 >> 4 = 45
        // gives originRow 45 mod 13 = 6. Map rows 43 to 55 go into ring row (row mod 13); for
        // example, row 43 goes into ring row 4.
        if (GameCanvas.stage == 3) {
            this.originCol = 0;
            this.originRow = 6;
            this.subRow = (this.subCol = 0);
            TileMap.scrollY = 720;
            TileMap.scrollX = 0;
            tileRow = TileMap.scrollY >> 4;
            for (int i = 0; i < 13; ++i) {
                for (int j = 0; j < TileMap.mapWidth; ++j) {
                    this.drawTile(j, (i + this.originRow - 2) % 13, this.tiles[i + tileRow - 2][j], i + tileRow - 2);
                }
            }
        }
        else {
            // Horizontal stages start at the left edge, and map columns 0 to 12 go straight into
            // ring columns 0 to 12.
            this.originCol = (this.originRow = 0);
            this.subRow = (this.subCol = 0);
            TileMap.scrollX = (TileMap.scrollY = 0);
            for (int k = 0; k < TileMap.mapHeight; ++k) {
                for (int l = 0; l < 13; ++l) {
                    this.drawTile(l, k, this.tiles[k][l], l);
                }
            }
        }
    }
    
    /**
     * Reads a signed big-endian 16-bit value, high byte first.
     */
    static short readShort(final InputStream in) throws Exception {
        return (short)(in.read() << 8 | in.read());
    }
    
    // draws one 16x16 cell of the wrap-around buffer; tile indices address a 10-column tileset
    void drawTile(final int cellX, final int cellY, final int tile, final int mapIndex) {
        // A tile index gives the source offset 16 times (tile mod 10) across and 16 times (tile /
        // 10) down. For example, 23 maps to (48, 32).
        int srcX = tile % 10 << 4;
        int srcY = tile / 10 << 4;
        final int x = cellX << 4;
        final int y = cellY << 4;
        // The clip lets the whole tileset be drawn shifted so that only the chosen 16-by-16 tile
        // shows.
        this.bufferGraphics.setClip(x, y, 16, 16);
        // Stage 1 has no overlay, so the background goes under the tile; later stages draw the
        // base tile and then switch srcX and srcY to the overlay tile, which the final draw lays
        // on top.
        if (GameCanvas.stage < 2) {
            this.bufferGraphics.drawImage(this.background, x, 0, 0);
        }
        else {
            this.bufferGraphics.drawImage(this.currentTiles, x - srcX, y - srcY, 0);
            int overlayTile;
            // mapIndex is the map coordinate along the scroll axis, a row for stage 3 and a column
            // otherwise; the other coordinate equals the buffer cell.
            if (GameCanvas.stage == 3) {
                overlayTile = (this.overlay[mapIndex][cellX] & 0xFF);
            }
            else {
                overlayTile = (this.overlay[cellY][mapIndex] & 0xFF);
            }
            srcX = overlayTile % 10 << 4;
            srcY = overlayTile / 10 << 4;
        }
        this.bufferGraphics.drawImage(this.currentTiles, x - srcX, y - srcY, 0);
    }
    
    void stepForward() {
        if (TileMap.verticalScroll) {
            return;
        }
        // Stops when the view's right edge reaches the map's edge. Each step draws one cell of map
        // column (scrollX >> 4) + 12 into slot originCol - 1, 12 slots ahead of the origin. subCol
        // serves as the row, so steps 0 to 10 draw rows 0 to 10 and steps 11 to 15 draw nothing.
        if (scrollX < TileMap.pixelWidth - 176) {
            if (this.subCol < TileMap.mapHeight) {
                int cell = this.originCol - 1;
                if (cell < 0) {
                    cell = 12;
                }
                final int column = (scrollX >> 4) + 12;
                if (column < TileMap.mapWidth) {
                    this.drawTile(cell, this.subCol, this.tiles[this.subCol][column], column);
                }
            }
            ++scrollX;
            // After 16 pixels the origin moves one slot on, wrapping from 12 to 0.
            if (++this.subCol == 16) {
                ++this.originCol;
                if (this.originCol == 13) {
                    this.originCol = 0;
                }
                this.subCol = 0;
            }
        }
    }
    
    void stepBackward() {
        if (TileMap.verticalScroll) {
            return;
        }
        // Moves back first, then refills slot originCol - 1 with map column (scrollX >> 4) - 1,
        // the column just left of the view, one row per step.
        if (scrollX > 0) {
            --scrollX;
            if (--this.subCol == -1) {
                if (this.originCol-- == 0) {
                    this.originCol = 12;
                }
                this.subCol = 15;
            }
            if (this.subCol < TileMap.mapHeight) {
                int cell = this.originCol - 1;
                if (cell < 0) {
                    cell = 12;
                }
                final int column = (scrollX >> 4) - 1;
                if (column >= 0) {
                    this.drawTile(cell, this.subCol, this.tiles[this.subCol][column], column);
                }
            }
        }
    }
    
    void scrollDown() {
        if (!TileMap.verticalScroll) {
            return;
        }
        // Mirrors stepForward along rows: map row (scrollY >> 4) + 12 goes into ring row originRow
        // - 1, with subRow serving as the column.
        if (scrollY < TileMap.pixelHeight - 176) {
            if (this.subRow < TileMap.mapWidth) {
                int cell = this.originRow - 1;
                if (cell < 0) {
                    cell = 12;
                }
                final int row = (scrollY >> 4) + 12;
                if (row < TileMap.mapHeight) {
                    this.drawTile(this.subRow, cell, this.tiles[row][this.subRow], row);
                }
            }
            ++scrollY;
            if (++this.subRow == 16) {
                ++this.originRow;
                if (this.originRow == 13) {
                    this.originRow = 0;
                }
                this.subRow = 0;
            }
        }
    }
    
    void scrollUp() {
        if (!TileMap.verticalScroll) {
            return;
        }
        // Mirrors stepBackward along rows, refilling the row just above the view.
        if (scrollY > 0) {
            --scrollY;
            if (--this.subRow == -1) {
                if (this.originRow-- == 0) {
                    this.originRow = 12;
                }
                this.subRow = 15;
            }
            if (this.subRow < TileMap.mapWidth) {
                int cell = this.originRow - 1;
                if (cell < 0) {
                    cell = 12;
                }
                final int row = (scrollY >> 4) - 1;
                if (row >= 0) {
                    this.drawTile(this.subRow, cell, this.tiles[row][this.subRow], row);
                }
            }
        }
    }
    
    void paint(final Graphics graphics) {
        if (TileMap.verticalScroll) {
            // Offset is the ring pixel at the view's top edge. Above 32, fewer than 176 ring
            // pixels remain past it, so the ring is drawn again after them; for example, offset
            // 100 shows ring rows 100 to 207 at 0 to 107 and rows 0 to 67 at 108 to 175.
            final int offset = this.subRow + (this.originRow << 4);
            graphics.setClip(0, 0, 176, 176);
            graphics.drawImage(this.buffer, -TileMap.scrollX, -offset, Graphics.TOP | Graphics.LEFT);
            if (offset > 32) {
                graphics.drawImage(this.buffer, -TileMap.scrollX, 208 - offset, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            // The same wrap as the vertical case, along columns; resetView leaves scrollY at 0
            // here, and scrollX at 0 in vertical mode.
            final int offset = this.subCol + (this.originCol << 4);
            graphics.setClip(0, 0, 176, 176);
            graphics.drawImage(this.buffer, -offset, -TileMap.scrollY, Graphics.TOP | Graphics.LEFT);
            if (offset > 32) {
                graphics.drawImage(this.buffer, 208 - offset, -TileMap.scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

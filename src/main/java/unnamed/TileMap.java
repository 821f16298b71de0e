/*
 * Draws a scrolling two-layer tile map through an off-screen buffer that wraps around in both
 * directions. loadMap reads the map file and the sheets named by baseSheetName and topSheetName,
 * creates the buffer once and sets the scroll limits. paint then draws into the buffer only the
 * tile columns and rows that became visible since its last call, or every visible tile after
 * needsRedraw is set. It copies the wrapped buffer to the 360x480 screen in up to four pieces. All
 * state is static, so loadMap has to run before paint, getTile or the scroll setters give useful
 * results.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class TileMap
{
    /**
     * Inclusive tile range drawn into the buffer by the last paint; paint compares it with the new
     * range to find the tiles still to draw.
     */
    private static int lastLeftTile;
    private static int lastTopTile;
    private static int lastRightTile;
    private static int lastBottomTile;
    /**
     * Buffer size in pixels, set once in loadMap to a multiple of the tile size past the screen
     * size, so wrapped positions stay tile-aligned.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Two bytes per map cell, row by row: the base-layer byte, then the top-layer byte.
     */
    private static byte[] mapCells;
    /**
     * One byte per map cell, row by row, read back by getTile.
     */
    private static byte[] tileData;
    private static byte baseSheetColumns;
    private static byte topSheetColumns;
    public static String topSheetName;
    private static GameImage baseSheet;
    private static GameImage topSheet;
    private static GameImage bufferImage;
    public static GameGraphics bufferGraphics;
    /**
     * Set by loadMap to make the next paint redraw every visible tile instead of only the newly
     * visible ones.
     */
    public static boolean needsRedraw;
    private static int scrollX;
    private static int mapWidth;
    private static byte tileWidth;
    private static byte tileHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static byte tileShift;
    public static String baseSheetName;
    public static int mapId;
    public static GameImage overlayImage;
    private static int scrollY;
    private static int mapHeight;
    private static int minScrollX;
    private static int maxScrollX;
    private static int minScrollY;
    private static int maxScrollY;
    /**
     * 1 when the map's pixel width (fitsY: height) is no larger than the screen; the map is then
     * centred and paint fills the borders.
     */
    private static int fitsX;
    private static int fitsY;

    /**
     * Both names start empty, so loadMap can call equals on topSheetName, and if neither is
     * changed both layers share one sheet.
     */
    static
    {
        TileMap.topSheetName = "";
        TileMap.baseSheetName = "";
        TileMap.mapId = 0;
        TileMap.overlayImage = null;
    }

    public static int getMapPixelWidth()
    {
        return TileMap.mapWidth * TileMap.tileWidth;
    }

    public static int getMapPixelHeight()
    {
        return TileMap.mapHeight * TileMap.tileHeight;
    }

    public static int getScrollX()
    {
        return TileMap.scrollX;
    }

    public static int getScrollY()
    {
        return TileMap.scrollY;
    }

    /**
     * Returns (byte)0xFE for cells outside the map and whenever the lookup throws, e.g. before
     * tileData is loaded; tileData is indexed as mapWidth * y + x.
     */
    public static byte getTile(int nTileX, int nTileY)
    {
        byte cTile = (byte)0xFE;
        try
        {
            if(nTileX < 0 || nTileX > TileMap.mapWidth - 1 || nTileY < 0 || nTileY > TileMap.mapHeight - 1)
            {
                cTile = (byte)0xFE;
            }
            else
            {
                cTile = TileMap.tileData[TileMap.mapWidth * nTileY + nTileX];
            }
        }
        catch(Exception e)
        {
        }
        return cTile;
    }

    /**
     * Always clamped to the limits set by loadMap, unlike setScrollX, which clamps only on
     * request.
     */
    public static void setScrollY(int nValue)
    {
        TileMap.scrollY = nValue;
        TileMap.scrollY = clampY(TileMap.scrollY);
    }

    /**
     * Draws an inclusive tile rectangle into the wrapping buffer, each tile at its map pixel
     * position modulo the buffer size.
     */
    private static void drawRegion(int nStartTileX, int nStartTileY, int nEndTileX, int nEndTileY)
    {
        if(nEndTileX < 0)
        {
            nEndTileX = 0;
        }
        // A negative start is clipped to 0 while the end moves right by the same amount, e.g.
        // columns -2..10 (13 tiles) become 0..12; an end below 0 is first raised to 0, so -3..-1
        // becomes 0..3.
        if(nStartTileX < 0)
        {
            nEndTileX -= nStartTileX;
        }
        if(nEndTileY < 0)
        {
            nEndTileY = 0;
        }
        if(nStartTileY < 0)
        {
            nEndTileY -= nStartTileY;
        }
        if(nStartTileX < 0)
        {
            nStartTileX = 0;
        }
        if(nStartTileY < 0)
        {
            nStartTileY = 0;
        }
        // two bytes per cell: base layer tile and top layer tile, flip flags in the two high bits
        int nCellPos = 2 * (TileMap.mapWidth * nStartTileY + nStartTileX);
        // Added after each row so the next row starts at the same column: a row of end - start + 1
        // cells advances twice that many bytes, and with the stride the total is 2 * mapWidth.
        // E.g. width 30 and columns 2..24 give 46 + 14 = 60.
        int nCellStride = 2 * (TileMap.mapWidth - 1 - nEndTileX + nStartTileX);
        // The destination wraps within the buffer, e.g. tile column 30 lands at x = 480 % 384 =
        // 96.
        int nDestY = (nStartTileY << TileMap.tileShift) % TileMap.bufferHeight;
        int nDestX = (nStartTileX << TileMap.tileShift) % TileMap.bufferWidth;
        for(int nTileY = nStartTileY; nTileY <= nEndTileY; ++nTileY)
        {
            int nScreenX = nDestX;
            for(int nTileX = nStartTileX; nTileX <= nEndTileX; ++nTileX)
            {
                if(nCellPos < TileMap.mapCells.length)
                {
                    int nBaseCell = TileMap.mapCells[nCellPos++] & 255;
                    if(nCellPos < TileMap.mapCells.length)
                    {
                        int nTopCell = TileMap.mapCells[nCellPos++] & 255;
                        // Only the raw byte 63 marks an empty base tile; the test runs before the
                        // flip bits are masked off.
                        if(nBaseCell != 63)
                        {
                            boolean bFlipH = (nBaseCell & 128) != 0;
                            boolean bFlipV = (nBaseCell & 64) != 0;
                            int nTransform = UiRenderer.flagsFor(bFlipH, bFlipV);
                            nBaseCell &= 63;
                            // The low six bits index the sheet row by row; e.g. byte 0x8B with 8
                            // sheet columns is flipped horizontally, is tile 11, and has its
                            // source at (48, 16).
                            int nBaseSrcX = (nBaseCell % TileMap.baseSheetColumns) << TileMap.tileShift;
                            int nBaseSrcY = (nBaseCell / TileMap.baseSheetColumns) << TileMap.tileShift;
                            UiRenderer.drawImageAt(TileMap.bufferGraphics, TileMap.baseSheet, nBaseSrcX, nBaseSrcY, TileMap.tileWidth, TileMap.tileHeight, nTransform, nScreenX, nDestY);
                        }
                        else
                        {
                            // empty base tile: clear the cell with the background color
                            TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                            TileMap.bufferGraphics.fillRect(nScreenX, nDestY, TileMap.tileWidth, TileMap.tileHeight);
                        }
                        // The top layer uses the same byte layout over topSheet and is drawn over
                        // the base tile; 63 leaves the base showing.
                        if(nTopCell != 63)
                        {
                            boolean bFlipH = (nTopCell & 128) != 0;
                            boolean bFlipV = (nTopCell & 64) != 0;
                            int nTransform = UiRenderer.flagsFor(bFlipH, bFlipV);
                            nTopCell &= 63;
                            int nTopSrcX = (nTopCell % TileMap.topSheetColumns) << TileMap.tileShift;
                            int nTopSrcY = (nTopCell / TileMap.topSheetColumns) << TileMap.tileShift;
                            UiRenderer.drawImageAt(TileMap.bufferGraphics, TileMap.topSheet, nTopSrcX, nTopSrcY, TileMap.tileWidth, TileMap.tileHeight, nTransform, nScreenX, nDestY);
                        }
                        nScreenX += TileMap.tileWidth;
                        // One subtraction is enough because the buffer width is a multiple of the
                        // tile width.
                        if(nScreenX >= TileMap.bufferWidth)
                        {
                            nScreenX -= TileMap.bufferWidth;
                        }
                    }
                }
            }
            nCellPos += nCellStride;
            nDestY += TileMap.tileHeight;
            if(nDestY >= TileMap.bufferHeight)
            {
                nDestY -= TileMap.bufferHeight;
            }
        }
    }

    /**
     * Clamps only when bClamp is true, so callers can place the view outside the map limits.
     */
    public static void setScrollX(int nValue, boolean bClamp)
    {
        TileMap.scrollX = nValue;
        if(bClamp)
        {
            TileMap.scrollX = clampX(TileMap.scrollX);
        }
    }

    /**
     * nX and nY are the view's top-left pixel in map coordinates, and the shifts turn them into
     * inclusive tile ranges. + binds tighter than >>, so nX 16 with width 360 gives columns 1..23.
     */
    public static void paint(GameGraphics g2d, int nX, int nY)
    {
        int startTileX = nX >> TileMap.tileShift;
        int startTileY = nY >> TileMap.tileShift;
        int endTileX = nX + TileMap.screenWidth >> TileMap.tileShift;
        int endTileY = nY + TileMap.screenHeight >> TileMap.tileShift;
        int startY;
        int endY;
        // A full redraw also resets the remembered range.
        if(TileMap.needsRedraw)
        {
            TileMap.needsRedraw = false;
            drawRegion(startTileX, startTileY, endTileX, endTileY);
            TileMap.lastLeftTile = startTileX;
            TileMap.lastTopTile = startTileY;
            TileMap.lastRightTile = endTileX;
            TileMap.lastBottomTile = endTileY;
        }
        else
        {
            if(TileMap.lastLeftTile != startTileX || TileMap.lastRightTile != endTileX)
            {
                // Moving right draws the columns past the old right edge. Moving left draws those
                // before the old left edge, up to the new right edge.
                if(TileMap.lastLeftTile < startTileX || TileMap.lastRightTile < endTileX)
                {
                    // startY and endY hold column indices in this pass; e.g. moving from columns
                    // 0..22 to 1..23 draws only column 23.
                    startY = TileMap.lastRightTile + 1;
                    endY = endTileX;
                }
                else
                {
                    startY = startTileX;
                    endY = Math.min(TileMap.lastLeftTile - 1, endTileX);
                }
                drawRegion(startY, startTileY, endY, endTileY);
                TileMap.lastLeftTile = startTileX;
                TileMap.lastRightTile = endTileX;
            }
            // Rows are handled the same way, after the column pass has already updated
            // lastLeftTile and lastRightTile, and always over the full new column range.
            if(TileMap.lastTopTile != startTileY || TileMap.lastBottomTile != endTileY)
            {
                if(TileMap.lastTopTile < startTileY || TileMap.lastBottomTile < endTileY)
                {
                    startY = TileMap.lastBottomTile + 1;
                    endY = endTileY;
                }
                else
                {
                    startY = startTileY;
                    endY = Math.min(TileMap.lastTopTile - 1, endTileY);
                }
                drawRegion(startTileX, startY, endTileX, endY);
                TileMap.lastTopTile = startTileY;
                TileMap.lastBottomTile = endTileY;
            }
        }
        // Buffer positions of the view's corners. When an end is not past its start, the view
        // wraps across the buffer edge on that axis and the copy is split, with the pieces meeting
        // at 360 - endX and 480 - endY on screen.
        int startX = nX % TileMap.bufferWidth;
        startY = nY % TileMap.bufferHeight;
        int endX = (nX + TileMap.screenWidth) % TileMap.bufferWidth;
        endY = (nY + TileMap.screenHeight) % TileMap.bufferHeight;
        if(endX > startX)
        {
            if(endY > startY)
            {
                UiRenderer.drawImageAt(g2d, TileMap.bufferImage, startX, startY, 360, 480, 0, 0, 0);
            }
            else
            {
                // E.g. nY 400 gives startY 400 and endY 880 % 496 = 384: the 96 rows from buffer y
                // 400 go to screen rows 0..95, then 384 rows from the buffer top go below them.
                UiRenderer.drawImageAt(g2d, TileMap.bufferImage, startX, startY, 360, 480 - endY, 0, 0, 0);
                UiRenderer.drawImageAt(g2d, TileMap.bufferImage, startX, 0, 360, endY, 0, 0, 480 - endY);
            }
        }
        else if(endY > startY)
        {
            UiRenderer.drawImageAt(g2d, TileMap.bufferImage, startX, startY, 360 - endX, 480, 0, 0, 0);
            UiRenderer.drawImageAt(g2d, TileMap.bufferImage, 0, startY, endX, 480, 0, 360 - endX, 0);
        }
        else
        {
            UiRenderer.drawImageAt(g2d, TileMap.bufferImage, startX, startY, 360 - endX, 480 - endY, 0, 0, 0);
            UiRenderer.drawImageAt(g2d, TileMap.bufferImage, startX, 0, 360 - endX, endY, 0, 0, 480 - endY);
            UiRenderer.drawImageAt(g2d, TileMap.bufferImage, 0, startY, endX, 480 - endY, 0, 360 - endX, 0);
            UiRenderer.drawImageAt(g2d, TileMap.bufferImage, 0, 0, endX, endY, 0, 360 - endX, 480 - endY);
        }
        // scrollX is the negative centring offset here, so -scrollX is the border width; a
        // 20-column map is 320 pixels, scrollX is -20, and the bars cover x 0..19 and 340..359.
        if(TileMap.fitsX == 1)
        {
            UiRenderer.fillRect(g2d, 0, 0, -TileMap.scrollX, 480, 0);
            UiRenderer.fillRect(g2d, TileMap.scrollX + 360, 0, -TileMap.scrollX, 480, 0);
        }
        if(TileMap.fitsY == 1)
        {
            // The same for the top and bottom borders, using scrollY.
            UiRenderer.fillRect(g2d, 0, 0, 360, -TileMap.scrollY, 0);
            UiRenderer.fillRect(g2d, 0, TileMap.scrollY + 480, 360, -TileMap.scrollY, 0);
        }
        // The overlay is drawn last, over tiles and borders, at the screen origin.
        if(TileMap.overlayImage != null)
        {
            UiRenderer.drawImage(g2d, TileMap.overlayImage, 0, 0, 0, 0);
        }
    }

    /**
     * Both branches set the same value, so any offset from the screen centre (180, 240) recentres
     * the actor, within the clamped limits.
     */
    public static void follow(Actor a)
    {
        if(a.x - TileMap.scrollX < 180)
        {
            setScrollX(a.x - 180, true);
        }
        else if(a.x - TileMap.scrollX > 180)
        {
            setScrollX(a.x - 180, true);
        }
        if(a.y - TileMap.scrollY < 240)
        {
            setScrollY(a.y - 240);
        }
        else if(a.y - TileMap.scrollY > 240)
        {
            setScrollY(a.y - 240);
        }
    }

    /**
     * Horizontally the view scrolls only when the actor leaves the band 40..320 pixels from the
     * view's left edge.
     */
    public static void followWithMargin(Actor a, int nMargin)
    {
        if(a.x - TileMap.scrollX < 40)
        {
            setScrollX(a.x - 40, true);
        }
        else if(a.x - TileMap.scrollX > 320)
        {
            setScrollX(a.x - 320, true);
        }
        // Vertically the view moves up 3 pixels per call while scrollY is positive, then is
        // clamped: 7 becomes 4, 1, then -2, which is clamped to 0. A centred short map has scrollY
        // at or below 0 and is left alone.
        if(TileMap.scrollY > 0)
        {
            TileMap.scrollY += -3;
            TileMap.scrollY = MathUtils.clamp(TileMap.scrollY, TileMap.minScrollY, TileMap.maxScrollY);
        }
    }

    /**
     * Clamps both axes; on a centred axis min equals max, so that offset is restored whatever is
     * passed.
     */
    public static void setScroll(int nX, int nY)
    {
        TileMap.scrollX = nX;
        TileMap.scrollY = nY;
        TileMap.scrollX = MathUtils.clamp(TileMap.scrollX, TileMap.minScrollX, TileMap.maxScrollX);
        TileMap.scrollY = MathUtils.clamp(TileMap.scrollY, TileMap.minScrollY, TileMap.maxScrollY);
    }

    public static int clampX(int nValue)
    {
        return MathUtils.clamp(nValue, TileMap.minScrollX, TileMap.maxScrollX);
    }

    /**
     * Needs baseSheetName, topSheetName and mapId set first. The map file holds width and height
     * as one byte each, then 2 * width * height cell bytes, then width * height tile bytes.
     */
    public static void loadMap()
    {
        try
        {
            if(GameScreen.stage == 1)
            {
                // Only stage 1 sets an overlay image; on other stages overlayImage keeps whatever
                // it held, which is null after releaseMap.
                TileMap.overlayImage = ResourceLoader.loadPackedImage("/m/xuanya");
            }
            // Base tiles come from baseSheetName's sheet and top tiles from topSheetName's. Equal
            // names share one image.
            if(!TileMap.topSheetName.equals(TileMap.baseSheetName))
            {
                TileMap.baseSheet = ResourceLoader.loadPackedImage("/m/" + TileMap.baseSheetName);
                TileMap.topSheet = ResourceLoader.loadPackedImage("/m/" + TileMap.topSheetName);
            }
            else
            {
                TileMap.baseSheet = ResourceLoader.loadPackedImage("/m/" + TileMap.baseSheetName);
                TileMap.topSheet = TileMap.baseSheet;
            }
            InputStream stream = MIDPHelper.h("/m/" + TileMap.mapId + ".hy");
            DataInputStream dataStream = new DataInputStream(stream);
            TileMap.mapWidth = (int)dataStream.readByte();
            TileMap.mapHeight = (int)dataStream.readByte();
            // The tile size is fixed at 16 pixels; tileShift 4 is its base-2 log and replaces
            // multiplying and dividing by 16.
            TileMap.tileWidth = 16;
            TileMap.tileHeight = 16;
            TileMap.tileShift = 4;
            // Sheet column counts let drawRegion turn a tile index into a position on its sheet.
            TileMap.baseSheetColumns = (byte)(TileMap.baseSheet.getWidth() >> TileMap.tileShift);
            TileMap.topSheetColumns = (byte)(TileMap.topSheet.getWidth() >> TileMap.tileShift);
            TileMap.mapCells = new byte[2 * TileMap.mapWidth * TileMap.mapHeight];
            TileMap.tileData = new byte[TileMap.mapWidth * TileMap.mapHeight];
            dataStream.readFully(TileMap.mapCells);
            dataStream.readFully(TileMap.tileData);
            dataStream.close();
        }
        catch(Exception e)
        {
        }
        // Exceptions while loading are dropped, so on failure the fields keep their previous
        // values and the code below still runs. The buffer is created once and reused across maps;
        // later loads only force a full redraw.
        if(TileMap.bufferImage != null)
        {
            TileMap.needsRedraw = true;
        }
        else
        {
            // + and - bind tighter than &, so this is (360 + 32 - 1) & -16 = 384, and the height
            // is (480 + 31) & -16 = 496.
            TileMap.bufferWidth = 360 + (TileMap.tileWidth
                    << 1) - 1 & -TileMap.tileWidth;
            TileMap.bufferHeight = 480 + (TileMap.tileHeight
                    << 1) - 1 & -TileMap.tileHeight;
            TileMap.bufferImage = GameImage.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.bufferGraphics = TileMap.bufferImage.getGraphics();
            // drawRegion fills empty base tiles with the graphics' current colour, which is set
            // here when the buffer is made.
            TileMap.bufferGraphics.setColor(0x08100D);
            TileMap.bufferGraphics.fillRect(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.needsRedraw = true;
        }
        TileMap.minScrollX = 0;
        TileMap.minScrollY = 0;
        // Upper limit is the map pixel size minus the screen size minus one, e.g. 40 columns give
        // scrollX 0..279.
        TileMap.maxScrollX = (TileMap.mapWidth << TileMap.tileShift) - 360 - 1;
        TileMap.maxScrollY = (TileMap.mapHeight << TileMap.tileShift) - 480 - 1;
        // A map no wider than the screen is centred: 20 columns are 320 pixels, so scrollX and
        // both limits become -(40 >> 1) = -20, and paint covers only the map's own width.
        if(TileMap.mapWidth << TileMap.tileShift <= 360)
        {
            TileMap.screenWidth = TileMap.mapWidth << 4;
            int nDeltaX = -(360 - TileMap.screenWidth >> 1);
            TileMap.maxScrollX = nDeltaX;
            TileMap.minScrollX = TileMap.maxScrollX;
            TileMap.scrollX = TileMap.minScrollX;
            TileMap.fitsX = 1;
        }
        else
        {
            TileMap.screenWidth = 360;
            TileMap.fitsX = 0;
        }
        // The same centring vertically; e.g. 25 rows are 400 pixels and scrollY becomes -40.
        if(TileMap.mapHeight << TileMap.tileShift <= 480)
        {
            TileMap.screenHeight = TileMap.mapHeight << 4;
            int nDeltaY = -(480 - TileMap.screenHeight >> 1);
            TileMap.maxScrollY = nDeltaY;
            TileMap.minScrollY = TileMap.maxScrollY;
            TileMap.scrollY = TileMap.minScrollY;
            TileMap.fitsY = 1;
        }
        else
        {
            TileMap.screenHeight = 480;
            TileMap.fitsY = 0;
        }
    }

    public static int clampY(int nValue)
    {
        return MathUtils.clamp(nValue, TileMap.minScrollY, TileMap.maxScrollY);
    }

    /**
     * Drops the map data and sheets but keeps the buffer, so the next loadMap reuses it.
     */
    public static void releaseMap()
    {
        TileMap.baseSheet = null;
        TileMap.topSheet = null;
        TileMap.mapCells = null;
        TileMap.tileData = null;
        TileMap.overlayImage = null;
    }

    /**
     * The next loadMap creates a new buffer; paint draws into and copies from this buffer, so it
     * needs that reload first.
     */
    public static void releaseBuffer()
    {
        TileMap.bufferGraphics = null;
        TileMap.bufferImage = null;
        TileMap.needsRedraw = false;
    }

    /**
     * Zeroes the position and limits, so every clamp gives 0 until loadMap sets new limits.
     */
    public static void resetScroll()
    {
        TileMap.minScrollX = 0;
        TileMap.scrollX = 0;
        TileMap.maxScrollX = 0;
        TileMap.minScrollY = 0;
        TileMap.scrollY = 0;
        TileMap.maxScrollY = 0;
    }
}

/*
 * Static drawing helpers and small UI state machines for a 360x480 screen. Frame code calls
 * paintScene for the world layer, then panels, bars, numbers and text helpers, and polls
 * updateMessage, updateDualMessage and tickCountdown each frame so that their shared static timers
 * advance. Many helpers narrow the clip (drawNumber, drawImageAt, drawClippedImage) and do not
 * restore it, so most others call setFullClip first. Popups share messageText, messageColor and
 * messageTimer, set by showMessage or showDualMessage. Flag values 0x2000 and 0x4000 select
 * mirrored drawing through DirectUtils, and flagsFor builds them.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

public final class UiRenderer {
    /**
     * When true, paintScene draws only a black screen, the highlighted actors, the balloon and
     * effects.
     */
    public static boolean overlayActive = false;
    /**
     * Counts tickCountdown calls; every 20 calls lower the shown countdown value by one.
     */
    public static int frameCount = 0;
    /**
     * Start value of the countdown; -1 while none is running.
     */
    public static int countdown = -1;
    public static boolean countdownActive = false;
    /**
     * Which entries of ResourceLoader.spriteArray paintSelection draws (1 means drawn); only the
     * first slot starts visible.
     */
    public static int[] slotVisible = {1, 0, 0, 0, 0};
    /**
     * Maps ScriptPlayer.selectedMember to a row of slotOffsets for the selection cursor.
     */
    public static int[] selectionMap;
    /**
     * Cursor positions as {dx, dy} relative to the point (130, 180) that paintSelection adds.
     */
    public static int[][] slotOffsets;
    /**
     * One ARGB row reused by fillAlphaRect; it holds 360 pixels, so the fill width must not exceed
     * that.
     */
    private static int[] rowBuffer;
    /**
     * One-pixel buffers for the triangle painters; only the first 10 rows are used.
     */
    private static int[][] pixelColumn = new int[360][1];
    /**
     * Per digit size row n4 in drawNumber: [0] width of one digit cell in the strip image, [1]
     * cell height, [2] step between drawn digits.
     */
    public static final byte[][] digitMetrics;
    public static boolean messageActive;
    private static String messageText;
    private static int messageColor;
    private static int messageTimer;
    private static int messageStyle;
    public static boolean dualMessageActive;
    public static String subtitle;
    
    static {
        // Six {dx, dy} cursor offsets, indexed through selectionMap.
        UiRenderer.slotOffsets = new int[][] { { -40, 120 }, { 40, 95 }, { 85, 60 }, { 20, 30 }, { 30, -50 }, { 90, 10 } };
        rowBuffer = new int[360];
        digitMetrics = new byte[][] { { 16, 22, 16 }, { 13, 18, 11 }, { 7, 9, 6 } };
        UiRenderer.messageActive = false;
        UiRenderer.messageText = "";
        UiRenderer.messageColor = 0;
        UiRenderer.messageTimer = 0;
        UiRenderer.messageStyle = 0;
        UiRenderer.dualMessageActive = false;
    }
    
    /**
     * Builds drawing flags: the first argument adds 0x2000 (8192), the second adds 0x4000 (16384),
     * both give 24576. These are the bits drawImageAt and drawClippedImage read as horizontal and
     * vertical mirroring.
     */
    public static int flagsFor(final boolean b, final boolean b2) {
        return b ? (b2 ? 24576 : 8192) : (b2 ? 16384 : 0);
    }
    
    /**
     * Picks one of three paint orders. In sidekick mode, objects whose index is in
     * teamSlots[0..teamCount] (an inclusive bound) are skipped in the first pass and painted
     * afterwards, so team members always end up on top. Overlay mode returns early and skips the
     * marker, sidekick, extra and effect sprites. The normal mode paints every object in
     * objectIndex order. The first and third modes then share the sprite tail below.
     */
    public static void paintScene(final GameGraphics gameGraphics) {
        if (GameScreen.usingSidekick) {
            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
                final int n = ResourceLoader.objectIndex[i];
                boolean b = false;
                for (int j = 0; j <= GameState.teamCount; ++j) {
                    if (GameState.teamSlots[j] == n) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    ResourceLoader.objects[ResourceLoader.objectIndex[i]].paint(gameGraphics);
                }
            }
            for (int k = 0; k <= GameState.teamCount; ++k) {
                ResourceLoader.objects[GameState.teamSlots[k]].paint(gameGraphics);
            }
        }
        else if (UiRenderer.overlayActive) {
            fillScreen(gameGraphics, 0);
            if (ScriptPlayer.highlightedActors != null) {
                // Walks raw object numbers, not objectIndex order, so highlighted actors are drawn
                // in ascending index order; an index listed twice is painted twice.
                for (int l = 0; l < ResourceLoader.objectCount; ++l) {
                    for (int n2 = 0; n2 < ScriptPlayer.highlightedActors.length; ++n2) {
                        if (l == ScriptPlayer.highlightedActors[n2]) {
                            ResourceLoader.objects[l].paint(gameGraphics);
                        }
                    }
                }
            }
            ResourceLoader.balloonSprite.paint(gameGraphics);
            if (Effects.state == 1) {
                Effects.draw(gameGraphics);
            }
            return;
        }
        else {
            for (int n3 = 0; n3 < ResourceLoader.objectCount; ++n3) {
                ResourceLoader.objects[ResourceLoader.objectIndex[n3]].paint(gameGraphics);
            }
        }
        ResourceLoader.balloonSprite.paint(gameGraphics);
        ResourceLoader.markerSprite.paint(gameGraphics);
        if (ResourceLoader.sidekickSprite != null) {
            ResourceLoader.sidekickSprite.paint(gameGraphics);
        }
        if (ResourceLoader.extraSprite != null) {
            ResourceLoader.extraSprite.paint(gameGraphics);
        }
        // Effect sprites are indexed by position in groupActors, so effectSprites must be at least
        // as long as groupActors.
        if (ScriptPlayer.effectsShown) {
            for (int n4 = 0; n4 < ScriptPlayer.groupActors.length; ++n4) {
                ScriptPlayer.effectSprites[n4].paint(gameGraphics);
            }
        }
        if (Effects.state == 1) {
            Effects.draw(gameGraphics);
        }
    }
    
    /**
     * Dims the full 360x480 screen with black at alpha 136; the position arguments are not used.
     */
    public static void paintBackground(final GameGraphics gameGraphics, final int n, final int n2) {
        fillAlphaRect(gameGraphics, 0, 0, 360, 480, 0, 136);
    }
    
    /**
     * Places imageD at the four corners of the box (n, n2, n3, n4), inset by n5. Flags 0, 8192,
     * 16384 and 24576 mirror it for each corner, paired with anchors 20, 24, 36 and 40 for
     * top-left, top-right, bottom-left and bottom-right.
     */
    public static void paintFrame(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        setFullClip(gameGraphics);
        drawImage(gameGraphics, ResourceLoader.imageD, 0, n + n5, n2 + n5, 20);
        drawImage(gameGraphics, ResourceLoader.imageD, 8192, n + n3 - n5, n2 + n5, 24);
        drawImage(gameGraphics, ResourceLoader.imageD, 16384, n + n5, n2 + n4 - n5, 36);
        drawImage(gameGraphics, ResourceLoader.imageD, 24576, n + n3 - n5, n2 + n4 - n5, 40);
    }
    
    /**
     * Builds one row of colour n5 with alpha n6 in the top byte. Passing a scan length of 0 to
     * drawRGB makes every one of the n4 rows reuse that same row, so a 360-entry buffer covers any
     * height. Example: n5=0, n6=136 gives 0x88000000.
     */
    public static void fillAlphaRect(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        setFullClip(gameGraphics);
        for (int n7 = 0; n7 < n3; ++n7) {
            UiRenderer.rowBuffer[n7] = (n6 << 24 | n5);
        }
        gameGraphics.drawRGB(UiRenderer.rowBuffer, 0, 0, n, n2, n3, n4, true);
    }
    
    /**
     * Paints a bar n6 wide and n7 tall: first a black background of n7 lines, then fill colour n3
     * across n5 pixels on rows 1..n7-2, then a one-line highlight in colour n4 at row 2. A fill of
     * 0 is raised to 1 so the fill loop still has a valid end point.
     */
    public static void paintBar(final GameGraphics gameGraphics, final int n, final int n2, int n3, int n4, final int n5, final int n6, final int n7) {
        gameGraphics.setClip(0, 0, 360, 480);
        gameGraphics.setColor(0);
        for (int i = 0; i < n7; ++i) {
            gameGraphics.drawLine(n, n2 + i, n + n6, n2 + i);
        }
        int n8 = n5;
        if (n5 == 0) {
            n8 = 1;
        }
        gameGraphics.setColor(n3);
        for (int j = 0; j < n7 - 2; ++j) {
            gameGraphics.drawLine(n + 1, n2 + j + 1, n + n8 - 1, n2 + j + 1);
        }
        gameGraphics.setColor(n4);
        gameGraphics.drawLine(n, n2 + 2, n + n8 - 2, n2 + 2);
    }
    
    /**
     * Draws two bars for stat columns 2 and 3 of the member n3 (a negative index is clamped to 0),
     * each 18 px apart. Fill width is current*n4/max; for example, 30 of 120 with n4=60 fills 15
     * px. Each label reads "current / max" around the bar's middle: the current value is
     * right-aligned (anchor 24) two pixels left of centre, the 6x9 separator cell at x=70 of
     * images[2] follows, and the max value is left-aligned after it.
     */
    public static void paintStatBars(final GameGraphics gameGraphics, final int n, final int n2, int n3, final int n4, final int n5, final boolean b, final boolean b2) {
        if (n3 < 0) {
            n3 = 0;
        }
        setFullClip(gameGraphics);
        if (b) {
            for (int i = 0; i < 2; ++i) {
                drawGlyphs(gameGraphics, ResourceLoader.glyphLabels[MenuScreen.barLabelIds[i]], n, n2 + 2 + i * 18, 15526577, 0);
            }
        }
        for (int j = 0; j < 2; ++j) {
            paintBar(gameGraphics, n + 25, n2 + 7 + j * 18, GameText.hudColors[j << 1], GameText.hudColors[(j << 1) + 1], GameState.currentStats[n3][j + 2] * n4 / GameState.maxStats[n3][j + 2], n4, 5);
            drawNumber(gameGraphics, GameState.currentStats[n3][j + 2], n + 25 + (n4 >> 1) - 2, n2 + 7 - 8 + j * 18, 2, 2, 24);
            drawImageAt(gameGraphics, ResourceLoader.images[2], 70, 0, 6, 9, 0, n + 25 + (n4 >> 1) - 2, n2 + 7 - 8 + j * 18);
            drawNumber(gameGraphics, GameState.maxStats[n3][j + 2], n + 25 + (n4 >> 1) - 2 + 6, n2 + 7 - 8 + j * 18, 2, 2, 20);
        }
    }
    
    /**
     * Draws two arrows flanking the span n..n+n3 with a gap of n4 on each side; b decides which of
     * the two is mirrored.
     */
    public static void paintArrows(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        drawImageAt(gameGraphics, ResourceLoader.imageA, 0, 0, 14, 11, !b ? 8192 : 0, n - 14 - n4, n2);
        drawImageAt(gameGraphics, ResourceLoader.imageA, 0, 0, 14, 11, !b ? 0 : 8192, n + n3 + n4, n2);
    }
    
    /**
     * A flags value of 0 uses a plain drawImage; any other value goes through DirectUtils so that
     * mirroring bits apply.
     */
    public static void drawImage(final GameGraphics gameGraphics, final GameImage gameImage, final int n, final int n2, final int n3, final int n4) {
        setFullClip(gameGraphics);
        if (n == 0) {
            gameGraphics.drawImage(gameImage, n2, n3, n4);
        }
        else {
            DirectUtils.d(gameGraphics).a(gameImage, n2, n3, n4, n);
        }
    }
    
    /**
     * Draws the source rectangle (n, n2, n3, n4) of the image at (n6, n7) by clipping to the
     * target box and offsetting the whole image. With a mirror bit set, the region's source
     * coordinate is measured from the far edge, because flipping moves it. Example: width 100,
     * source x 10 and width 20, with bit 0x2000: n8 = 100-10-20 = 70, so the image is drawn at
     * n6-70. The clip is left narrowed.
     */
    public static void drawImageAt(final GameGraphics gameGraphics, final GameImage gameImage, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        setClip(gameGraphics, n6, n7, n3, n4);
        if (n5 == 0) {
            gameGraphics.drawImage(gameImage, n6 - n, n7 - n2, 0);
        }
        else {
            int n8;
            if ((n5 & 0x2000) != 0x0) {
                n8 = gameImage.getWidth() - n - n3;
            }
            else {
                n8 = n;
            }
            int n9;
            if ((n5 & 0x4000) != 0x0) {
                n9 = gameImage.getHeight() - n2 - n4;
            }
            else {
                n9 = n2;
            }
            DirectUtils.d(gameGraphics).a(gameImage, n6 - n8, n7 - n9, 0, n5);
        }
    }
    
    /**
     * An anchor with bit 2 set is turned into one with bit 0x20 and moved down half a font height,
     * so the text's centre falls on n2. Example: anchor 3 becomes 33.
     */
    public static void drawText(final GameGraphics gameGraphics, final String s, int n, int n2, int n3, final int n4) {
        if ((n3 & 0x2) != 0x0) {
            n2 += GameText.halfFontHeight;
            n3 = ((n3 & 0xFFFFFFFD) | 0x20);
        }
        gameGraphics.setFont(GameText.font);
        gameGraphics.setColor(n4);
        gameGraphics.drawString(s, n, n2, n3);
    }
    
    /**
     * Draws a black copy offset by (1,1) and then white text on top, both at anchor 20; the last
     * three arguments are not used.
     */
    public static void drawShadowText(final GameGraphics gameGraphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        gameGraphics.setFont(GameText.font);
        gameGraphics.setColor(0);
        gameGraphics.drawString(s, n + 1, n2 + 1, 20);
        gameGraphics.setColor(16777215);
        gameGraphics.drawString(s, n, n2, 20);
    }
    
    /**
     * Draws s at the bottom-left corner (anchor 36) and s2 at the bottom-right corner (anchor 40),
     * both at y 476 with a fixed outline colour.
     */
    public static void drawCornerLabels(final GameGraphics gameGraphics, final String s, final String s2, final int n) {
        setFullClip(gameGraphics);
        drawOutlinedText(gameGraphics, s, 4, 476, 36, n, 3085102);
        drawOutlinedText(gameGraphics, s2, 356, 476, 40, n, 3085102);
    }
    
    /**
     * The first image is always drawn near the left at (80, 340); the second appears on the right
     * only when b2 is true.
     */
    public static void paintButtons(final GameGraphics gameGraphics, final boolean b, final boolean b2) {
        setFullClip(gameGraphics);
        drawImage(gameGraphics, ResourceLoader.imageYes, 0, 80, 340, 36);
        if (b2) {
            drawImage(gameGraphics, ResourceLoader.imageNo, 0, 280, 340, 40);
        }
    }
    
    /**
     * Same pair as paintButtons but always drawn both, at y = n2 + n4 - 4, so they sit 4 px above
     * the bottom edge of the box given by n2 and n4.
     */
    public static void paintButtonsAt(final GameGraphics gameGraphics, final boolean b, final boolean b2, final int n, final int n2, final int n3, final int n4) {
        setFullClip(gameGraphics);
        drawImage(gameGraphics, ResourceLoader.imageYes, 0, 80, n2 + n4 - 4, 36);
        drawImage(gameGraphics, ResourceLoader.imageNo, 0, 280, n2 + n4 - 4, 40);
    }
    
    // Draws 12x12 bitmap glyphs, each stored as 24 bytes (two bytes per row).
    public static void drawGlyphs(final GameGraphics gameGraphics, final short[] array, int n, int n2, final int n3, final int n4) {
        final int length = array.length;
        // Moves the origin according to the anchor, for a string 12*length px wide and 12 px tall.
        // Example: 4 glyphs with anchor 3 shift 24 px left and 6 px up; anchor 40 shifts 48 left
        // and 12 up. Any other anchor value leaves n and n2 as the top-left corner.
        switch (n4) {
            case 3: {
                n -= length * 12 >> 1;
                n2 -= 6;
                break;
            }
            case 6: {
                n2 -= 6;
                break;
            }
            case 17: {
                n -= length * 12 >> 1;
                break;
            }
            case 10: {
                n -= length * 12;
                n2 -= 6;
                break;
            }
            case 24: {
                n -= length * 12;
                break;
            }
            case 33: {
                n -= length * 12 >> 1;
                n2 -= 12;
                break;
            }
            case 36: {
                n2 -= 12;
                break;
            }
            case 40: {
                n -= length * 12;
                n2 -= 12;
                break;
            }
        }
        gameGraphics.setColor(n3);
        setFullClip(gameGraphics);
        final byte[] array2 = new byte[24];
        for (int i = 0; i < length; ++i) {
            // Glyph code array[i] selects a 24-byte record in glyphBitmaps; it is copied into the
            // scratch array for plotting.
            System.arraycopy(ResourceLoader.glyphBitmaps, array[i] * 24, array2, 0, 24);
            final int n5 = i * 12 + n;
            for (int j = 0; j < 12; ++j) {
                for (int k = 0; k < 2; ++k) {
                    for (int l = 0; l < 8; ++l) {
                        // Bits are read from the most significant bit down, so bit 7 of a row's
                        // first byte is the leftmost pixel; each set bit is plotted as a one-pixel
                        // line.
                        if ((array2[j * 2 + k] & 128 >> l) != 0x0) {
                            gameGraphics.drawLine(k * 8 + n5 + l, n2 + j, k * 8 + n5 + l, n2 + j);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Shows countdown - frameCount/20, so each value lasts 20 calls. Example: countdown 3 shows 3,
     * 2 and 1 for 20 calls each; after the 60th call the value reaches 0, which is never drawn.
     * The state is then cleared and the special event fires once.
     */
    public static void tickCountdown(final GameGraphics gameGraphics) {
        if (UiRenderer.countdownActive) {
            setFullClip(gameGraphics);
            drawNumber(gameGraphics, UiRenderer.countdown - UiRenderer.frameCount / 20, 180, 20, 1, 1, 20);
            ++UiRenderer.frameCount;
            if (UiRenderer.countdown - UiRenderer.frameCount / 20 == 0) {
                UiRenderer.countdownActive = false;
                UiRenderer.frameCount = 0;
                UiRenderer.countdown = -1;
                ScriptPlayer.activateSpecialEvent();
            }
        }
    }
    
    public static void fillScreen(final GameGraphics gameGraphics, final int color) {
        setFullClip(gameGraphics);
        gameGraphics.setColor(color);
        gameGraphics.fillRect(0, 0, 360, 480);
    }
    
    /**
     * Style 1 uses alpha 187 and style 0 uses alpha 136 over their fill colours; any other style
     * takes the default branch. The fill is inset by one pixel inside a rounded border with 10 px
     * arcs.
     */
    public static void paintPanel(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        setFullClip(gameGraphics);
        int n6;
        int n7;
        int n8;
        switch (n5) {
            case 1: {
                n6 = 187;
                n7 = 148340;
                n8 = 14335812;
                break;
            }
            case 0: {
                n6 = 136;
                n7 = 1608620;
                n8 = 14335812;
                break;
            }
            default: {
                n6 = 14335812;
                n7 = 14335812;
                n8 = 1007731;
                break;
            }
        }
        fillAlphaRect(gameGraphics, n + 1, n2 + 1, n3 - 2, n4 - 2, n7, n6);
        gameGraphics.setColor(n8);
        gameGraphics.drawRoundRect(n, n2, n3, n4, 10, 10);
    }
    
    /**
     * Paints 10 one-pixel columns of heights 10 down to 1, all starting at n2, giving a
     * top-aligned triangle whose slope descends to the right; n3 and n4 are not used.
     */
    public static void paintGradientBar(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        setFullClip(gameGraphics);
        for (int i = 0; i < 10; ++i) {
            UiRenderer.pixelColumn[i][0] = (n6 << 24 | n5);
            gameGraphics.drawRGB(UiRenderer.pixelColumn[i], 0, 0, n + i, n2, 1, 10 - i * 10 / 10, true);
        }
    }
    
    /**
     * A fixed 32x5 black rounded frame, a fill n6 px wide in colour n4, and a one-row highlight in
     * colour n5 on the fill's second row.
     */
    public static void paintSmallBar(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color) {
        setFullClip(gameGraphics);
        paintRoundRect(gameGraphics, n, n2, 32, 5, 0);
        paintRoundRect(gameGraphics, n + 1, n2 + 1, n6, 3, n4);
        gameGraphics.setColor(n5);
        gameGraphics.fillRect(n + 1, n2 + 2, n6, 1);
    }
    
    /**
     * Places sideIconImage at x 95-n4 and a mirrored copy at x 233+n4, both at y 435. They stay
     * symmetric about x=179 and move apart as n4 grows.
     */
    public static void paintSideIcons(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        drawImageAt(gameGraphics, GameScreen.sideIconImage, 0, 0, 30, 32, 0, 95 - n4, 435);
        drawImageAt(gameGraphics, GameScreen.sideIconImage, 0, 0, 30, 32, 8192, n4 + 233, 435);
    }
    
    // The clip is limited to the 360x480 screen; the image is still placed at the unclipped position.
    public static void drawClippedImage(final GameGraphics gameGraphics, final GameImage gameImage, int n, int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        int n8;
        int clipY;
        // Intersects the target box with the screen. A negative top edge shrinks the height and
        // starts the clip at 0. Example: n7=-5 with n4=20 gives clip y 0 and height 15. The bottom
        // is then cut at 480; the same is done for x against 360.
        if (n7 < 0) {
            n8 = n4 + n7;
            clipY = 0;
        }
        else {
            n8 = n4;
            clipY = n7;
        }
        if (clipY + n8 > 480) {
            n8 = 480 - clipY;
        }
        int n9;
        int clipX;
        if (n6 < 0) {
            n9 = n3 + n6;
            clipX = 0;
        }
        else {
            n9 = n3;
            clipX = n6;
        }
        if (clipX + n9 > 360) {
            n9 = 360 - clipX;
        }
        setClip(gameGraphics, clipX, clipY, n9, n8);
        if (n5 == 0) {
            gameGraphics.drawImage(gameImage, n6 - n, n7 - n2, 0);
        }
        else {
            int n10;
            if ((n5 & 0x2000) != 0x0) {
                n10 = gameImage.getWidth() - n - n3;
            }
            else {
                n10 = n;
            }
            int n11;
            if ((n5 & 0x4000) != 0x0) {
                n11 = gameImage.getHeight() - n2 - n4;
            }
            else {
                n11 = n2;
            }
            DirectUtils.d(gameGraphics).a(gameImage, n6 - n10, n7 - n11, 0, n5);
        }
    }
    
    /**
     * Stamps the text at all eight one-pixel neighbours in a fixed dark colour, then draws it in
     * colour n4 on top; n5 is not used.
     */
    public static void drawOutlinedText(final GameGraphics gameGraphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        setFullClip(gameGraphics);
        gameGraphics.setFont(GameText.font);
        gameGraphics.setColor(3085102);
        gameGraphics.drawString(s, n, n2 - 1, n3);
        gameGraphics.drawString(s, n - 1, n2, n3);
        gameGraphics.drawString(s, n - 1, n2 - 1, n3);
        gameGraphics.drawString(s, n - 1, n2 + 1, n3);
        gameGraphics.drawString(s, n + 1, n2 - 1, n3);
        gameGraphics.drawString(s, n, n2 + 1, n3);
        gameGraphics.drawString(s, n + 1, n2, n3);
        gameGraphics.drawString(s, n + 1, n2 + 1, n3);
        gameGraphics.setColor(n4);
        gameGraphics.drawString(s, n, n2, n3);
    }
    
    /**
     * Starts a single-line popup. Its timer restarts so updateMessage replays the opening
     * animation, pending input is reset so an earlier key cannot close it, and a style is picked
     * from MathUtils.randomInRangeUnordered(0, 2).
     */
    public static void showMessage(final String messageText, final int messageColor) {
        UiRenderer.messageActive = true;
        UiRenderer.messageText = messageText;
        UiRenderer.messageColor = messageColor;
        GameScreen.resetInput();
        UiRenderer.messageTimer = 0;
        UiRenderer.messageStyle = MathUtils.randomInRangeUnordered(0, 2);
    }
    
    /**
     * Starts the two-line popup drawn by updateDualMessage. It shares messageText, messageColor
     * and messageTimer with showMessage and always uses a fixed colour; n is not used.
     */
    public static void showDualMessage(final String messageText, final String subtitle, final int n) {
        UiRenderer.dualMessageActive = true;
        UiRenderer.messageText = messageText;
        UiRenderer.subtitle = subtitle;
        UiRenderer.messageColor = 3085102;
        GameScreen.resetInput();
        UiRenderer.messageTimer = 0;
    }
    
    public static void paintButton(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        paintStyledButton(gameGraphics, n, n2, n3, n4, n5);
    }
    
    /**
     * Like paintGradientBar, but column i starts i px lower, so every column ends at n2+10 and the
     * triangle sits on its bottom edge with a rising diagonal top.
     */
    public static void paintDiagonalBar(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        setFullClip(gameGraphics);
        for (int i = 0; i < 10; ++i) {
            UiRenderer.pixelColumn[i][0] = (n6 << 24 | n5);
            gameGraphics.drawRGB(UiRenderer.pixelColumn[i], 0, 0, n + i, n2 + i * 10 / 10, 1, 10 - i * 10 / 10, true);
        }
    }
    
    public static void setClip(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4) {
        gameGraphics.setClip(n, n2, n3, n4);
    }
    
    /**
     * Each style picks four colours. They are painted as four nested rounded rectangles, each
     * inset 1 px, from n9 on the outside to n6 in the middle. Any style outside 0..8 falls to the
     * default colours.
     */
    public static void paintStyledButton(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        setFullClip(gameGraphics);
        int n6;
        int n7;
        int n8;
        int n9;
        switch (n5) {
            case 2: {
                n6 = 1007731;
                n7 = 4793859;
                n8 = 14335812;
                n9 = 6765845;
                break;
            }
            case 1: {
                n6 = 15122709;
                n7 = 11963924;
                n8 = 4053247;
                n9 = 4268032;
                break;
            }
            case 3: {
                n6 = 4268032;
                n7 = 6765845;
                n8 = 14335812;
                n9 = 1007731;
                break;
            }
            case 4: {
                n6 = 3881787;
                n7 = 6710886;
                n8 = 9473935;
                n9 = 3881787;
                break;
            }
            case 5: {
                n6 = 11858175;
                n7 = 10018801;
                n8 = 5622761;
                n9 = 38588;
                break;
            }
            case 0: {
                n6 = 15526577;
                n7 = 15526577;
                n8 = 14335812;
                n9 = 6765845;
                break;
            }
            case 6: {
                n6 = 4605510;
                n7 = 4605510;
                n8 = 14335812;
                n9 = 6765845;
                break;
            }
            case 7: {
                n6 = 10476018;
                n7 = 10476018;
                n8 = 14335812;
                n9 = 6765845;
                break;
            }
            case 8: {
                n6 = 16756409;
                n7 = 15629452;
                n8 = 15291754;
                n9 = 13697567;
                break;
            }
            default: {
                n6 = 15526577;
                n7 = 6765845;
                n8 = 14335812;
                n9 = 1007731;
                break;
            }
        }
        paintRoundRect(gameGraphics, n, n2, n3, n4, n9);
        paintRoundRect(gameGraphics, n + 1, n2 + 1, n3 - 2, n4 - 2, n8);
        paintRoundRect(gameGraphics, n + 2, n2 + 2, n3 - 4, n4 - 4, n7);
        paintRoundRect(gameGraphics, n + 3, n2 + 3, n3 - 6, n4 - 6, n6);
    }
    
    /**
     * Clamps the value to the member's max for column n6+2 and scales it to a fill up to 70 px
     * inside a 72x11 frame. Example: 30 of 120 gives 30*70/120 = 17 px. The "value / max" label
     * sits 33 px into the frame, using the same separator cell as paintStatBars.
     */
    public static void paintProgressBar(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7 = n4;
        if (n4 > GameState.maxStats[n3][n6 + 2]) {
            n7 = GameState.maxStats[n3][n6 + 2];
        }
        final int n8 = n + 13;
        final int n9 = n2 + 6;
        final int n10 = GameText.hudColors[n6 << 1];
        final int n11 = GameText.hudColors[(n6 << 1) + 1];
        final int n12 = n7 * 70 / GameState.maxStats[n3][n6 + 2];
        setFullClip(gameGraphics);
        paintRoundRect(gameGraphics, n8, n9, 72, 11, 0);
        paintRoundRect(gameGraphics, n8 + 1, n9 + 1, n12, 9, n10);
        gameGraphics.setColor(n11);
        gameGraphics.fillRect(n8 + 1, n9 + 4, n12, 3);
        drawImageAt(gameGraphics, ResourceLoader.images[2], 70, 0, 6, 9, 0, n + 13 + 33, n2);
        drawNumber(gameGraphics, n7, n + 13 + 33, n2, 2, 2, 24);
        drawNumber(gameGraphics, GameState.maxStats[n3][n6 + 2], n + 13 + 33 + 6, n2, 2, 2, 20);
    }
    
    // Draws a number digit by digit from right to left using a digit strip image; returns the digit count.
    public static int drawNumber(final GameGraphics gameGraphics, int n, int n2, int n3, final int n4, final int n5, final int n6) {
        // Counts digits by repeated division; a value of 0 still counts as one digit.
        int n7 = 0;
        int n8 = n;
        while (true) {
            ++n7;
            n8 /= 10;
            if (n8 == 0) {
                break;
            }
        }
        // Moves n2 to the right edge of the number, because the loop below draws from the last
        // digit leftwards. Example: 305 with size row 2 (step 6) and anchor 20 adds 18, so digits
        // land at x+12, x+6 and x. Anchor 24 adds nothing, so the number ends at n2. Centring
        // anchors shift by half the width or height.
        switch (n6) {
            case 6: {
                n2 += UiRenderer.digitMetrics[n4][2] * n7;
                n3 -= UiRenderer.digitMetrics[n4][1] >> 1;
                break;
            }
            case 24: {
                break;
            }
            case 3: {
                n2 += UiRenderer.digitMetrics[n4][2] * n7 >> 1;
                n3 -= UiRenderer.digitMetrics[n4][1] >> 1;
                break;
            }
            case 17: {
                n2 += UiRenderer.digitMetrics[n4][2] * n7 >> 1;
                break;
            }
            case 0:
            case 20: {
                n2 += UiRenderer.digitMetrics[n4][2] * n7;
                break;
            }
            case 33: {
                n2 += UiRenderer.digitMetrics[n4][2] * n7 >> 1;
                n3 -= UiRenderer.digitMetrics[n4][1];
                break;
            }
            case 36: {
                n2 += UiRenderer.digitMetrics[n4][2] * n7;
                n3 -= UiRenderer.digitMetrics[n4][1];
                break;
            }
            case 40: {
                n3 -= UiRenderer.digitMetrics[n4][1];
                break;
            }
            case 10: {
                n3 -= UiRenderer.digitMetrics[n4][1] >> 1;
                break;
            }
        }
        do {
            n2 -= UiRenderer.digitMetrics[n4][2];
            // Clips to one digit cell and shifts the strip left by digit*cellWidth so only that
            // digit shows; the clip stays narrowed afterwards.
            gameGraphics.setClip(n2, n3, UiRenderer.digitMetrics[n4][0], UiRenderer.digitMetrics[n4][1]);
            gameGraphics.drawImage(ResourceLoader.images[n5], n2 - n % 10 * UiRenderer.digitMetrics[n4][0], n3, 20);
            n /= 10;
        } while (n != 0);
        return n7;
    }
    
    /**
     * Fills a 100 px bar with the percentage of the current level's requirement; for example, 45
     * of 150 fills 30 px. The member index is clamped at 0, and a negative percentage is clamped
     * to an empty bar.
     */
    public static void paintExpBar(final GameGraphics gameGraphics, final int n, final int n2, int n3) {
        if (n3 < 0) {
            n3 = 0;
        }
        final int exp = GameState.getExp(n3);
        final int expForLevel = GameState.expForLevel(GameState.getLevel(n3));
        setFullClip(gameGraphics);
        int n4 = exp * 100 / expForLevel;
        if (n4 < 0) {
            n4 = 0;
        }
        paintBar(gameGraphics, n, n2 + 5, 14130025, 16776960, n4, 100, 5);
        drawImageAt(gameGraphics, ResourceLoader.images[2], 70, 0, 6, 9, 0, n + 2 + 45, n2 - 4);
        drawNumber(gameGraphics, exp, n + 2 + 45, n2 - 4, 2, 2, 24);
        drawNumber(gameGraphics, expForLevel, n + 2 + 45 + 6, n2 - 4, 2, 2, 20);
    }
    
    /**
     * Three overlapping fills cut a two-step notch from each corner. The box needs at least 4 px
     * in each dimension for all three fills to be non-empty.
     */
    private static void paintRoundRect(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int color) {
        gameGraphics.setColor(color);
        gameGraphics.fillRect(n, n2 + 2, n3, n4 - 4);
        gameGraphics.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        gameGraphics.fillRect(n + 2, n2, n3 - 4, n4);
    }
    
    /**
     * Draws a 6 px track of height n3 and a thumb offset (n3-6)*n5/n4 px down. Example: n3=106,
     * n4=10, n5=3 puts the thumb 32 px below n2 with height 100/10+3 = 13. A negative n5 draws
     * nothing, and n4 of 0 draws only the track.
     */
    public static void paintScrollBar(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n5 >= 0) {
            paintStyledButton(gameGraphics, n, n2, 6, n3, 0);
            if (n4 != 0) {
                paintStyledButton(gameGraphics, n + 1, n2 + 2 + (n3 - 6) * 10000 * n5 / n4 / 10000, 4, (n3 - 6) / n4 + 1 + 2, 5);
            }
        }
    }
    
    public static void fillRect(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4, final int color) {
        setFullClip(gameGraphics);
        gameGraphics.setColor(color);
        gameGraphics.fillRect(n, n2, n3, n4);
    }
    
    public static void paintMainPanel(final GameGraphics gameGraphics) {
        // A 208x208 panel whose centre is (180, 240), the middle of the 360x480 screen.
        paintPanel(gameGraphics, 76, 136, 208, 208, 0);
    }
    
    public static void paintSelection(final GameGraphics gameGraphics) {
        if (!ScriptPlayer.memberSelecting) {
            return;
        }
        // Anchor 3 centres the backdrop on (180, 240).
        drawImage(gameGraphics, ResourceLoader.spareImage, 0, 180, 240, 3);
        setFullClip(gameGraphics);
        for (int i = 0; i < UiRenderer.slotVisible.length; ++i) {
            if (UiRenderer.slotVisible[i] == 1) {
                ResourceLoader.spriteArray[i].paint(gameGraphics);
                // Slot 2 also paints sprite 5, which has no visibility entry of its own.
                if (i == 2) {
                    ResourceLoader.spriteArray[5].paint(gameGraphics);
                }
            }
        }
        // The cursor sits at the selected member's slot offset plus (130, 180) and moves left 4 px
        // for every 8 animTick steps.
        drawImageAt(gameGraphics, ResourceLoader.imageC, 0, 0, 18, 16, 0, UiRenderer.slotOffsets[UiRenderer.selectionMap[ScriptPlayer.selectedMember]][0] + 130 - (GameScreen.animTick >> 3 << 2), UiRenderer.slotOffsets[UiRenderer.selectionMap[ScriptPlayer.selectedMember]][1] + 180);
    }
    
    public static void setFullClip(final GameGraphics gameGraphics) {
        // The clip height is 640; helpers call this first to undo narrow clips left by drawNumber
        // and drawImageAt.
        gameGraphics.setClip(0, 0, 360, 640);
    }
    
    public static void updateMessage(final GameGraphics gameGraphics) {
        if (!UiRenderer.messageActive) {
            return;
        }
        // For the first 4 calls the box grows: style 0 grows in height only, style 1 in width
        // only, and any other value in both. At step 4 it nearly matches the final 188x40 box at
        // (86, 220).
        if (UiRenderer.messageTimer < 4) {
            ++UiRenderer.messageTimer;
            switch (UiRenderer.messageStyle) {
                default: {
                    paintButton(gameGraphics, 180 - UiRenderer.messageTimer * 23, 240 - UiRenderer.messageTimer * 5, UiRenderer.messageTimer * 47, UiRenderer.messageTimer * 10, 0);
                    break;
                }
                case 1: {
                    paintButton(gameGraphics, 180 - UiRenderer.messageTimer * 23, 220, UiRenderer.messageTimer * 47, 40, 0);
                    break;
                }
                case 0: {
                    paintButton(gameGraphics, 86, 240 - UiRenderer.messageTimer * 5, 188, UiRenderer.messageTimer * 10, 0);
                    break;
                }
            }
        }
        else {
            paintButton(gameGraphics, 86, 220, 188, 40, 0);
            drawText(gameGraphics, UiRenderer.messageText, 180, 240 - GameText.halfFontHeight, 17, UiRenderer.messageColor);
            // Messages ending with this text take no key; they close on their own once the timer
            // reaches 40, that is, 36 calls after the opening animation.
            if (UiRenderer.messageText.endsWith("没有存档")) {
                ++UiRenderer.messageTimer;
                if (UiRenderer.messageTimer >= 40) {
                    UiRenderer.messageActive = false;
                    GameScreen.resetInput();
                }
            }
            else if (GameScreen.consumeKey(196640)) {
                UiRenderer.messageActive = false;
                GameScreen.resetInput();
                // After dismissal, follow-up actions depend on the message's trailing text:
                // entering scene 14, resetting menu cursors during a battle, resuming a script
                // waiting on this popup, or opening menu -6 or -12 when unlockCheck is set and
                // isUnlockedFor(1) holds.
                if (UiRenderer.messageText.endsWith("逃跑成功") || UiRenderer.messageText.endsWith("获得魂")) {
                    GameScreen.enterScene((byte)14);
                }
                if (UiRenderer.messageText.endsWith("无可用物品") && (GameScreen.scriptedBattle || GameScreen.roamingBattle)) {
                    MenuScreen.reset();
                    MenuScreen.itemCursor = 0;
                    MenuScreen.rowIndex = 0;
                    MenuScreen.scrollOffset = 0;
                }
                if (UiRenderer.messageText.endsWith("该物品已到上限") && GameScreen.scriptWaitsOnPopup) {
                    GameScreen.scriptWaitsOnPopup = false;
                    ScriptPlayer.advance();
                }
                if (GameScreen.unlockCheck) {
                    if (UiRenderer.messageText.endsWith("金币不足")) {
                        if (GameScreen.isUnlockedFor(1)) {
                            GameScreen.startMenu(-6, true);
                        }
                    }
                    else if (UiRenderer.messageText.endsWith("历练不足") && GameScreen.isUnlockedFor(1)) {
                        GameScreen.startMenu(-12, true);
                    }
                }
                MenuScreen.needsRedraw = true;
            }
        }
    }
    
    public static void updateDualMessage(final GameGraphics gameGraphics) {
        if (!UiRenderer.dualMessageActive) {
            return;
        }
        // Grows only in height for 6 calls; at step 6 the box is y 210 and height 60, exactly the
        // final size, so the switch is seamless.
        if (UiRenderer.messageTimer < 6) {
            ++UiRenderer.messageTimer;
            paintButton(gameGraphics, 86, 240 - UiRenderer.messageTimer * 5, 188, UiRenderer.messageTimer * 10, 0);
        }
        else {
            paintButton(gameGraphics, 86, 210, 188, 60, 0);
            drawText(gameGraphics, UiRenderer.messageText, 180, 230 - GameText.halfFontHeight, 17, UiRenderer.messageColor);
            drawText(gameGraphics, UiRenderer.subtitle, 180, 250 - GameText.halfFontHeight, 17, UiRenderer.messageColor);
            if (GameScreen.consumeKey(196640)) {
                UiRenderer.dualMessageActive = false;
                GameScreen.resetInput();
            }
        }
    }
}

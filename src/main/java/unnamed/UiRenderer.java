package unnamed;

import com.nokia.mid.ui.DirectUtils;

public final class UiRenderer {
    public static boolean overlayActive = false;
    public static int frameCount = 0;
    public static int countdown = -1;
    public static boolean countdownActive = false;
    public static int[] slotVisible = {1, 0, 0, 0, 0};
    public static int[] selectionMap;
    public static int[][] slotOffsets;
    private static int[] rowBuffer;
    private static int[][] pixelColumn = new int[360][1];
    public static final byte[][] digitMetrics;
    public static boolean messageActive;
    private static String messageText;
    private static int messageColor;
    private static int messageTimer;
    private static int messageStyle;
    public static boolean dualMessageActive;
    public static String subtitle;
    
    static {
        UiRenderer.slotOffsets = new int[][] { { -40, 120 }, { 40, 95 }, { 85, 60 }, { 20, 30 }, { 30, -50 }, { 90, 10 } };
        rowBuffer = new int[360];
        // Each row is one digit style: cell width in the strip, cell height, then horizontal
        // advance per digit.
        digitMetrics = new byte[][] { { 16, 22, 16 }, { 13, 18, 11 }, { 7, 9, 6 } };
        UiRenderer.messageActive = false;
        UiRenderer.messageText = "";
        UiRenderer.messageColor = 0;
        UiRenderer.messageTimer = 0;
        UiRenderer.messageStyle = 0;
        UiRenderer.dualMessageActive = false;
    }
    
    /**
     * Builds the transform bits used by drawImageAt: 0x2000 (8192) for the first flag, 0x4000
     * (16384) for the second, both (24576) when both are set.
     */
    public static int flagsFor(final boolean flipX, final boolean flipY) {
        return flipX ? (flipY ? 24576 : 8192) : (flipY ? 16384 : 0);
    }
    
    public static void paintScene(final GameGraphics gameGraphics) {
        // Team members are skipped in the first pass and painted afterwards in slot order, so they
        // always end up on top of other objects.
        if (GameScreen.usingSidekick) {
            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
                final int objectId = ResourceLoader.objectIndex[i];
                boolean inTeam = false;
                for (int j = 0; j <= GameState.teamCount; ++j) {
                    if (GameState.teamSlots[j] == objectId) {
                        inTeam = true;
                        break;
                    }
                }
                if (!inTeam) {
                    ResourceLoader.objects[ResourceLoader.objectIndex[i]].paint(gameGraphics);
                }
            }
            for (int k = 0; k <= GameState.teamCount; ++k) {
                ResourceLoader.objects[GameState.teamSlots[k]].paint(gameGraphics);
            }
        }
        else if (UiRenderer.overlayActive) {
            fillScreen(gameGraphics, 0);
            // Paints only objects whose index is listed. An index listed twice is painted twice.
            if (ScriptPlayer.highlightedActors != null) {
                for (int l = 0; l < ResourceLoader.objectCount; ++l) {
                    for (int j = 0; j < ScriptPlayer.highlightedActors.length; ++j) {
                        if (l == ScriptPlayer.highlightedActors[j]) {
                            ResourceLoader.objects[l].paint(gameGraphics);
                        }
                    }
                }
            }
            ResourceLoader.balloonSprite.paint(gameGraphics);
            if (Effects.state == 1) {
                Effects.draw(gameGraphics);
            }
            // Returns early so the overlay sprites and effect sprites are not drawn over this
            // view.
            return;
        }
        else {
            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
                ResourceLoader.objects[ResourceLoader.objectIndex[i]].paint(gameGraphics);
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
        if (ScriptPlayer.effectsShown) {
            for (int i = 0; i < ScriptPlayer.groupActors.length; ++i) {
                ScriptPlayer.effectSprites[i].paint(gameGraphics);
            }
        }
        if (Effects.state == 1) {
            Effects.draw(gameGraphics);
        }
    }
    
    /**
     * The position arguments are not used; the whole 360x480 screen is darkened.
     */
    public static void paintBackground(final GameGraphics gameGraphics, final int x, final int y) {
        fillAlphaRect(gameGraphics, 0, 0, 360, 480, 0, 136);
    }
    
    /**
     * Each corner uses the same image, mirrored through the flip bits and anchored to its own
     * corner, inset by the inset argument.
     */
    public static void paintFrame(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int inset) {
        setFullClip(gameGraphics);
        drawImage(gameGraphics, ResourceLoader.imageD, 0, x + inset, y + inset, 20);
        drawImage(gameGraphics, ResourceLoader.imageD, 8192, x + width - inset, y + inset, 24);
        drawImage(gameGraphics, ResourceLoader.imageD, 16384, x + inset, y + height - inset, 36);
        drawImage(gameGraphics, ResourceLoader.imageD, 24576, x + width - inset, y + height - inset, 40);
    }
    
    /**
     * rowBuffer holds 360 pixels, so width must not exceed 360. The scan length is 0, so the single
     * filled row is repeated for every line. The colour must fit in 24 bits, or it would spill
     * into the alpha byte.
     */
    public static void fillAlphaRect(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int color, final int alpha) {
        setFullClip(gameGraphics);
        for (int i = 0; i < width; ++i) {
            UiRenderer.rowBuffer[i] = (alpha << 24 | color);
        }
        gameGraphics.drawRGB(UiRenderer.rowBuffer, 0, 0, x, y, width, height, true);
    }
    
    /**
     * Draws height black rows width long, then height-2 fill rows of width fillWidth (0 is treated
     * as 1), then a highlight line on row 2.
     */
    public static void paintBar(final GameGraphics gameGraphics, final int x, final int y, int fillColor, int highlightColor, final int fillWidth, final int width, final int height) {
        gameGraphics.setClip(0, 0, 360, 480);
        gameGraphics.setColor(0);
        for (int i = 0; i < height; ++i) {
            gameGraphics.drawLine(x, y + i, x + width, y + i);
        }
        int fill = fillWidth;
        if (fillWidth == 0) {
            fill = 1;
        }
        gameGraphics.setColor(fillColor);
        for (int j = 0; j < height - 2; ++j) {
            gameGraphics.drawLine(x + 1, y + j + 1, x + fill - 1, y + j + 1);
        }
        gameGraphics.setColor(highlightColor);
        gameGraphics.drawLine(x, y + 2, x + fill - 2, y + 2);
    }
    
    public static void paintStatBars(final GameGraphics gameGraphics, final int x, final int y, int unit, final int barWidth, final int color, final boolean showLabels, final boolean unused) {
        if (unit < 0) {
            unit = 0;
        }
        setFullClip(gameGraphics);
        if (showLabels) {
            for (int i = 0; i < 2; ++i) {
                drawGlyphs(gameGraphics, ResourceLoader.glyphLabels[MenuScreen.barLabelIds[i]], x, y + 2 + i * 18, 15526577, 0);
            }
        }
        for (int j = 0; j < 2; ++j) {
            // Fill width is current*barWidth/max without a cap. unit below 0 is treated as index 0.
            paintBar(gameGraphics, x + 25, y + 7 + j * 18, GameText.hudColors[j << 1], GameText.hudColors[(j << 1) + 1], GameState.currentStats[unit][j + 2] * barWidth / GameState.maxStats[unit][j + 2], barWidth, 5);
            drawNumber(gameGraphics, GameState.currentStats[unit][j + 2], x + 25 + (barWidth >> 1) - 2, y + 7 - 8 + j * 18, 2, 2, 24);
            drawImageAt(gameGraphics, ResourceLoader.images[2], 70, 0, 6, 9, 0, x + 25 + (barWidth >> 1) - 2, y + 7 - 8 + j * 18);
            drawNumber(gameGraphics, GameState.maxStats[unit][j + 2], x + 25 + (barWidth >> 1) - 2 + 6, y + 7 - 8 + j * 18, 2, 2, 20);
        }
    }
    
    public static void paintArrows(final GameGraphics gameGraphics, final int x, final int y, final int width, final int offset, final boolean swapMirror) {
        // Each arrow sits offset px outside the span x..x+width. swapMirror swaps which arrow is
        // mirrored.
        drawImageAt(gameGraphics, ResourceLoader.imageA, 0, 0, 14, 11, !swapMirror ? 8192 : 0, x - 14 - offset, y);
        drawImageAt(gameGraphics, ResourceLoader.imageA, 0, 0, 14, 11, !swapMirror ? 0 : 8192, x + width + offset, y);
    }
    
    public static void drawImage(final GameGraphics gameGraphics, final GameImage gameImage, final int transform, final int x, final int y, final int anchor) {
        setFullClip(gameGraphics);
        if (transform == 0) {
            gameGraphics.drawImage(gameImage, x, y, anchor);
        }
        else {
            DirectUtils.d(gameGraphics).a(gameImage, x, y, anchor, transform);
        }
    }
    
    /**
     * Shows only the width x height cell at source (srcX, srcY), drawn with its top-left at (x, y);
     * the clip hides the rest of the image.
     */
    public static void drawImageAt(final GameGraphics gameGraphics, final GameImage gameImage, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y) {
        setClip(gameGraphics, x, y, width, height);
        if (transform == 0) {
            gameGraphics.drawImage(gameImage, x - srcX, y - srcY, 0);
        }
        else {
            int cellX;
            // With bit 0x2000 the source x is measured from the right edge, so the mirrored cell
            // still falls inside the clip. For example, an 84 px image with a 6 px cell at x 70
            // gives 84-70-6 = 8.
            if ((transform & 0x2000) != 0x0) {
                cellX = gameImage.getWidth() - srcX - width;
            }
            else {
                cellX = srcX;
            }
            int cellY;
            if ((transform & 0x4000) != 0x0) {
                cellY = gameImage.getHeight() - srcY - height;
            }
            else {
                cellY = srcY;
            }
            DirectUtils.d(gameGraphics).a(gameImage, x - cellX, y - cellY, 0, transform);
        }
    }
    
    public static void drawText(final GameGraphics gameGraphics, final String text, int x, int y, int anchor, final int color) {
        // Bit 0x2 is replaced by 0x20 after y moves down by half the font height, so the string is
        // placed from its vertical centre.
        if ((anchor & 0x2) != 0x0) {
            y += GameText.halfFontHeight;
            anchor = ((anchor & 0xFFFFFFFD) | 0x20);
        }
        gameGraphics.setFont(GameText.font);
        gameGraphics.setColor(color);
        gameGraphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Colour and anchor arguments are not used; the text is always white with a 1 px black shadow,
     * anchored with 20.
     */
    public static void drawShadowText(final GameGraphics gameGraphics, final String text, final int x, final int y, final int n3, final int n4, final int n5) {
        gameGraphics.setFont(GameText.font);
        gameGraphics.setColor(0);
        gameGraphics.drawString(text, x + 1, y + 1, 20);
        gameGraphics.setColor(16777215);
        gameGraphics.drawString(text, x, y, 20);
    }
    
    public static void drawCornerLabels(final GameGraphics gameGraphics, final String leftText, final String rightText, final int color) {
        setFullClip(gameGraphics);
        drawOutlinedText(gameGraphics, leftText, 4, 476, 36, color, 3085102);
        drawOutlinedText(gameGraphics, rightText, 356, 476, 40, color, 3085102);
    }
    
    public static void paintButtons(final GameGraphics gameGraphics, final boolean unused, final boolean showNo) {
        setFullClip(gameGraphics);
        drawImage(gameGraphics, ResourceLoader.imageYes, 0, 80, 340, 36);
        if (showNo) {
            drawImage(gameGraphics, ResourceLoader.imageNo, 0, 280, 340, 40);
        }
    }
    
    public static void paintButtonsAt(final GameGraphics gameGraphics, final boolean b, final boolean b2, final int x, final int y, final int width, final int height) {
        setFullClip(gameGraphics);
        drawImage(gameGraphics, ResourceLoader.imageYes, 0, 80, y + height - 4, 36);
        drawImage(gameGraphics, ResourceLoader.imageNo, 0, 280, y + height - 4, 40);
    }
    
    // Draws 12x12 bitmap glyphs, each stored as 24 bytes (two bytes per row).
    public static void drawGlyphs(final GameGraphics gameGraphics, final short[] glyphs, int x, int y, final int color, final int anchor) {
        final int length = glyphs.length;
        // Alignment moves the start point by the total width (length*12) and glyph height 12. For
        // example, 4 glyphs with case 3 move x left by 24 and y up by 6, centring the run on the
        // point.
        switch (anchor) {
            case 3: {
                x -= length * 12 >> 1;
                y -= 6;
                break;
            }
            case 6: {
                y -= 6;
                break;
            }
            case 17: {
                x -= length * 12 >> 1;
                break;
            }
            case 10: {
                x -= length * 12;
                y -= 6;
                break;
            }
            case 24: {
                x -= length * 12;
                break;
            }
            case 33: {
                x -= length * 12 >> 1;
                y -= 12;
                break;
            }
            case 36: {
                y -= 12;
                break;
            }
            case 40: {
                x -= length * 12;
                y -= 12;
                break;
            }
        }
        gameGraphics.setColor(color);
        setFullClip(gameGraphics);
        final byte[] rows = new byte[24];
        for (int i = 0; i < length; ++i) {
            System.arraycopy(ResourceLoader.glyphBitmaps, glyphs[i] * 24, rows, 0, 24);
            final int glyphX = i * 12 + x;
            for (int j = 0; j < 12; ++j) {
                for (int k = 0; k < 2; ++k) {
                    for (int l = 0; l < 8; ++l) {
                        if ((rows[j * 2 + k] & 128 >> l) != 0x0) {
                            gameGraphics.drawLine(k * 8 + glyphX + l, y + j, k * 8 + glyphX + l, y + j);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Counts down in units of 20 frames: countdown 3 shows 3 for frames 0-19, then 2, then 1. When
     * frameCount reaches 60 the state resets and the special event fires, so 0 is never drawn.
     */
    public static void tickCountdown(final GameGraphics gameGraphics) {
        if (UiRenderer.countdownActive) {
            setFullClip(gameGraphics);
            drawNumber(gameGraphics, UiRenderer.countdown - UiRenderer.frameCount / 20, 180, 20, 1, 1, 20);
            ++UiRenderer.frameCount;
            // The test runs after the increment, so the event fires on the same frame the last
            // nonzero value was drawn.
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
    
    public static void paintPanel(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int style) {
        setFullClip(gameGraphics);
        int alpha;
        int fillColor;
        int borderColor;
        switch (style) {
            case 1: {
                alpha = 187;
                fillColor = 148340;
                borderColor = 14335812;
                break;
            }
            case 0: {
                alpha = 136;
                fillColor = 1608620;
                borderColor = 14335812;
                break;
            }
            default: {
                alpha = 14335812;
                fillColor = 14335812;
                borderColor = 1007731;
                break;
            }
        }
        fillAlphaRect(gameGraphics, x + 1, y + 1, width - 2, height - 2, fillColor, alpha);
        gameGraphics.setColor(borderColor);
        gameGraphics.drawRoundRect(x, y, width, height, 10, 10);
    }
    
    /**
     * i*10/10 equals i, so the columns are 10, 9, ... 1 px tall with aligned tops, forming a
     * triangle. Each column reuses its own 1-element buffer.
     */
    public static void paintGradientBar(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int color, final int alpha) {
        setFullClip(gameGraphics);
        for (int i = 0; i < 10; ++i) {
            UiRenderer.pixelColumn[i][0] = (alpha << 24 | color);
            gameGraphics.drawRGB(UiRenderer.pixelColumn[i], 0, 0, x + i, y, 1, 10 - i * 10 / 10, true);
        }
    }
    
    public static void paintSmallBar(final GameGraphics gameGraphics, final int x, final int y, final int height, final int fillColor, final int highlightColor, final int fillWidth, final int width) {
        setFullClip(gameGraphics);
        paintRoundRect(gameGraphics, x, y, 32, 5, 0);
        paintRoundRect(gameGraphics, x + 1, y + 1, fillWidth, 3, fillColor);
        gameGraphics.setColor(highlightColor);
        gameGraphics.fillRect(x + 1, y + 2, fillWidth, 1);
    }
    
    public static void paintSideIcons(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int offset, final boolean b) {
        // Raising offset moves the two icons apart; the second is mirrored.
        drawImageAt(gameGraphics, GameScreen.sideIconImage, 0, 0, 30, 32, 0, 95 - offset, 435);
        drawImageAt(gameGraphics, GameScreen.sideIconImage, 0, 0, 30, 32, 8192, offset + 233, 435);
    }
    
    // The clip is limited to the 360x480 screen; the image is still placed at the unclipped position.
    public static void drawClippedImage(final GameGraphics gameGraphics, final GameImage gameImage, int srcX, int srcY, final int width, final int height, final int transform, final int x, final int y) {
        int clipHeight;
        int clipY;
        if (y < 0) {
            clipHeight = height + y;
            clipY = 0;
        }
        else {
            clipHeight = height;
            clipY = y;
        }
        if (clipY + clipHeight > 480) {
            clipHeight = 480 - clipY;
        }
        int clipWidth;
        int clipX;
        if (x < 0) {
            clipWidth = width + x;
            clipX = 0;
        }
        else {
            clipWidth = width;
            clipX = x;
        }
        if (clipX + clipWidth > 360) {
            clipWidth = 360 - clipX;
        }
        setClip(gameGraphics, clipX, clipY, clipWidth, clipHeight);
        if (transform == 0) {
            gameGraphics.drawImage(gameImage, x - srcX, y - srcY, 0);
        }
        else {
            int cellX;
            if ((transform & 0x2000) != 0x0) {
                cellX = gameImage.getWidth() - srcX - width;
            }
            else {
                cellX = srcX;
            }
            int cellY;
            if ((transform & 0x4000) != 0x0) {
                cellY = gameImage.getHeight() - srcY - height;
            }
            else {
                cellY = srcY;
            }
            DirectUtils.d(gameGraphics).a(gameImage, x - cellX, y - cellY, 0, transform);
        }
    }
    
    /**
     * Eight copies offset by one pixel in the fixed outline colour come first; the main colour is
     * drawn last so it sits on top.
     */
    public static void drawOutlinedText(final GameGraphics gameGraphics, final String text, final int x, final int y, final int anchor, final int color, final int outlineColor) {
        setFullClip(gameGraphics);
        gameGraphics.setFont(GameText.font);
        gameGraphics.setColor(3085102);
        gameGraphics.drawString(text, x, y - 1, anchor);
        gameGraphics.drawString(text, x - 1, y, anchor);
        gameGraphics.drawString(text, x - 1, y - 1, anchor);
        gameGraphics.drawString(text, x - 1, y + 1, anchor);
        gameGraphics.drawString(text, x + 1, y - 1, anchor);
        gameGraphics.drawString(text, x, y + 1, anchor);
        gameGraphics.drawString(text, x + 1, y, anchor);
        gameGraphics.drawString(text, x + 1, y + 1, anchor);
        gameGraphics.setColor(color);
        gameGraphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Single and dual messages share messageText, messageColor and messageTimer, so starting
     * either one restarts the other's animation and replaces its text.
     */
    public static void showMessage(final String messageText, final int messageColor) {
        UiRenderer.messageActive = true;
        UiRenderer.messageText = messageText;
        UiRenderer.messageColor = messageColor;
        GameScreen.resetInput();
        UiRenderer.messageTimer = 0;
        // Any value other than 0 or 1 takes the default grow style in updateMessage.
        UiRenderer.messageStyle = MathUtils.randomInRangeUnordered(0, 2);
    }
    
    public static void showDualMessage(final String messageText, final String subtitle, final int unused) {
        UiRenderer.dualMessageActive = true;
        UiRenderer.messageText = messageText;
        UiRenderer.subtitle = subtitle;
        UiRenderer.messageColor = 3085102;
        GameScreen.resetInput();
        UiRenderer.messageTimer = 0;
    }
    
    public static void paintButton(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int style) {
        paintStyledButton(gameGraphics, x, y, width, height, style);
    }
    
    public static void paintDiagonalBar(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int color, final int alpha) {
        setFullClip(gameGraphics);
        for (int i = 0; i < 10; ++i) {
            UiRenderer.pixelColumn[i][0] = (alpha << 24 | color);
            // Column i starts i px lower and is 10-i tall, so all bottoms meet at y+10.
            gameGraphics.drawRGB(UiRenderer.pixelColumn[i], 0, 0, x + i, y + i * 10 / 10, 1, 10 - i * 10 / 10, true);
        }
    }
    
    public static void setClip(final GameGraphics gameGraphics, final int n, final int n2, final int n3, final int n4) {
        gameGraphics.setClip(n, n2, n3, n4);
    }
    
    /**
     * Four rounded rectangles are nested, each inset 1 px, from border colour borderColor out to
     * fill fillColor. The innermost is width-6 by height-6, so sizes under about 10 px leave it
     * empty. Unknown styles use the default palette.
     */
    public static void paintStyledButton(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int style) {
        setFullClip(gameGraphics);
        int fillColor;
        int innerColor;
        int middleColor;
        int borderColor;
        switch (style) {
            case 2: {
                fillColor = 1007731;
                innerColor = 4793859;
                middleColor = 14335812;
                borderColor = 6765845;
                break;
            }
            case 1: {
                fillColor = 15122709;
                innerColor = 11963924;
                middleColor = 4053247;
                borderColor = 4268032;
                break;
            }
            case 3: {
                fillColor = 4268032;
                innerColor = 6765845;
                middleColor = 14335812;
                borderColor = 1007731;
                break;
            }
            case 4: {
                fillColor = 3881787;
                innerColor = 6710886;
                middleColor = 9473935;
                borderColor = 3881787;
                break;
            }
            case 5: {
                fillColor = 11858175;
                innerColor = 10018801;
                middleColor = 5622761;
                borderColor = 38588;
                break;
            }
            case 0: {
                fillColor = 15526577;
                innerColor = 15526577;
                middleColor = 14335812;
                borderColor = 6765845;
                break;
            }
            case 6: {
                fillColor = 4605510;
                innerColor = 4605510;
                middleColor = 14335812;
                borderColor = 6765845;
                break;
            }
            case 7: {
                fillColor = 10476018;
                innerColor = 10476018;
                middleColor = 14335812;
                borderColor = 6765845;
                break;
            }
            case 8: {
                fillColor = 16756409;
                innerColor = 15629452;
                middleColor = 15291754;
                borderColor = 13697567;
                break;
            }
            default: {
                fillColor = 15526577;
                innerColor = 6765845;
                middleColor = 14335812;
                borderColor = 1007731;
                break;
            }
        }
        paintRoundRect(gameGraphics, x, y, width, height, borderColor);
        paintRoundRect(gameGraphics, x + 1, y + 1, width - 2, height - 2, middleColor);
        paintRoundRect(gameGraphics, x + 2, y + 2, width - 4, height - 4, innerColor);
        paintRoundRect(gameGraphics, x + 3, y + 3, width - 6, height - 6, fillColor);
    }
    
    public static void paintProgressBar(final GameGraphics gameGraphics, final int x, final int y, final int unit, final int value, final int width, final int stat) {
        int shown = value;
        // The value is capped at the stat's maximum, so the fill never exceeds 70 px inside the 72
        // px outline. For example, 30 of 60 fills 35 px.
        if (value > GameState.maxStats[unit][stat + 2]) {
            shown = GameState.maxStats[unit][stat + 2];
        }
        final int barX = x + 13;
        final int barY = y + 6;
        final int fillWidth = shown * 70 / GameState.maxStats[unit][stat + 2];
        setFullClip(gameGraphics);
        paintRoundRect(gameGraphics, barX, barY, 72, 11, 0);
        paintRoundRect(gameGraphics, barX + 1, barY + 1, fillWidth, 9, GameText.hudColors[stat << 1]);
        gameGraphics.setColor(GameText.hudColors[(stat << 1) + 1]);
        gameGraphics.fillRect(barX + 1, barY + 4, fillWidth, 3);
        drawImageAt(gameGraphics, ResourceLoader.images[2], 70, 0, 6, 9, 0, x + 13 + 33, y);
        drawNumber(gameGraphics, shown, x + 13 + 33, y, 2, 2, 24);
        drawNumber(gameGraphics, GameState.maxStats[unit][stat + 2], x + 13 + 33 + 6, y, 2, 2, 20);
    }
    
    // Draws a number digit by digit from right to left using a digit strip image; returns the digit count.
    public static int drawNumber(final GameGraphics gameGraphics, int value, int x, int y, final int style, final int imageIndex, final int anchor) {
        int digits = 0;
        int rest = value;
        while (true) {
            ++digits;
            rest /= 10;
            if (rest == 0) {
                break;
            }
        }
        switch (anchor) {
            case 6: {
                x += UiRenderer.digitMetrics[style][2] * digits;
                y -= UiRenderer.digitMetrics[style][1] >> 1;
                break;
            }
            case 24: {
                break;
            }
            case 3: {
                x += UiRenderer.digitMetrics[style][2] * digits >> 1;
                y -= UiRenderer.digitMetrics[style][1] >> 1;
                break;
            }
            case 17: {
                x += UiRenderer.digitMetrics[style][2] * digits >> 1;
                break;
            }
            case 0:
            case 20: {
                x += UiRenderer.digitMetrics[style][2] * digits;
                break;
            }
            case 33: {
                x += UiRenderer.digitMetrics[style][2] * digits >> 1;
                y -= UiRenderer.digitMetrics[style][1];
                break;
            }
            case 36: {
                x += UiRenderer.digitMetrics[style][2] * digits;
                y -= UiRenderer.digitMetrics[style][1];
                break;
            }
            case 40: {
                y -= UiRenderer.digitMetrics[style][1];
                break;
            }
            case 10: {
                y -= UiRenderer.digitMetrics[style][1] >> 1;
                break;
            }
        }
        do {
            x -= UiRenderer.digitMetrics[style][2];
            gameGraphics.setClip(x, y, UiRenderer.digitMetrics[style][0], UiRenderer.digitMetrics[style][1]);
            // The strip holds digits 0 to 9 side by side, each digitMetrics[style][0] wide.
            // Shifting the image left by digit times that width, inside a one-cell clip, shows
            // just that digit.
            gameGraphics.drawImage(ResourceLoader.images[imageIndex], x - value % 10 * UiRenderer.digitMetrics[style][0], y, 20);
            value /= 10;
        } while (value != 0);
        return digits;
    }
    
    public static void paintExpBar(final GameGraphics gameGraphics, final int x, final int y, int unit) {
        if (unit < 0) {
            unit = 0;
        }
        final int exp = GameState.getExp(unit);
        final int expForLevel = GameState.expForLevel(GameState.getLevel(unit));
        setFullClip(gameGraphics);
        // The fill width is a percentage of the 100 px bar. For example, 45 of 180 exp gives 25.
        // Negative results are clamped to 0; values over 100 are not capped.
        int fillWidth = exp * 100 / expForLevel;
        if (fillWidth < 0) {
            fillWidth = 0;
        }
        paintBar(gameGraphics, x, y + 5, 14130025, 16776960, fillWidth, 100, 5);
        drawImageAt(gameGraphics, ResourceLoader.images[2], 70, 0, 6, 9, 0, x + 2 + 45, y - 4);
        drawNumber(gameGraphics, exp, x + 2 + 45, y - 4, 2, 2, 24);
        drawNumber(gameGraphics, expForLevel, x + 2 + 45 + 6, y - 4, 2, 2, 20);
    }
    
    /**
     * Three overlapping fills cut each corner by 2 px diagonally, giving a rounded look without
     * drawRoundRect.
     */
    private static void paintRoundRect(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int color) {
        gameGraphics.setColor(color);
        gameGraphics.fillRect(x, y + 2, width, height - 4);
        gameGraphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        gameGraphics.fillRect(x + 2, y, width - 4, height);
    }
    
    public static void paintScrollBar(final GameGraphics gameGraphics, final int x, final int y, final int height, final int total, final int position) {
        if (position >= 0) {
            paintStyledButton(gameGraphics, x, y, 6, height, 0);
            if (total != 0) {
                // The thumb offset is (height-6)*position/total and its height is (height-6)/total+3.
                // For example, height 100, total 10, position 3 gives offset 28 and height 12. When
                // total is 0 the thumb is skipped, avoiding a division by zero, and a negative
                // position draws nothing.
                paintStyledButton(gameGraphics, x + 1, y + 2 + (height - 6) * 10000 * position / total / 10000, 4, (height - 6) / total + 1 + 2, 5);
            }
        }
    }
    
    public static void fillRect(final GameGraphics gameGraphics, final int x, final int y, final int width, final int height, final int color) {
        setFullClip(gameGraphics);
        gameGraphics.setColor(color);
        gameGraphics.fillRect(x, y, width, height);
    }
    
    public static void paintMainPanel(final GameGraphics gameGraphics) {
        paintPanel(gameGraphics, 76, 136, 208, 208, 0);
    }
    
    /**
     * Nothing is drawn until the level is ready. Slot 2 also paints sprite 5.
     */
    public static void paintSelection(final GameGraphics gameGraphics) {
        if (!ScriptPlayer.memberSelecting) {
            return;
        }
        drawImage(gameGraphics, ResourceLoader.spareImage, 0, 180, 240, 3);
        setFullClip(gameGraphics);
        for (int i = 0; i < UiRenderer.slotVisible.length; ++i) {
            if (UiRenderer.slotVisible[i] == 1) {
                ResourceLoader.spriteArray[i].paint(gameGraphics);
                if (i == 2) {
                    ResourceLoader.spriteArray[5].paint(gameGraphics);
                }
            }
        }
        // selectionMap must map the selected index into 0-5, the rows of slotOffsets. The cursor
        // steps 4 px left every 8 animation ticks.
        drawImageAt(gameGraphics, ResourceLoader.imageC, 0, 0, 18, 16, 0, UiRenderer.slotOffsets[UiRenderer.selectionMap[ScriptPlayer.selectedMember]][0] + 130 - (GameScreen.animTick >> 3 << 2), UiRenderer.slotOffsets[UiRenderer.selectionMap[ScriptPlayer.selectedMember]][1] + 180);
    }
    
    public static void setFullClip(final GameGraphics gameGraphics) {
        gameGraphics.setClip(0, 0, 360, 640);
    }
    
    /**
     * Style 0 grows the box vertically only, style 1 horizontally only, and any other style both
     * ways. For example, at timer 4 the combined style reaches 188 x 40.
     */
    public static void updateMessage(final GameGraphics gameGraphics) {
        if (!UiRenderer.messageActive) {
            return;
        }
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
            // Messages with this suffix close on their own once the timer reaches 40, about 36
            // frames after the box is full. Every other message waits for the key in consumeKey.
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
    
    /**
     * The box grows for 6 frames to 188 x 60, then both lines stay until the key is consumed.
     */
    public static void updateDualMessage(final GameGraphics gameGraphics) {
        if (!UiRenderer.dualMessageActive) {
            return;
        }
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

/*
 * Each getFont call builds a fresh Paint from the family set by init, the style bits and a pixel
 * size, and stores its line height from the font metrics. Widths are measured with that Paint, and
 * GameGraphics.setFont copies it, so drawn text matches the measured widths.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The MIDP Font of the game: the device's own typeface at a pixel size chosen by the J2ME size
 * (SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16). The face is not used. Widths are measured with the
 * same Paint that GameGraphics draws the text with.
 */
public final class GameFont {
   private static Typeface typeface;

   final Paint paint;
   private final int height;

   private GameFont(int style, int size) {
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // STYLE_BOLD 1 and STYLE_ITALIC 2 have the values of Typeface.BOLD and Typeface.ITALIC.
      this.paint.setTypeface(Typeface.create(GameFont.typeface, style & 3));
      // SIZE_SMALL 8 gives 14 px text and SIZE_LARGE 16 gives 18 px; anything else, SIZE_MEDIUM 0
      // included, gives 16 px.
      this.paint.setTextSize(size == 8 ? 14 : (size == 16 ? 18 : 16));
      Paint.FontMetrics fm = this.paint.getFontMetrics();
      // ascent is negative and descent positive, so the difference is the full box, rounded to
      // whole pixels.
      this.height = Math.round(fm.descent - fm.ascent);
   }

   public static void init() {
      GameFont.typeface = Typeface.DEFAULT;
   }

   public static GameFont getFont(int face, int style, int size) {
      return new GameFont(style, size);
   }

   /** The height of the font box: from the top of the ascent to the bottom of the descent. */
   public int getHeight() {
      return this.height;
   }

   public int charWidth(char c) {
      return this.substringWidth(String.valueOf(c), 0, 1);
   }

   public int substringWidth(String s, int offset, int len) {
      // Measures the characters from offset to offset + len, rounded to the nearest pixel.
      return Math.round(this.paint.measureText(s, offset, offset + len));
   }
}

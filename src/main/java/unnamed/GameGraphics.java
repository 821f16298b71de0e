/*
 * Draws on one Canvas over the image's Bitmap with two Paints: paint for shapes, and textPaint for
 * text. textPaint is copied from the font on setFont and gets the current colour just before each
 * string. The clip lives in the canvas save stack, one level deep. Hairlines and outlines are
 * shifted half a pixel so they land on pixel centres, as MIDP integer coordinates expect.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The MIDP Graphics of the game on a mutable image's Bitmap. Colour, font and clip stay until
 * changed. Anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32; 0 means TOP|LEFT.
 */
public final class GameGraphics {
   private final Canvas canvas;
   private final Paint paint = new Paint();
   private final Paint textPaint = new Paint();
   private GameFont font;
   private int color = 0xFF000000;

   GameGraphics(Bitmap bitmap) {
      this.canvas = new Canvas(bitmap);
      // No antialiasing, so fills and straight lines stay pixel-sharp.
      this.paint.setAntiAlias(false);
   }

   /** The android Canvas under this context, for the flipped drawing of DirectUtils. */
   public Canvas getCanvas() {
      return this.canvas;
   }

   /** Replaces the clip (it does not intersect with the previous one). */
   public void setClip(int x, int y, int w, int h) {
      // Restoring to count 1 drops any earlier clip back to the whole bitmap, and save gives the
      // next call a level to drop. A negative w or h clamps to 0 and leaves an empty clip that
      // draws nothing.
      this.canvas.restoreToCount(1);
      this.canvas.save();
      this.canvas.clipRect(x, y, x + Math.max(w, 0), y + Math.max(h, 0));
   }

   /** 0xRRGGBB, always opaque. */
   public void setColor(int rgb) {
      // The top byte is forced to 0xFF, so any alpha bits in rgb are ignored.
      this.color = 0xFF000000 | rgb;
      this.paint.setColor(this.color);
   }

   public void setFont(GameFont f) {
      this.font = f;
      this.textPaint.set(f.paint);
   }

   /** Zero or negative sizes draw nothing. */
   public void fillRect(int x, int y, int w, int h) {
      if (w > 0 && h > 0) {
         this.paint.setStyle(Paint.Style.FILL);
         this.canvas.drawRect(x, y, x + w, y + h, this.paint);
      }
   }

   /** Both end points are drawn, so a zero-length line is one pixel. */
   public void drawLine(int x1, int y1, int x2, int y2) {
      this.paint.setStyle(Paint.Style.FILL);
      if (x1 == x2 || y1 == y2) {
         // Horizontal and vertical lines are filled rectangles that include both ends: (2, 5) to
         // (6, 5) covers x 2 to 6, five pixels.
         this.canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, this.paint);
      } else {
         // A hairline may leave out either end, so both are drawn as points.
         this.canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, this.paint);
         this.canvas.drawPoint(x1 + 0.5f, y1 + 0.5f, this.paint);
         this.canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, this.paint);
      }
   }

   /** The outline covers (w + 1) x (h + 1) pixels. */
   public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
      this.paint.setStyle(Paint.Style.STROKE);
      // MIDP arc sizes are diameters, so they are halved into android radii.
      this.canvas.drawRoundRect(new RectF(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f), arcW / 2f, arcH / 2f, this.paint);
   }

   /** TOP and BOTTOM are the edges of the font box (GameFont.getHeight), not the baseline. */
   public void drawString(String s, int x, int y, int anchor) {
      // A font must have been set; the width comes from that font's own Paint.
      int w = this.font.substringWidth(s, 0, s.length());
      if ((anchor & 1) != 0) {
         // HCENTER is checked first and wins over RIGHT.
         x -= w / 2;
      } else if ((anchor & 8) != 0) {
         x -= w;
      }
      if ((anchor & 32) != 0) {
         // BOTTOM moves y up one font box so it becomes the box top; VCENTER is not applied to
         // text.
         y -= this.font.getHeight();
      }
      this.textPaint.setColor(this.color);
      // ascent is negative, so the baseline sits below the box top: with ascent -13 and y 100, the
      // baseline is at 113.
      this.canvas.drawText(s, x, y - this.textPaint.getFontMetrics().ascent, this.textPaint);
   }

   public void drawImage(GameImage img, int x, int y, int anchor) {
      if ((anchor & 1) != 0) {
         x -= img.getWidth() / 2;
      } else if ((anchor & 8) != 0) {
         x -= img.getWidth();
      }
      if ((anchor & 2) != 0) {
         y -= img.getHeight() / 2;
      } else if ((anchor & 32) != 0) {
         y -= img.getHeight();
      }
      // A null paint draws the bitmap unscaled at whole-pixel offsets.
      this.canvas.drawBitmap(img.getBitmap(), x, y, null);
   }

   /**
    * Draws w x h ARGB values; row r starts at offset + r * scanlength, so scan length 0 repeats the
    * one row on every line. Without processAlpha every pixel is opaque.
    */
   public void drawRGB(int[] argb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
      if (w <= 0 || h <= 0) {
         return;
      }
      // With scan length 0 only one row is copied, which the stretch below repeats on every line.
      int rows = scanlength == 0 ? 1 : h;
      int[] pixels = new int[w * rows];
      for (int r = 0; r < rows; ++r) {
         for (int c = 0; c < w; ++c) {
            int p = argb[offset + r * scanlength + c];
            // OR-ing 0xFF000000 makes the pixel opaque whatever its alpha was.
            pixels[r * w + c] = processAlpha ? p : p | 0xFF000000;
         }
      }
      // A fresh bitmap is built on every call from the copied values, so later changes to argb do
      // not reach this draw.
      Bitmap b = Bitmap.createBitmap(pixels, w, rows, Bitmap.Config.ARGB_8888);
      // A single row is stretched to h lines; without a paint there is no filtering.
      this.canvas.drawBitmap(b, null, new Rect(x, y, x + w, y + h), null);
   }
}

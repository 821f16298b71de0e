// Stands in for the phone maker's UI library (com.nokia.mid.ui), which no registry serves. Written
// from the game's calls: DirectUtils.d(g).a(image, x, y, anchor, manipulation).
package com.nokia.mid.ui;

import android.graphics.Canvas;

import unnamed.GameGraphics;
import unnamed.GameImage;

public final class DirectUtils {
   private final GameGraphics g;

   private DirectUtils(GameGraphics g) {
      this.g = g;
   }

   /** The flipping drawer for a graphics context (the screen's or a mutable image's). */
   public static DirectUtils d(GameGraphics g) {
      return new DirectUtils(g);
   }

   /**
    * Draws the whole image mirrored left-right (0x2000), top-bottom (0x4000) or both (0x6000)
    * inside its own box, which is placed by the anchor as GameGraphics.drawImage places it.
    */
   public void a(GameImage img, int x, int y, int anchor, int manipulation) {
      int w = img.getWidth();
      int h = img.getHeight();
      if ((anchor & 1) != 0) {
         x -= w / 2;
      } else if ((anchor & 8) != 0) {
         x -= w;
      }
      if ((anchor & 2) != 0) {
         y -= h / 2;
      } else if ((anchor & 32) != 0) {
         y -= h;
      }
      Canvas c = this.g.getCanvas();
      c.save();
      // Only the two flip bits are read; the real DirectGraphics also rotates by 90, 180 or 270
      // degrees, which this stub ignores.
      c.scale((manipulation & 0x2000) != 0 ? -1 : 1, (manipulation & 0x4000) != 0 ? -1 : 1, x + w / 2f, y + h / 2f);
      c.drawBitmap(img.getBitmap(), x, y, null);
      c.restore();
   }
}

/*
 * Owns one Bitmap per image and builds it four ways: decoding a resource stream, decoding a byte
 * range, copying ARGB values, or filling a blank bitmap white. getGraphics creates a single
 * GameGraphics on first call and hands the same one to every later caller, so its colour, font and
 * clip carry over between them. Size, pixel reads and the raw Bitmap come straight from that
 * Bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * The MIDP Image of the game on an android Bitmap: immutable when decoded or built from ARGB
 * values, mutable (white, drawable through getGraphics) when made by createImage(w, h).
 */
public final class GameImage {
   private final Bitmap bitmap;
   private GameGraphics graphics;

   private GameImage(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

   /** A PNG of the game's resources, by absolute path such as "/u/1.png". */
   public static GameImage createImage(String path) throws IOException {
      InputStream in = MIDPHelper.h(path);
      try {
         Bitmap b = BitmapFactory.decodeStream(in);
         // BitmapFactory answers null for data it cannot decode; that becomes an IOException
         // naming the path.
         if (b == null) {
            throw new IOException("Not an image: " + path);
         }
         return new GameImage(b);
      } finally {
         // The stream is closed even when decoding fails.
         in.close();
      }
   }

   /** A PNG held in data[offset..offset+length); palette transparency (tRNS) becomes alpha. */
   public static GameImage decodeImage(byte[] data, int offset, int length) {
      Bitmap b = BitmapFactory.decodeByteArray(data, offset, length);
      if (b == null) {
         // Undecodable bytes surface as an unchecked exception here, unlike the path variant's
         // IOException.
         throw new IllegalArgumentException("Not an image");
      }
      return new GameImage(b);
   }

   /**
    * As in MIDP, argb must hold w * h values, or ArrayIndexOutOfBoundsException is thrown. Without
    * processAlpha every pixel is opaque.
    */
   public static GameImage createRGBImage(int[] argb, int w, int h, boolean processAlpha) {
      int[] pixels = argb;
      if (!processAlpha) {
         // Copied into a new array so the OR does not change the caller's values.
         pixels = new int[w * h];
         for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb[i] | 0xFF000000;
         }
      }
      return new GameImage(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
   }

   /** A mutable image, filled white. */
   public static GameImage createImage(int w, int h) {
      Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      // MIDP mutable images start white, so the bitmap is erased to white.
      b.eraseColor(Color.WHITE);
      return new GameImage(b);
   }

   /** The one drawing context of a mutable image; an immutable image throws IllegalStateException. */
   public GameGraphics getGraphics() {
      if (this.graphics == null) {
         // Built on first use; every later call returns the same context.
         this.graphics = new GameGraphics(this.bitmap);
      }
      return this.graphics;
   }

   public int getWidth() {
      return this.bitmap.getWidth();
   }

   public int getHeight() {
      return this.bitmap.getHeight();
   }

   public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int w, int h) {
      // The argument order matches MIDP getRGB: row stride, then source x, y and size.
      this.bitmap.getPixels(argb, offset, scanlength, x, y, w, h);
   }

   /** The pixels, for the view that shows a mutable screen image. */
   public Bitmap getBitmap() {
      return this.bitmap;
   }
}

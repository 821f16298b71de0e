/*
 * Checks GameImage and GameGraphics against MIDP drawing rules on small images, a PNG built in
 * memory, and ResourceLoader's two screen filters. Pixels are read back with getRGB into an int
 * array indexed y * width + x.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
   private static final int WHITE = 0xFFFFFFFF;

   @Test
   public void drawsByTheMidpRules() throws Exception {
      GameImage screen = GameImage.createImage(40, 40);
      GameGraphics g = screen.getGraphics();
      int[] px = new int[40 * 40];

      // A 4x2 image at HCENTER|VCENTER (3) covers x 18..21, y 19..20.
      int[] red = new int[8];
      Arrays.fill(red, 0xFFFF0000);
      g.drawImage(GameImage.createRGBImage(red, 4, 2, false), 20, 20, 3);
      screen.getRGB(px, 0, 40, 0, 0, 40, 40);
      assertEquals(0xFFFF0000, px[19 * 40 + 18]);
      assertEquals(0xFFFF0000, px[20 * 40 + 21]);
      assertEquals(WHITE, px[19 * 40 + 17]);
      assertEquals(WHITE, px[19 * 40 + 22]);
      assertEquals(WHITE, px[18 * 40 + 18]);
      assertEquals(WHITE, px[21 * 40 + 18]);

      // Text at BOTTOM|RIGHT (40) stays inside its font box, which ends just before (39, 39);
      // the descender of 'g' shows that BOTTOM is not the baseline.
      GameFont font = GameText.font;
      g.setFont(font);
      g.setColor(0);
      g.drawString("0g", 39, 39, 40);
      screen.getRGB(px, 0, 40, 0, 0, 40, 40);
      int inked = 0;
      // Only rows 22 and below are scanned, so the red block drawn earlier in rows 19 and 20 is
      // not counted.
      for (int y = 22; y < 40; ++y) {
         for (int x = 0; x < 40; ++x) {
            if (px[y * 40 + x] != WHITE) {
               ++inked;
               assertTrue(x >= 39 - font.substringWidth("0g", 0, 2) && x < 39);
               assertTrue(y >= 39 - font.getHeight() && y < 39);
            }
         }
      }
      assertTrue(inked > 0);

      // The clip cuts a fill off; the next setClip replaces it rather than narrowing it.
      g.setClip(0, 0, 5, 5);
      // The colour is still black from the text, so the fill is black; the 5 by 5 clip keeps only
      // x and y 2 to 4 of it.
      g.fillRect(2, 2, 10, 10);
      g.setClip(0, 30, 10, 10);
      // If setClip narrowed the old clip, the new clip at y 30 to 39 would not overlap the old one
      // at 0 to 4, and the line could not appear.
      g.drawLine(0, 35, 0, 35);
      // A single half-transparent black value with scan length 0, drawn 1 wide and 3 tall at (5,
      // 31) with alpha processing on.
      g.drawRGB(new int[] {0x80000000}, 0, 0, 5, 31, 1, 3, true);
      screen.getRGB(px, 0, 40, 0, 0, 40, 40);
      assertEquals(0xFF000000, px[4 * 40 + 4]);
      assertEquals(WHITE, px[5 * 40 + 5]);
      // A zero-length line is one pixel, and scan length 0 repeats the row on each line.
      assertEquals(0xFF000000, px[35 * 40]);
      assertEquals(WHITE, px[35 * 40 + 1]);
      assertEquals(px[31 * 40 + 5], px[33 * 40 + 5]);
      // Half-transparent black over white leaves the blue channel near 0x7F, allowing 1 either
      // way.
      assertEquals(0x7F, px[33 * 40 + 5] & 0xFF, 1);
      assertEquals(WHITE, px[34 * 40 + 5]);

      // A palette PNG whose entry 0 is transparent (tRNS) decodes to alpha 0.
      byte[] png = palettePng();
      GameImage decoded = GameImage.decodeImage(png, 0, png.length);
      decoded.getRGB(px, 0, 2, 0, 0, 2, 1);
      assertEquals(0, px[0] >>> 24);
      assertEquals(0xFF0000FF, px[1]);
   }

   /** 2x1 pixels, palette {red, blue}, entry 0 fully transparent. */
   private static byte[] palettePng() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      // The PNG signature, then an IHDR for 2 by 1 pixels, bit depth 8, colour type 3 (palette),
      // and no interlace.
      data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
      chunk(data, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0});
      chunk(data, "PLTE", new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
      chunk(data, "tRNS", new byte[] {0});
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      DeflaterOutputStream d = new DeflaterOutputStream(z);
      // One scanline: filter byte 0, then palette indices 0 and 1.
      d.write(new byte[] {0, 0, 1});
      d.close();
      chunk(data, "IDAT", z.toByteArray());
      chunk(data, "IEND", new byte[0]);
      return out.toByteArray();
   }

   /**
    * Each chunk is written as its length, type and body, followed by the CRC-32 of the type and
    * body, as PNG requires.
    */
   private static void chunk(DataOutputStream data, String type, byte[] body) throws IOException {
      CRC32 crc = new CRC32();
      crc.update(type.getBytes("US-ASCII"));
      crc.update(body);
      data.writeInt(body.length);
      data.writeBytes(type);
      data.write(body);
      data.writeInt((int) crc.getValue());
   }

   @Test
   public void screenFiltersCoverTheGameViewOfTheBackBuffer() {
      GameImage screen = GameImage.createImage(360, 640);
      GameGraphics g = screen.getGraphics();
      g.setColor(0xC80000);
      g.fillRect(0, 0, 360, 640);
      int[] px = new int[1];
      // The filtered image is 480 rows high, so its bottom-right pixel is read at (359, 479).
      GameImage grey = ResourceLoader.toGrayscale(screen);
      assertEquals(480, grey.getHeight());
      grey.getRGB(px, 0, 1, 359, 479, 1, 1);
      assertEquals(0xFF3B3B3B, px[0]);
      ResourceLoader.weightChannels(screen).getRGB(px, 0, 1, 359, 479, 1, 1);
      // For this red fill, weightChannels keeps red at the grey filter's level of 0x3B and leaves
      // green and blue at 0.
      assertEquals(0xFF3B0000, px[0]);
   }
}

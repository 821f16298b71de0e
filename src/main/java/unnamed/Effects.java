/*
 * Keeps the overlay in static fields. fadeTo sets the start level, target and step and raises
 * state. Each draw paints the colour at the current level, then moves the level one step toward
 * the target, clamped so it stops exactly on it.
 */
package unnamed;

/**
 * The colour overlay that script command 40 fades over the map scene and command 41 colours.
 * Levels are in percent of full cover: 0 is clear and 100 the plain colour.
 */
public final class Effects {

   /**
    * 1 while there is something to draw: a fade running, or held at a level above 0.
    */
   public static byte state = 0;
   public static byte colorR = 0;
   public static byte colorG = 0;
   public static byte colorB = 0;

   private static int level = 0;
   private static int target = 0;
   private static int step = 0;

   /**
    * Fades from one level to another by step each drawn frame; the script goes on meanwhile.
    * For example, (0, 100, 10) covers the view in ten frames and (100, 0, 10) uncovers it.
    */
   public static void fadeTo(byte from, byte to, byte step) {
      Effects.level = from;
      Effects.target = to;
      Effects.step = step;
      Effects.state = 1;
   }

   /**
    * Covers the 360x480 view at the current level, then moves the level one step on. A fade that
    * ends at 0 stops drawing.
    */
   public static void draw(GameGraphics g) {
      // The percent becomes an alpha of 0-255: level 50 gives 127 and 100 gives 255.
      UiRenderer.fillAlphaRect(g, 0, 0, 360, 480, (colorR & 0xFF) << 16 | (colorG & 0xFF) << 8 | colorB & 0xFF, level * 255 / 100);
      if (level < target) {
         level = Math.min(level + step, target);
      } else {
         level = Math.max(level - step, target);
      }
      // A fade that ends above 0 keeps state at 1 and holds the cover. (100, 0, 10) draws levels
      // 100 down to 10, and state drops as the level reaches 0, so the clear frame is never drawn.
      if (level == 0 && target == 0) {
         state = 0;
      }
   }
}

/*
 * Base for the game's Robolectric tests: launch builds GameActivity, and press and the subclasses'
 * helpers send key events to it and advance the game with StartApp.frames. The checks then read
 * static game state and GameScreen.screenImage. Helpers that wait, such as untilState, run a
 * bounded number of frames and then assert, so a test fails rather than hangs.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** What the game's tests share: the launcher activity, keys pressed as a user would, the screen. */
@RunWith(GameTestRunner.class)
public abstract class GamePlay {
   GameActivity activity;

   void launch() {
      activity = Robolectric.buildActivity(GameActivity.class).setup().get();
      // A frame runs after setup, so the title scene and its pixels are already in place when
      // launch returns.
      StartApp.frames(1);
   }

   void press(String name) {
      int code = StartApp.keyCode(name);
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      // Both down and up are sent before the frame runs, so that one frame sees the press and the
      // key is no longer held afterwards.
      StartApp.frames(1);
   }

   static int lightPixels(int x0, int y0, int x1, int y1) {
      Bitmap b = GameScreen.screenImage.getBitmap();
      int n = 0;
      for (int y = y0; y < y1; y++) {
         for (int x = x0; x < x1; x++) {
            int p = b.getPixel(x, y);
            // A pixel counts as light when red and green are above 200 and blue is above 120; the
            // rectangle includes x0 and y0 and excludes x1 and y1.
            if ((p >> 16 & 0xFF) > 200 && (p >> 8 & 0xFF) > 200 && (p & 0xFF) > 120) {
               n++;
            }
         }
      }
      return n;
   }

   /** True when the screen's rectangle has the same pixels as the picture painted by draw. */
   static boolean shows(int x0, int y0, int x1, int y1, Painter draw) {
      // The expected picture is painted on a fresh 360 by 640 image and compared pixel by pixel
      // inside the rectangle; the first difference returns false.
      GameImage expected = GameImage.createImage(360, 640);
      draw.paint(expected.getGraphics());
      Bitmap b = GameScreen.screenImage.getBitmap();
      for (int y = y0; y < y1; y++) {
         for (int x = x0; x < x1; x++) {
            if (b.getPixel(x, y) != expected.getBitmap().getPixel(x, y)) {
               return false;
            }
         }
      }
      return true;
   }

   interface Painter {
      void paint(GameGraphics g);
   }

   void untilState(int state, int frames) {
      // Stops early once the state is reached; after at most the given number of frames, the
      // assertion fails if the state was not reached.
      for (int i = 0; i < frames && GameScreen.currentScene != state; i++) {
         StartApp.frames(1);
      }
      assertEquals(state, GameScreen.currentScene);
   }

   /** Loads the stage of progress with the party at (x, y), until the player has control. */
   void toStage(int progress, int x, int y) {
      // Writing the stage and spawn point and then changing to state 7 loads that stage with the
      // party at (x, y).
      GameScreen.stage = (byte) progress;
      GameState.spawnX = x;
      GameState.spawnY = y;
      GameScreen.changeState(7);
      untilState(10, 10);
   }

   /** On the title, continue the last save (slot 1) until the player has control. */
   void continueLastSave() {
      assertEquals(1, GameScreen.currentScene);
      press("DOWN");
      press("FIRE");
      press("FIRE");
      untilState(10, 10);
   }

   /** A new game from the title, with the opening event played through: the player has control. */
   void newGameInControl() {
      launch();
      press("FIRE");
      untilState(9, 10);
      for (int i = 0; i < 30 && GameScreen.currentScene != 10; i++) {
         press("FIRE");
      }
      assertEquals(10, GameScreen.currentScene);
   }
}

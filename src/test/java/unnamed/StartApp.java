/*
 * Also serves the other tests. keyCode turns key names into Android key codes, and frames(n) lets
 * n frames of time pass on Robolectric's paused main looper, running whatever is scheduled within
 * that time.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Starts the app in Robolectric, presses the keys named in -Dkeys (comma-separated, in order: 0-9,
 * LEFT, RIGHT, UP, DOWN, FIRE, MENU for the left soft key, BACK for the right one), and writes what
 * the screen shows to the PNG file named in -Dpng. Each key is followed by a second of frames.
 */
@RunWith(GameTestRunner.class)
public class StartApp {
   /**
    * NAMES and CODES are parallel: the name at index i maps to the code at index i.
    */
   private static final String[] NAMES = {"LEFT", "RIGHT", "UP", "DOWN", "FIRE", "MENU", "BACK"};
   private static final int[] CODES = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
         KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SOFT_LEFT, KeyEvent.KEYCODE_SOFT_RIGHT};

   static int keyCode(String name) {
      // A single digit maps by offset from KEYCODE_0, since Android's digit codes are consecutive:
      // "7" gives KEYCODE_0 + 7.
      if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
         return KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
      }
      for (int i = 0; i < NAMES.length; i++) {
         if (NAMES[i].equals(name)) {
            return CODES[i];
         }
      }
      throw new IllegalArgumentException("Unknown key: " + name);
   }

   static void frames(int n) {
      // Each frame is FRAME_DELAY milliseconds, multiplied as a long. idleFor runs every task that
      // falls due within that span.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) GameActivity.FRAME_DELAY * n));
   }

   @Test
   public void start() throws Exception {
      GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
      // Twenty frames let the activity finish starting before the first key.
      frames(20);
      String keys = System.getProperty("keys", "");
      for (String name : keys.split(",")) {
         if (name.trim().length() > 0) {
            // Names are trimmed and upper-cased, so "fire" works, and empty entries such as a
            // trailing comma are skipped. An unknown name throws from keyCode.
            int code = keyCode(name.trim().toUpperCase());
            // Down and up are sent back to back, with no frame between them.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            frames(20);
         }
      }
      Bitmap shown = Bitmap.createBitmap(GameScreen.screenImage.getBitmap(), 0, 0, 360, 480);
      FileOutputStream out = new FileOutputStream(System.getProperty("png", "screen.png"));
      shown.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
   }
}

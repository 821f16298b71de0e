/*
 * Wires the android lifecycle to the static GameScreen. onCreate publishes the activity and
 * initialises the game; onResume starts a frame that reposts itself every 50 ms on the main
 * looper; onPause and onDestroy stop it and the audio. Each frame steps the game, then invalidates
 * the view, which scales the back buffer into the window. Key events become key bits, and unmapped
 * keys go on to the default handling.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

/**
 * The launcher: shows GameScreen's 360x480 view scaled to fit, turns the phone's keys into the
 * game's key bits and runs GameScreen's frames on the main looper.
 */
public class GameActivity extends Activity {
   /** Milliseconds between two frames. */
   public static final int FRAME_DELAY = 50;

   /**
    * On the main looper, frames run on the same thread as key events and drawing, so GameScreen's
    * statics are touched from one thread.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Rect source = new Rect(0, 0, 360, 480);
   private final Rect target = new Rect();
   private View view;
   private boolean running = false;

   private final Runnable frame = new Runnable() {
      public void run() {
         // After stop clears running, a frame that is already running does not post another.
         if (running) {
            GameScreen.step();
            view.invalidate();
            handler.postDelayed(this, FRAME_DELAY);
         }
      }
   };

   @Override
   protected void onCreate(Bundle state) {
      super.onCreate(state);
      // Set before GameScreen.init, whose settings read goes through RecordStore.
      ActivityHolder.setActivity(this);
      GameScreen.init();
      this.view = new View(this) {
         @Override
         protected void onDraw(Canvas canvas) {
            // The largest 3:4 rectangle that fits, centred.
            int w = Math.min(getWidth(), getHeight() * 3 / 4);
            // On a 1080x1920 window: w = min(1080, 1440) = 1080 and h = 1440, centred with 240 px
            // above and below.
            int h = w * 4 / 3;
            target.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            // The source rect takes only the top 360x480 of the 360x640 back buffer, so the 160 px
            // strip below is never shown.
            canvas.drawBitmap(GameScreen.screenImage.getBitmap(), source, target, null);
         }
      };
      this.view.setFocusable(true);
      setContentView(this.view);
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.running = true;
      // Music restarts on every resume because stop silences it on pause.
      ResourceLoader.playMusic(ResourceLoader.musicTrack);
      this.handler.post(this.frame);
   }

   @Override
   protected void onPause() {
      stop();
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      stop();
      super.onDestroy();
   }

   private void stop() {
      this.running = false;
      this.handler.removeCallbacks(this.frame);
      ResourceLoader.stopAudioIfPlaying();
   }

   /** Digits 0-9 are bits 0-9; left, right, up, down and centre 12-16; left soft 17, right soft 18. */
   static int keyBits(int keyCode) {
      if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
         // Relies on KEYCODE_0 to KEYCODE_9 being consecutive: KEYCODE_7 gives 1 << 7.
         return 1 << (keyCode - KeyEvent.KEYCODE_0);
      }
      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
         return 1 << 12;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
         return 1 << 13;
      case KeyEvent.KEYCODE_DPAD_UP:
         return 1 << 14;
      case KeyEvent.KEYCODE_DPAD_DOWN:
         return 1 << 15;
      case KeyEvent.KEYCODE_DPAD_CENTER:
         return 1 << 16;
      case KeyEvent.KEYCODE_SOFT_LEFT:
      // MENU and BACK double as the soft keys on phones without them.
      case KeyEvent.KEYCODE_MENU:
         return 1 << 17;
      case KeyEvent.KEYCODE_SOFT_RIGHT:
      case KeyEvent.KEYCODE_BACK:
         return 1 << 18;
      default:
         return 0;
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      int bits = keyBits(keyCode);
      if (bits == 0) {
         return super.onKeyDown(keyCode, event);
      }
      GameScreen.keyPressed(bits);
      // Handled keys are not passed on, so BACK acts as the right soft key instead of leaving the
      // activity.
      return true;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      int bits = keyBits(keyCode);
      if (bits == 0) {
         return super.onKeyUp(keyCode, event);
      }
      GameScreen.keyReleased(bits);
      return true;
   }
}

// Stand-in for MMAPI's javax.microedition.media.control.VolumeControl (JSR 135): the volume of
// one player on the phone's audio device. It keeps the level and the mute setting; no sound.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public final class VolumeControl implements Control {

   private int level = 100;
   private boolean muted;

   /** Levels run from 0 to 100; others are clamped. Answers the level that was set. */
   public int setLevel(int level) {
      this.level = Math.max(0, Math.min(100, level));
      // MMAPI also posts VOLUME_CHANGED to player listeners; this stub does not.
      return this.level;
   }

   public void setMute(boolean mute) {
      this.muted = mute;
   }
}

// Stand-in for MMAPI's javax.microedition.media.Player (JSR 135) on the phone's audio device:
// it keeps the player's state, loop count and volume, and plays no sound. The device named
// realize and prefetch ar() and as().
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public final class Player {

   // The MMAPI state numbers
   private static final int CLOSED = 0;
   private static final int UNREALIZED = 100;
   private static final int REALIZED = 200;
   private static final int PREFETCHED = 300;
   private static final int STARTED = 400;

   private int state = UNREALIZED;
   private int loopCount = 1;
   private VolumeControl volume;

   Player() {
   }

   /** Realize: the player gets its controls. */
   public void ar() throws MediaException {
      this.checkOpen();
      if (this.state == UNREALIZED) {
         this.volume = new VolumeControl();
         this.state = REALIZED;
      }
   }

   /** Prefetch, realizing first when needed. */
   public void as() throws MediaException {
      this.ar();
      if (this.state == REALIZED) {
         this.state = PREFETCHED;
      }
   }

   /** -1 loops for ever. */
   public void setLoopCount(int count) {
      // Any count is taken here, while MMAPI throws IllegalArgumentException for 0 and
      // IllegalStateException while started.
      this.checkOpen();
      this.loopCount = count;
   }

   public void start() throws MediaException {
      this.as();
      this.state = STARTED;
   }

   public void stop() throws MediaException {
      this.checkOpen();
      if (this.state == STARTED) {
         this.state = PREFETCHED;
      }
   }

   public void close() {
      this.state = CLOSED;
      this.volume = null;
   }

   public int getState() {
      return this.state;
   }

   /** Controls exist from realize on; a name without a package means this package's control/. */
   public Control getControl(String type) {
      if (this.state == UNREALIZED || this.state == CLOSED) {
         throw new IllegalStateException("player is not realized");
      }
      // A null type gives null here, unlike MMAPI, which throws IllegalArgumentException.
      if ("VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type)) {
         return this.volume;
      }
      return null;
   }

   private void checkOpen() {
      if (this.state == CLOSED) {
         throw new IllegalStateException("player is closed");
      }
   }
}

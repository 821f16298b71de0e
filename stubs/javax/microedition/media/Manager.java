// Stand-in for MMAPI's javax.microedition.media.Manager (JSR 135): makes a Player on the phone's
// audio device for the given data and content type. The stand-in device plays no sound.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

   private Manager() {
   }

   public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
      if (stream == null) {
         throw new IllegalArgumentException("stream is null");
      }
      // The type is ignored here; MMAPI throws MediaException for content it cannot play.
      return new Player();
   }
}

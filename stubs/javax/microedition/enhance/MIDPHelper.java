// Stands in for the emulator layer that served the J2ME jar's resources to the game.
package javax.microedition.enhance;

import java.io.IOException;
import java.io.InputStream;

import unnamed.ActivityHolder;
import unnamed.ResourceUtils;

public final class MIDPHelper {
   /**
    * Opens a resource by absolute jar path, e.g. "/n/1.hy" is the asset "abresource/n/1.hy". A
    * missing resource throws FileNotFoundException.
    */
   public static InputStream h(String path) throws IOException {
      String name = path.startsWith("/") ? path.substring(1) : path;
      return ActivityHolder.getActivity().getAssets().open(ResourceUtils.getResourcePath(name));
   }
}

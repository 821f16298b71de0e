/*
 * Declares only close, so code handed any connection can release it.
 */
package unnamed;

import java.io.IOException;

/** A connection that the device opens for FileAccess.openFile. */
public interface DeviceConnection {
   void close() throws IOException;
}

/*
 * Connection contract for creating a Message from a type string and sending it, with string
 * constants named for binary, multipart and text messages.
 */
package unnamed;

import java.io.InterruptedIOException;

public interface MessageConnection extends FileConnection {
   String BINARY_MESSAGE = "binary";
   String MULTIPART_MESSAGE = "multipart";
   String TEXT_MESSAGE = "text";

   void send(Message message) throws InterruptedIOException;

   Message newMessage(String type);
}

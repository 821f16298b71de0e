/*
 * Message type whose content is read as a raw byte array through getBytes.
 */
package unnamed;

public interface BinaryMessage extends Message {
   byte[] getBytes();
}

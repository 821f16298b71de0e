/*
 * Message type whose content is a String, read with getText and replaced with setText.
 */
package unnamed;

public interface TextMessage extends Message {
   String getText();

   void setText(String text);
}

package unnamed;

/** A message that a MessageConnection makes and sends: TextMessage or BinaryMessage. */
public interface Message {
}

/*
 * Empty RecordStoreException subtype; catching RecordStoreException also catches it.
 */
package unnamed;

public class InvalidRecordIDException extends RecordStoreException {
}

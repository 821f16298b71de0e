/*
 * Empty RecordStoreException subtype, caught along with every other record-store error.
 */
package unnamed;

public class RecordStoreNotOpenException extends RecordStoreException {
}

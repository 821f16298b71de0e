/*
 * Checked exception at the root of the record-store errors; it adds no members.
 */
package unnamed;

public class RecordStoreException extends Exception {
}

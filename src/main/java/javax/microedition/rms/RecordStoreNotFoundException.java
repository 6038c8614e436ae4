/*
 * Thrown by openRecordStore, with the store's name as its message.
 */
package javax.microedition.rms;

/** Opening a store that does not exist without asking to create it. */
public class RecordStoreNotFoundException extends RecordStoreException {
	public RecordStoreNotFoundException(String message) {
		super(message);
	}
}

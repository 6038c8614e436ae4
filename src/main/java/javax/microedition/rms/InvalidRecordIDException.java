/*
 * Thrown by getRecord and setRecord; as a RecordStoreException, it is caught by the same handlers.
 */
package javax.microedition.rms;

/** A record id the store does not hold. */
public class InvalidRecordIDException extends RecordStoreException {
	public InvalidRecordIDException(String message) {
		super(message);
	}
}

/*
 * Extends Message with a byte payload that is read and replaced through accessors.
 */
package javax.wireless.messaging;

/** A message whose payload is bytes. */
public interface BinaryMessage extends Message {
	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}

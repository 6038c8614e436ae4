/*
 * Persists each MIDP record store as one binary file and holds its records in a Hashtable keyed by
 * id. openRecordStore builds a fresh instance on every call, which reads the file, creates it
 * empty or refuses. addRecord and setRecord go through put, which copies the bytes and rewrites
 * the whole file with write. read and write share one layout.
 */
package javax.microedition.rms;

import android.content.Context;

import com.nordanex.achieve.AndroidSystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A MIDP record store kept as one file in the app's private storage (the "rms" directory). Every
 * change is written through at once, so a save outlives the process whether or not the store is
 * closed. Record ids start at 1.
 */
public class RecordStore {
	private final File file;
	private final Hashtable records = new Hashtable();
	/**
	 * Saved in the file, so a reopened store keeps counting from where it stopped rather than
	 * reusing ids.
	 */
	private int nextId = 1;

	private RecordStore(File file) {
		this.file = file;
	}

	private static File directory() {
		return AndroidSystem.getActivity().getDir("rms", Context.MODE_PRIVATE);
	}

	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException {
		// Each call builds its own instance, so two opens of one name hold separate in-memory
		// copies.
		RecordStore store = new RecordStore(new File(directory(), recordStoreName));
		try {
			if (store.file.exists()) {
				store.read();
			} else if (createIfNecessary) {
				// Creating writes the empty layout at once: nextId 1 and a record count of 0.
				store.write();
			} else {
				// This is not an IOException, so it passes through the handler below unchanged.
				throw new RecordStoreNotFoundException(recordStoreName);
			}
		} catch (IOException e) {
			throw new RecordStoreException(recordStoreName + ": " + e);
		}
		return store;
	}

	/** Null when there is no store, as in MIDP. */
	public static String[] listRecordStores() {
		String[] names = directory().list();
		// File.list answers null when the directory cannot be read, and an empty list is also
		// turned into null.
		return names == null || names.length == 0 ? null : names;
	}

	public int getNumRecords() {
		return records.size();
	}

	public byte[] getRecord(int recordId) throws InvalidRecordIDException {
		byte[] data = (byte[]) records.get(Integer.valueOf(recordId));
		if (data == null) {
			throw new InvalidRecordIDException("no record " + recordId);
		}
		// A copy, so changing the returned array does not alter the stored record.
		return data.clone();
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		// The id is taken before writing, so a failed write still uses it up and leaves the record
		// in memory.
		int recordId = nextId++;
		put(recordId, data, offset, numBytes);
		return recordId;
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
		if (!records.containsKey(Integer.valueOf(recordId))) {
			throw new InvalidRecordIDException("no record " + recordId);
		}
		put(recordId, newData, offset, numBytes);
	}

	/** The store was written with every change, so there is nothing left to do. */
	public void closeRecordStore() {
	}

	private void put(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
		byte[] copy = new byte[numBytes];
		System.arraycopy(data, offset, copy, 0, numBytes);
		records.put(Integer.valueOf(recordId), copy);
		try {
			write();
		} catch (IOException e) {
			throw new RecordStoreException(file.getName() + ": " + e);
		}
	}

	/** Layout: next id, record count, then id, length and bytes of each record. */
	private void read() throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			nextId = in.readInt();
			for (int count = in.readInt(); count > 0; count--) {
				int recordId = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				records.put(Integer.valueOf(recordId), data);
			}
		} finally {
			in.close();
		}
	}

	private void write() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(nextId);
			out.writeInt(records.size());
			// Hashtable order is unspecified, but read restores each record by its stored id, so
			// the order does not matter.
			for (Enumeration e = records.keys(); e.hasMoreElements();) {
				Integer recordId = (Integer) e.nextElement();
				byte[] data = (byte[]) records.get(recordId);
				out.writeInt(recordId.intValue());
				out.writeInt(data.length);
				out.write(data);
			}
		} finally {
			out.close();
		}
	}
}

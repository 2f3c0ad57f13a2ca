/*
 * Static helpers for MIDP record stores and bundled resources. Each store helper opens the named
 * store, does one operation and closes it. Any exception becomes a return value instead of
 * propagating.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStores {
	public static final boolean create(String storeName) {
		try {
			// Opening with the create flag true makes the store if it does not exist yet.
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final void delete(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}
	}

	public static final boolean exists(String storeName) {
		try {
			// The create flag is false, so a missing store throws and the method reports false.
			RecordStore store = RecordStore
					.openRecordStore(storeName, false);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final int appendRecord(String storeName, byte[] data) {
		// Stays -1 when opening or adding fails.
		int recordId = -1;
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			recordId = store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return recordId;
		} catch (Exception e) {
			return recordId;
		}
	}

	public static final boolean writeRecord(String storeName, int recordId,
			byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			store.setRecord(recordId, data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final byte[] readRecord(String storeName, int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			byte[] data = new byte[store.getRecordSize(recordId)];
			store.getRecord(recordId, data, 0);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			// A store opened before the failure is closed again.
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception closeFailure) {
			}
			// A one-byte array holding -1 marks a failed read.
			return new byte[] { -1 };
		}
	}

	public static final DataInputStream readResource(String resourceName) {
		try {
			// The lookup goes through the class of the String argument, so a name without a
			// leading "/" is resolved relative to that class's package.
			return new DataInputStream(resourceName.getClass()
					.getResourceAsStream(resourceName));
		} catch (Exception e) {
			return null;
		}
	}
}

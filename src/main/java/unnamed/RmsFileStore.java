/*
 * Stores named byte arrays as records in a record store. Each record starts with a 32-byte header
 * holding the name zero-padded, followed by the data. open scans every record to build recordIds,
 * which maps names to record ids, and fileNames, which keeps the names in order. writeFile,
 * readFile and deleteFile look names up through that index and keep both structures in step with
 * the store.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RMS based file store. Stores "files" as RMS records with a fixed-size
 * header (the file name as 32 bytes US-ASCII, zero padded) followed by the
 * payload bytes.
 */
public final class RmsFileStore {

	public String recordName;
	public RecordStore recordStore;
	/**
	 * A value of 1 appends new names to fileNames; any other value puts them first. open always
	 * sets 2.
	 */
	public int insertOrder = 2;
	public Vector fileNames;
	public Hashtable recordIds;

	public RmsFileStore(String name) {
		this.recordName = name;
		fileNames = new Vector();
		insertOrder = 2;
	}

	/**
	 * Open the store.
	 */
	public final void open() throws RecordStoreException {
		openInternal(2);
	}

	/**
	 * A null or empty name throws before anything is opened. If loading the index fails, the store
	 * is closed, the index is emptied, and the error is thrown again as a RecordStoreException.
	 */
	private void openInternal(final int sortOrder) throws RecordStoreException {
		insertOrder = sortOrder;
		String errMsg = null;
		if (recordName != null && recordName.length() > 0) {
			try {
				recordStore = RecordStore.openRecordStore(recordName, true);
				recordIds = loadIndex();
			} catch (Exception ex) {
				errMsg = ex.getMessage();
				closeAndReset();
				throw new RecordStoreException(errMsg);
			}
		} else {
			errMsg = "INVALID NAME";
			throw new RecordStoreException(errMsg);
		}
	}

	/**
	 * Errors from closing are swallowed. If close throws, recordIds is left as it was.
	 */
	public final void closeAndReset() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
			recordIds = new Hashtable();
		} catch (Exception e) {
		}
	}

	/**
	 * Data must not be empty, because records of 32 bytes or less are rejected by readFile and
	 * loadIndex. For example, the name "notes" with 10 data bytes gives a 42-byte record, where
	 * bytes 5 to 31 are zero.
	 */
	public final void writeFile(final String fileName, final byte[] fileData) throws RecordStoreException {
		try {
			checkFileName(fileName);
			if (fileData == null || fileData.length <= 0) {
				throw new RecordStoreException("INVALID DATA");
			}

			final byte[] rawName = encodeFileName(fileName);
			final byte[] recordBytes = new byte[rawName.length + fileData.length];
			int c = 0;
			// Names pass checkFileName first, so they have at most 24 characters and
			// encodeFileName returns a full 32-byte header.
			for (c = 0; c < 32; c++) {
				recordBytes[c] = rawName[c];
			}
			for (c = 32; c < recordBytes.length; c++) {
				recordBytes[c] = fileData[c - 32];
			}

			// An existing name overwrites its own record and leaves fileNames unchanged.
			if (exists(fileName)) {
				final int recordId = ((Integer) recordIds.get(fileName)).intValue();
				recordStore.setRecord(recordId, recordBytes, 0, recordBytes.length);
			} else {
				final int recordId = recordStore.addRecord(recordBytes, 0, recordBytes.length);
				recordIds.put(fileName, new Integer(recordId));
				if (insertOrder == 1) {
					fileNames.addElement(fileName);
				} else {
					fileNames.insertElementAt(fileName, 0);
				}
			}
		} catch (Exception e) {
			// Every failure, including name and data checks, is rethrown with the original
			// exception's text prefixed.
			throw new RecordStoreException(e + " " + e.getMessage());
		}
	}

	public final byte[] readFile(final String fileName) throws RecordStoreException {
		try {
			checkFileName(fileName);
			if (!exists(fileName)) {
				throw new RecordStoreException("FILE " + fileName + " DOES NOT EXIST");
			}
			final int recordId = ((Integer) recordIds.get(fileName)).intValue();
			final byte[] recordBytes = recordStore.getRecord(recordId);
			// The result is a copy of everything after the 32-byte header.
			if (recordBytes != null && recordBytes.length > 32) {
				SystemUtils.collectGarbage();
				final byte[] fileData = new byte[recordBytes.length - 32];
				for (int c = 0; c < fileData.length; c++) {
					fileData[c] = recordBytes[32 + c];
				}
				return fileData;
			} else {
				throw new RecordStoreException("FILE " + fileName + " INVALID CONTENT");
			}
		} catch (Throwable e) {
			throw new RecordStoreException(e + " " + e.getMessage());
		}
	}

	public final void deleteFile(final String fileName) throws RecordStoreException {
		try {
			checkFileName(fileName);
			if (!exists(fileName)) {
				throw new RecordStoreException("FILE " + fileName + " DOES NOT EXIST");
			}
			final int recordId = ((Integer) recordIds.get(fileName)).intValue();
			recordStore.deleteRecord(recordId);
			recordIds.remove(fileName);
			// removeElement removes only the first matching entry.
			fileNames.removeElement(fileName);
		} catch (Exception ex) {
			throw new RecordStoreException(ex.getMessage());
		}
	}

	private static void checkFileName(final String fileName) throws RecordStoreException {
		// A name that is null or longer than 24 characters is rejected. An empty name passes.
		if (fileName == null || fileName.length() > 24) {
			throw new RecordStoreException("INVALID FILENAME");
		}
	}

	private byte[] encodeFileName(final String fileName) throws RecordStoreException {
		byte[] rawName = null;
		try {
			checkFileName(fileName);
			rawName = fileName.getBytes("US-ASCII");
			if (rawName.length == 32) {
				return rawName;
			} else if (rawName.length > 32) {
				throw new RecordStoreException("FILE NAME TOO BIG");
			} else {
				final byte[] fullName = new byte[32];
				int c = 0;
				for (c = 0; c < rawName.length; c++) {
					fullName[c] = rawName[c];
				}
				for (c = rawName.length; c < 32; c++) {
					fullName[c] = 0;
				}
				return fullName;
			}
		} catch (Exception ex) {
			throw new RecordStoreException(ex.getMessage());
		}
	}

	private static String decodeFileName(final byte[] rawName) throws RecordStoreException {
		try {
			if (rawName != null && rawName.length >= 32) {
				// the name ends at the first zero byte of the header
				for (int c = 0; c < 32; c++) {
					if (rawName[c] == 0) {
						return new String(rawName, 0, c, "US-ASCII");
					}
				}
				// If no zero byte is found, all 32 header bytes form the name.
				return new String(rawName, "US-ASCII");
			} else {
				throw new RecordStoreException("INVALID RAWNAME");
			}
		} catch (Exception ex) {
			throw new RecordStoreException(ex.getMessage());
		}
	}

	/**
	 * Records are enumerated with no filter or comparator, so fileNames follows the enumeration
	 * order. A single record of 32 bytes or less aborts the whole load. If two records share a
	 * name, the later id wins in the index and the name appears twice in fileNames.
	 */
	private Hashtable loadIndex() throws RecordStoreException {
		final Hashtable index = new Hashtable();
		fileNames = new Vector();
		try {
			final RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				final int recordId = e.nextRecordId();
				final byte[] rawData = recordStore.getRecord(recordId);
				if (rawData != null && rawData.length > 32) {
					final byte[] rawName = new byte[32];
					int c = 0;
					for (c = 0; c < 32; c++) {
						rawName[c] = rawData[c];
					}
					final String fileName = decodeFileName(rawName);
					index.put(fileName, new Integer(recordId));
					if (insertOrder == 1) {
						fileNames.addElement(fileName);
					} else {
						fileNames.insertElementAt(fileName, 0);
					}
				} else {
					throw new RecordStoreException("INVALID HEADER");
				}
			}
			return index;
		} catch (Exception ex) {
			throw new RecordStoreException(ex.getMessage());
		}
	}

	/**
	 * recordIds is null until open runs, so calling this earlier throws NullPointerException.
	 */
	public final boolean exists(final String fileName) {
		return recordIds.containsKey(fileName);
	}
}

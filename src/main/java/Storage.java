/*
 * Keeps string settings in one MIDP record store, as records of "!" plus a two-character key
 * followed by the value; write("un", "abc") stores "!unabc". read, write and delete locate the
 * record with findRecord. read drops the first three characters, so it works only for
 * two-character keys like the ones used elsewhere. Failures are swallowed: read returns null,
 * delete false, and write does nothing.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Storage {
    // basic storage model is bare bones key-value store
    // keys are prefixed by !
    public static String STORE_NAME = "MidnightOil";
    
    /**
     * Null when opening failed; the other methods then fail inside their catch blocks and give
     * null, -1, false or nothing.
     */
    private static RecordStore store;

    public static synchronized void open() {
        try {
            // Passing true creates the store if it does not exist yet.
            store = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (RecordStoreException e) {
            store = null;
        }
    }

    public static synchronized void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static String read(String id) {
        int recordNum = findRecord("!" + id);
        if (recordNum > 0) {
            try {
                return (new String(store.getRecord(recordNum))).substring(3);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }
    
    public static void write(String key, String value) {
        key = "!" + key;
        String storeText = key+value;
        byte[] storeData = storeText.getBytes();
        int len = storeData.length;
        int rec = findRecord(key);
        try {
            // Replaces the value of an existing key in place; otherwise adds a new record.
            if (rec > 0) {
                store.setRecord(rec, storeData, 0, len);
            } else {
                store.addRecord(storeData, 0, len);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Delete a record by its key name.  Returns
     * false if no such record exists, else true.
     */
    public static boolean delete(String name) {
		int rec = findRecord("!" + name);
        // Deletion errors are ignored, and true is still returned once the key was found.
        if (rec < 0) 
            return false;
        else {
            try {
                store.deleteRecord(rec);
            } catch (Exception e) {}
            return true;
        }
    }
    
	// searches the recordstore from the last record id down,
	// skipping ids of deleted records
    private static int findRecord(String id) {
        int numRecs;
        byte[] data;
	try	{
            // Record IDs start at 1, so this is the highest ID given out. The scan returns the
            // highest-numbered record whose text begins with the prefixed key.
            numRecs = store.getNextRecordID() - 1;
            for (int counter = numRecs; counter > 0; --counter) {
                try {
                    data = store.getRecord(counter);
                } catch (InvalidRecordIDException e) {
                    continue;
                }
                if ((new String(data)).startsWith(id)) {
                    return counter;
                }
            }
	} catch (Exception e) { }
	return -1;
    }
} // EOF

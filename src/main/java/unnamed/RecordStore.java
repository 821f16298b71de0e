/*
 * Keeps a named set of byte-array records in a HashMap keyed by integer id, and writes the whole
 * set to one file after every change. openStore loads or creates the file and marks the store
 * open. Each public accessor first checks the open flag, then rereads the file when the version
 * number stored there is higher than the one in memory. Each save increments that version before
 * writing. The file holds a header of version, save time, last id and record count, followed by
 * id, length and bytes for each record, and readStore reads them back in the same order.
 */
package unnamed;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class RecordStore {
   public static final int AUTHMODE_ANY = 1;
   public static final int AUTHMODE_PRIVATE = 0;
   public static final String LOG_TAG = "RMS";
   private static final String PREFIX = "rms_";
   private int totalDataSize;
   /**
    * Highest id handed out so far. addRecord increments it before use, so a fresh store's first
    * record gets id 1, and the value is kept in the file header.
    */
   private int lastRecordId;
   private long lastModified;
   private boolean open;
   /**
    * Save counter that reloadIfNewer compares with the first int of the file; writeStore
    * increments it on every save.
    */
   private int version;
   private HashSet listeners = new HashSet();
   private HashMap records = new HashMap();
   private String name;

   private RecordStore(String name) {
      this.name = name;
   }

   /**
    * Reads the file when it exists, otherwise writes an empty store at once when createIfNecessary
    * is set. Any failure is only logged and surfaces as RecordStoreException.
    */
   public static RecordStore openStore(String name, boolean createIfNecessary) throws RecordStoreException {
      // The file name is the rms_ prefix plus the store name; when the file is missing and
      // creation is allowed, an empty store is saved at once.
      RecordStore store = new RecordStore(name);
      if(StorageHelper.fileExists("rms_" + name)) {
         try {
            DataInputStream in = new DataInputStream(StorageHelper.openFile("rms_" + name));
            try {
               store.readStore(in);
            } finally {
               in.close();
            }
         } catch (Exception e) {
            Log.e("RMS", e.toString());
            throw new RecordStoreException();
         }
      } else if(!createIfNecessary) {
         throw new RecordStoreException();
      } else {
         try {
            store.saveToFile();
         } catch (Exception e) {
            Log.e("RMS", e.toString());
            throw new RecordStoreException();
         }
      }

      // The open flag is set only after loading or creating succeeded; every public method checks
      // it through isOpen before doing anything else.
      store.open = true;
      return store;
   }

   private synchronized void readStore(DataInputStream in) throws IOException {
      // Field order here must match writeStore exactly, or every later field and record is
      // misread.
      this.version = in.readInt();
      this.lastModified = in.readLong();
      this.lastRecordId = in.readInt();
      int count = in.readInt();

      for(int i = 0; i < count; ++i) {
         int recordId = in.readInt();
         int length = in.readInt();
         byte[] data = new byte[length];
         in.readFully(data);
         // Records are put into the existing map by id, which is not cleared first.
         this.records.put(Integer.valueOf(recordId), data);
      }

      this.updateTotalDataSize();
   }

   private synchronized void writeStore(DataOutputStream out) throws IOException {
      // The version goes up before it is written, so after a save memory and file agree and
      // reloadIfNewer finds nothing newer.
      ++this.version;
      out.writeInt(this.version);
      // The save time is taken from the clock now, not from lastModified.
      out.writeLong(System.currentTimeMillis());
      out.writeInt(this.lastRecordId);
      out.writeInt(this.records.size());
      Iterator it = this.records.entrySet().iterator();

      while(it.hasNext()) {
         Map.Entry entry = (Map.Entry)it.next();
         out.writeInt(((Integer)entry.getKey()).intValue());
         byte[] data = (byte[])entry.getValue();
         out.writeInt(data.length);
         out.write(data);
      }

   }

   /**
    * Sums the lengths of all cached records; records of 3 and 5 bytes give 8.
    */
   private void updateTotalDataSize() {
      this.totalDataSize = 0;

      int length;
      for(Iterator it = this.records.values().iterator(); it.hasNext(); this.totalDataSize += length) {
         byte[] data = (byte[])it.next();
         length = data.length;
      }

   }

   private synchronized void reloadIfNewer() {
      if(StorageHelper.fileExists("rms_" + this.name)) {
         try {
            DataInputStream in = new DataInputStream(StorageHelper.openFile("rms_" + this.name));
            // Only the leading version int is read at first. The whole file is reread only when
            // that int is larger, for example file version 4 against memory version 3. Any read
            // error is logged and the cached records stay as they are.
            int storedVersion = in.readInt();
            in.close();
            if(storedVersion > this.version) {
               in = new DataInputStream(StorageHelper.openFile("rms_" + this.name));
               try {
                  this.readStore(in);
               } finally {
                  in.close();
               }
            }
         } catch (Exception e) {
            Log.e("RMS", e.toString());
         }
      }

   }

   private synchronized void saveToFile() throws IOException {
      String fileName = StorageHelper.fileNameFor("rms_" + this.name);
      // Mode 0 is Context.MODE_PRIVATE, which replaces the file's previous contents rather than
      // appending.
      FileOutputStream fileOut = ActivityHolder.getActivity().openFileOutput(fileName + ".dat", 0);
      DataOutputStream out = new DataOutputStream(fileOut);
      try {
         this.writeStore(out);
         out.flush();
      } finally {
         out.close();
      }
      this.updateTotalDataSize();
   }

   /**
    * Returns true or throws; callers ignore the result and use the call only as a guard.
    */
   private boolean isOpen() throws RecordStoreNotOpenException {
      if(!this.open) {
         Log.e("RMS", "RecordStoreNotOpenException");
         throw new RecordStoreNotOpenException();
      } else {
         return this.open;
      }
   }

   public final int getRecordSize(int recordId) throws InvalidRecordIDException, RecordStoreNotOpenException {
      this.isOpen();
      this.reloadIfNewer();
      if(!this.records.containsKey(Integer.valueOf(recordId))) {
         throw new InvalidRecordIDException();
      } else {
         return ((byte[])this.records.get(Integer.valueOf(recordId))).length;
      }
   }

   public final byte[] getRecord(int recordId) throws InvalidRecordIDException, RecordStoreNotOpenException {
      this.isOpen();
      this.reloadIfNewer();
      if(!this.records.containsKey(Integer.valueOf(recordId))) {
         throw new InvalidRecordIDException();
      } else {
         // The array held in the map is returned as it is, not a copy.
         return (byte[])this.records.get(Integer.valueOf(recordId));
      }
   }

   public final void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
      this.isOpen();
      this.reloadIfNewer();
      // Only existing ids can be replaced; an unknown id throws InvalidRecordIDException before
      // anything changes.
      if(!this.records.containsKey(Integer.valueOf(recordId))) {
         throw new InvalidRecordIDException();
      } else {
         this.records.remove(Integer.valueOf(recordId));
         // numBytes bytes are copied from data starting at offset, so later changes to the
         // caller's array do not reach the record; offset 2 with numBytes 3 takes data[2] to
         // data[4].
         byte[] copy = new byte[numBytes];
         System.arraycopy(data, offset, copy, 0, numBytes);
         this.records.put(Integer.valueOf(recordId), copy);

         try {
            this.saveToFile();
         } catch (Exception e) {
            // A failed save is reported as RecordStoreException, but the new bytes are already in
            // the map.
            throw new RecordStoreException();
         }

         // listeners are walked but not notified
         Iterator it = this.listeners.iterator();

         while(it.hasNext()) {
            it.next();
         }

      }
   }

   public final int getNumRecords() throws RecordStoreNotOpenException {
      this.isOpen();
      this.reloadIfNewer();
      return this.records.size();
   }

   public final int getNextRecordId() throws RecordStoreNotOpenException {
      this.isOpen();
      this.reloadIfNewer();
      // Reports the id addRecord would return next without reserving it, for example 6 when
      // lastRecordId is 5.
      return this.lastRecordId + 1;
   }

   public final void closeRecordStore() throws RecordStoreNotOpenException {
      this.isOpen();
      this.reloadIfNewer();
      // Listeners, records and name are dropped and the flag cleared, so every public method
      // afterwards throws RecordStoreNotOpenException through isOpen.
      this.listeners.clear();
      this.listeners = null;
      this.records.clear();
      this.open = false;
      this.records = null;
      this.name = null;
      System.gc();
   }

   public final int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
      this.isOpen();
      this.reloadIfNewer();
      // The id advances before the copy and the save, so a failed save still uses up the id in
      // memory.
      ++this.lastRecordId;
      byte[] copy = new byte[numBytes];
      // A zero-length record skips the copy and is stored as an empty array.
      if(numBytes != 0) {
         System.arraycopy(data, offset, copy, 0, numBytes);
      }

      this.records.put(Integer.valueOf(this.lastRecordId), copy);

      try {
         this.saveToFile();
      } catch (Exception e) {
         throw new RecordStoreException();
      }

      // listeners are walked but not notified
      Iterator it = this.listeners.iterator();

      while(it.hasNext()) {
         it.next();
      }

      return this.lastRecordId;
   }
}

/*
 * Exercises RecordStore, which keeps each named store as a file under the activity's files
 * directory, such as rms_broken.dat for store broken. Record ids start at 1 and rise. Adding and
 * setting copy a slice of the given array, and a new instance opened on the same name reads what
 * an earlier one wrote. Failures surface as MIDP exception types: for an unknown id, a closed
 * store, a missing store opened without create, and a failed write.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
   @Before
   public void setUp() {
      // RecordStore reaches its files through the activity in ActivityHolder, so each test
      // installs a fresh Robolectric one.
      ActivityHolder.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
   }

   @Test
   public void recordsAreWrittenAndReadBackByANewInstance() throws Exception {
      RecordStore store = RecordStore.openStore("save", true);
      assertEquals(0, store.getNumRecords());
      assertEquals(1, store.getNextRecordId());
      // Offset 1 and length 3 copy {1, 2, 3} and skip the 9, and the first id is 1.
      int id = store.addRecord(new byte[] {9, 1, 2, 3}, 1, 3);
      assertEquals(1, id);
      assertArrayEquals(new byte[] {1, 2, 3}, store.getRecord(id));
      // Offset 2 and length 2 replace the record with {7, 8}, so its size becomes 2.
      store.setRecord(id, new byte[] {0, 0, 7, 8}, 2, 2);
      assertEquals(2, store.getRecordSize(id));
      store.closeRecordStore();

      RecordStore again = RecordStore.openStore("save", true);
      assertEquals(1, again.getNumRecords());
      // After one add, the reopened store reports 2 as the next id.
      assertEquals(2, again.getNextRecordId());
      assertArrayEquals(new byte[] {7, 8}, again.getRecord(id));
   }

   @Test
   public void closedStoreAndUnknownIdThrow() throws Exception {
      RecordStore store = RecordStore.openStore("other", true);
      try {
         store.getRecord(5);
         fail();
      } catch (InvalidRecordIDException expected) {
      }
      store.closeRecordStore();
      try {
         store.getNumRecords();
         fail();
      } catch (RecordStoreNotOpenException expected) {
      }
   }

   @Test
   public void aStoreIsSavedOnNewerPlatformsAndAMissingOneIsMadeOnlyWhenAskedFor() throws Exception {
      // Platforms from API 24 on refuse world-readable files.
      ActivityHolder.getActivity().getApplicationInfo().targetSdkVersion = 35;
      // Creating and writing must work under target SDK 35. Opening a missing store with create
      // false throws and leaves no file behind.
      RecordStore.openStore("made", true).addRecord(new byte[] {1}, 0, 1);
      try {
         RecordStore.openStore("missing", false);
         fail();
      } catch (RecordStoreException expected) {
      }
      assertFalse(StorageHelper.fileExists("rms_missing"));
   }

   @Test
   public void twoInstancesOfOneStoreKeepEachOthersRecords() throws Exception {
      RecordStore first = RecordStore.openStore("shared", true);
      RecordStore second = RecordStore.openStore("shared", true);
      // Ids run 1 then 2 across the two instances, and each write survives the other instance's
      // later write, so both see one record list.
      assertEquals(1, first.addRecord(new byte[] {1}, 0, 1));
      assertEquals(2, second.addRecord(new byte[] {2}, 0, 1));
      second.setRecord(2, new byte[] {3}, 0, 1);
      first.setRecord(1, new byte[] {4}, 0, 1);
      RecordStore again = RecordStore.openStore("shared", true);
      assertArrayEquals(new byte[] {4}, again.getRecord(1));
      assertArrayEquals(new byte[] {3}, again.getRecord(2));
   }

   @Test
   public void aFailedSaveIsReportedAsAnError() throws Exception {
      RecordStore store = RecordStore.openStore("broken", true);
      store.addRecord(new byte[] {1}, 0, 1);
      File file = new File(ActivityHolder.getActivity().getFilesDir(), "rms_broken.dat");
      // The file is replaced by a directory of the same name, so the next write cannot succeed and
      // setRecord must throw.
      assertTrue(file.delete() && file.mkdir());
      try {
         store.setRecord(1, new byte[] {2}, 0, 1);
         fail();
      } catch (RecordStoreException expected) {
      }
   }
}

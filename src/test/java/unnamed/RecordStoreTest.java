package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
   @Before
   public void setUp() {
      ActivityHolder.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
   }

   @Test
   public void recordsAreWrittenAndReadBackByANewInstance() throws Exception {
      RecordStore store = RecordStore.openStore("save", true);
      assertEquals(0, store.getNumRecords());
      assertEquals(1, store.getNextRecordId());
      int id = store.addRecord(new byte[] {9, 1, 2, 3}, 1, 3);
      assertEquals(1, id);
      assertArrayEquals(new byte[] {1, 2, 3}, store.getRecord(id));
      store.setRecord(id, new byte[] {0, 0, 7, 8}, 2, 2);
      assertEquals(2, store.getRecordSize(id));
      store.closeRecordStore();

      RecordStore again = RecordStore.openStore("save", true);
      assertEquals(1, again.getNumRecords());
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
}

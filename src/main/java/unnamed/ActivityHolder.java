/*
 * Holds one static activity. GameActivity.onCreate sets it before the game starts, and it stays
 * until set again.
 */
package unnamed;

import android.app.Activity;

/** Keeps the running activity for the classes that need a context: RecordStore and ResourceUtils. */
public final class ActivityHolder {
   private static Activity activity;

   public static Activity getActivity() {
      return activity;
   }

   public static void setActivity(Activity a) {
      activity = a;
   }
}

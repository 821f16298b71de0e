/*
 * Checks the feedback activity, the click listeners and AgentUpdateThread under Robolectric. The
 * feedback checks read the JSON a job sent from the kept list, and the install check reads the
 * intent the application started.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import com.mobclick.android.UmengFeedback;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
   private final Application app = RuntimeEnvironment.getApplication();

   /**
    * Takes the last entry of the kept list, which is the JSON added by the action just performed.
    */
   private JSONObject lastSent() {
      return UmengFeedback.N().kept.get(UmengFeedback.N().kept.size() - 1);
   }

   @Test
   public void submitSendsBothPositionsAndTheTextThenFinishes() throws Exception {
      UmengFeedback screen = Robolectric.buildActivity(UmengFeedback.class).setup().get();
      // Selections 1 and 2 and the text come back as the app, category and content fields of the
      // sent JSON, and the submit click also finishes the activity.
      UmengFeedback.a(screen).setSelection(1);
      UmengFeedback.b(screen).setSelection(2);
      UmengFeedback.c(screen).setText("too hard");
      screen.findViewById(com.androidbox.game.R.id.feedback_submit).performClick();
      JSONObject sent = lastSent();
      assertEquals(1, sent.getInt("app"));
      assertEquals(2, sent.getInt("category"));
      assertEquals("too hard", sent.getString("content"));
      assertTrue(screen.isFinishing());
   }

   @Test
   public void feedbackButtonRunsTheAgentsJob() throws Exception {
      new FeedbackClickListener(this.app, "key1", "chan1").onClick(null, DialogInterface.BUTTON_POSITIVE);
      JSONObject sent = lastSent();
      // The appkey and channel given to the listener, along with the application's package name,
      // all end up in the sent JSON.
      assertEquals("key1", sent.getString("appkey"));
      assertEquals("chan1", sent.getString("channel"));
      assertEquals(this.app.getPackageName(), sent.getString("package"));
   }

   @Test
   public void eitherInstallButtonInstallsTheFile() {
      File apk = new File(this.app.getFilesDir(), "update.apk");
      int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
      // getNextStartedActivity takes one intent from the queue, so each pass reads the intent
      // started by its own click.
      for (int i = 0; i < buttons.length; i++) {
         new InstallClickListener(this.app, apk).onClick(null, buttons[i]);
         Intent started = Shadows.shadowOf(this.app).getNextStartedActivity();
         assertEquals(Intent.ACTION_VIEW, started.getAction());
         assertEquals(Uri.fromFile(apk), started.getData());
         assertEquals("application/vnd.android.package-archive", started.getType());
      }
   }

   @Test
   public void updateThreadAnswersTrueUntilTheJobHasRunThenFalse() throws Exception {
      com.mobclick.android.a agent = new com.mobclick.android.a(this.app, "key", "p", "v", "", "chan");
      // runThread starts the thread and joins it, so each assertion after it sees that run
      // completed.
      runThread(agent);
      assertTrue(com.mobclick.android.a.e(agent));
      agent.e();
      runThread(agent);
      assertFalse(com.mobclick.android.a.e(agent));
      runThread(agent);
      assertFalse(com.mobclick.android.a.e(agent));
   }

   private static void runThread(com.mobclick.android.a agent) throws InterruptedException {
      Thread t = new AgentUpdateThread(agent);
      t.start();
      t.join();
   }
}

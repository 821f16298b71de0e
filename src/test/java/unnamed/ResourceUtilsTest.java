/*
 * Checks that ResourceUtils finds bitmaps and raw ids by resource name, and checks its string
 * helpers for rectangles and paths.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {
   @Test
   public void loadsResourcesByName() throws Exception {
      ActivityHolder.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
      Bitmap icon = ResourceUtils.loadBitmap("icon");
      assertNotNull(icon);
      // A second load of the same name gives the very same Bitmap, so loadBitmap caches.
      // loadBitmaps splits a comma list and trims the spaces around the names.
      assertSame(icon, ResourceUtils.loadBitmap("icon"));
      Bitmap[] both = ResourceUtils.loadBitmaps("icon, icon");
      assertEquals(2, both.length);
      assertNotNull(both[1]);
      assertEquals(com.androidbox.game.R.raw.placeholder, ResourceUtils.getRawId("placeholder"));
      // Unknown names throw IOException, both for bitmaps and for raw ids.
      try {
         ResourceUtils.loadBitmap("nothing_here");
         fail();
      } catch (IOException expected) {
      }
      try {
         ResourceUtils.getRawId("nothing_here");
         fail();
      } catch (IOException expected) {
      }
   }

   @Test
   public void parsesRectsAndPaths() {
      // The four numbers are left, top, width and height: 10 + 30 = 40 and 20 + 40 = 60 give the
      // right and bottom edges.
      assertEquals(new Rect(10, 20, 40, 60), ResourceUtils.parseRect("10, 20, 30, 40"));
      assertEquals("abresource/n/1.hy", ResourceUtils.getResourcePath("n/1.hy"));
      // The parent keeps its trailing slash. A name with no slash has an empty parent and is its
      // own file name.
      assertEquals("a/b/", ResourceUtils.getParentPath("a/b/c.png"));
      assertEquals("c.png", ResourceUtils.getFileName("a/b/c.png"));
      assertEquals("", ResourceUtils.getParentPath("c.png"));
      assertEquals("c.png", ResourceUtils.getFileName("c.png"));
   }
}

/*
 * Checks that Configuration reads comma-separated key:value pairs, splits each pair at its first
 * colon only, ignores a leading space, and leaves a pair with no colon unset.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
   @Test
   public void parsesPairsKeepingColonsInValues() {
      Configuration c = new Configuration(" screen:360x480,url:sms://1:2,broken");
      assertEquals("360x480", c.get("screen"));
      assertEquals("sms://1:2", c.get("url"));
      assertNull(c.get("broken"));
   }
}

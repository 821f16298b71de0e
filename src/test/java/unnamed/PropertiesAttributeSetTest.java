/*
 * Checks that PropertiesAttributeSet looks each attribute up in a Properties table under namespace
 * plus name, so "ns:" and "label" find "ns:label". Each typed getter gives its default when the
 * key is absent.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Properties;
import org.junit.Test;

public class PropertiesAttributeSetTest {
   @Test
   public void answersByNamespaceAndNameWithDefaults() {
      Properties p = new Properties();
      p.setProperty("ns:label", "Start");
      // Stored as TRUE in capitals, yet read back as true.
      p.setProperty("ns:visible", "TRUE");
      p.setProperty("ns:size", "12");
      p.setProperty("ns:scale", "1.5");
      p.setProperty("ns:keys", "c");
      p.setProperty("ns:other", "d");
      PropertiesAttributeSet set = new PropertiesAttributeSet(p);
      assertEquals("Start", set.getAttributeValue("ns:", "label"));
      assertTrue(set.getAttributeBooleanValue("ns:", "visible", false));
      assertEquals(12, set.getAttributeIntValue("ns:", "size", 0));
      assertEquals(1.5f, set.getAttributeFloatValue("ns:", "scale", 0f), 0f);
      String[] options = {"a", "b", "c"};
      // The list getter gives the value's index in options: c is at 2, while d, not among the
      // options, gives the default -1.
      assertEquals(2, set.getAttributeListValue("ns:", "keys", options, 0));
      assertEquals(-1, set.getAttributeListValue("ns:", "other", options, -1));
      // An unknown namespace matches no key, so the plain getter gives null.
      assertNull(set.getAttributeValue("other:", "label"));
      assertTrue(set.getAttributeBooleanValue("ns:", "absent", true));
      assertEquals(7, set.getAttributeIntValue("ns:", "absent", 7));
      assertEquals(2f, set.getAttributeFloatValue("ns:", "absent", 2f), 0f);
      assertEquals(-1, set.getAttributeListValue("ns:", "absent", options, -1));
   }
}

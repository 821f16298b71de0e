/*
 * Checks GameText.wrapText on short strings of digits against a width w sized so that four digits
 * plus the indent just fit, so each expected array pins where a break or indent falls.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTextTest {
   @Test
   public void wrapsAtMarksAndWidth() {
      // Four zeros and the two-character indent fit in w; a fifth zero does not.
      int w = GameText.font.substringWidth("0000", 0, 4) + (GameText.cjkCharWidth << 1);
      // The first character is a marker and never output; a leading '&' indents the first line.
      assertArrayEquals(new String[] {"0000", "000"}, GameText.wrapText("&0000000", w));
      // '&' breaks and indents the next line only; '$' breaks and ends the indent, and a trailing
      // '$' gives a last empty line.
      assertArrayEquals(new String[] {"0000", "0000", "00"}, GameText.wrapText("#0000&000000", w));
      // With '$' straight after '&', the indented line is empty, and the next line starts without
      // an indent, so all six zeros fit on it.
      assertArrayEquals(new String[] {"0000", "", "000000", ""}, GameText.wrapText("#0000&$000000$", w));
   }
}

/*
 * Loads the game's strings with and without the .send variants and checks four things: values keep
 * {0} and a literal backslash-n, only the flagged bundle gives a .send variant, keys with no
 * variant read the same either way, and comment lines yield no key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertyResourceBundleTest {

  @Test
  public void valuesStayAsWrittenTheSendVariantNeedsTheFlagAndCommentsAreSkipped() {
    PropertyResourceBundle plain = PropertyResourceBundle.getBundle("CaveinStrings", false);
    PropertyResourceBundle send = PropertyResourceBundle.getBundle("CaveinStrings", true);
    assertEquals("LEVEL {0}", plain.getString("level.title"));
    assertTrue(plain.getString("gameover.ranked").contains("{0}!\\nEnter"));
    assertFalse(plain.getString("help.text").contains("Send"));
    assertTrue(send.getString("help.text").contains("Send"));
    assertEquals(plain.getString("title"), send.getString("title"));
    assertNull(plain.getString("# The game's texts, one key"));
  }
}

import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts, read from a key=value file in the jar. Values are kept exactly as written, so
 * the callers turn a literal backslash-n into a line break and fill {0} themselves.
 */
public class PropertyResourceBundle {

  private Hashtable values = new Hashtable();
  private boolean hasSendKey;

  /**
   * Reads /name.properties. Blank lines and lines starting with # are skipped. When hasSendKey is
   * set, a key that has a variant under key + ".send" gives that variant.
   */
  public static PropertyResourceBundle getBundle(String name, boolean hasSendKey) {
    PropertyResourceBundle bundle = new PropertyResourceBundle();
    bundle.hasSendKey = hasSendKey;
    try {
      InputStreamReader in = new InputStreamReader(
          PropertyResourceBundle.class.getResourceAsStream("/" + name + ".properties"), "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      do {
        c = in.read();
        if (c == '\n' || c == -1) {
          String s = line.toString().trim();
          int eq = s.indexOf('=');
          if (!s.startsWith("#") && eq > 0) {
            bundle.values.put(s.substring(0, eq).trim(), s.substring(eq + 1));
          }
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char)c);
        }
      } while (c != -1);
      in.close();
    } catch (Throwable t) {}
    return bundle;
  }

  public String getString(String key) {
    if (hasSendKey && values.containsKey(key + ".send")) {
      return (String)values.get(key + ".send");
    }
    return (String)values.get(key);
  }
}

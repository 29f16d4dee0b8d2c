/*
 * Checks OptionsMap as these tests expect it to behave. Lookups prefer a stored value to an
 * option's own, and entries match by key. Digesting feeds entries in a fixed key order, so maps
 * with the same contents give the same digest, equality and hash code.
 */
package app.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;

import org.junit.Test;

public class OptionsMapTest {
  /**
   * Feeds the key bytes, then the value's text, so an entry of "b" with value 2 adds "b2" to the
   * digest.
   */
  private static final Option.KeyUpdater WRITE_KEY_AND_VALUE = (keyBytes, value, md) -> {
    md.update(keyBytes);
    md.update(value.toString().getBytes(Digestible.CHARSET));
  };

  @Test
  public void getPrefersStoredValueAndPutsByKey() {
    Option name = Option.ofKey("name");
    Option size = Option.ofKeyAndValue("size", 12);
    OptionsMap options = new OptionsMap().put(size, 14);
    assertEquals(14, options.get(size));
    assertNull(options.get(name));

    // A different Option object with key "size" and default 99 still replaces the stored 14, so
    // entries match by key alone.
    OptionsMap other = new OptionsMap().put(Option.ofKeyAndValue("size", 99), 16).put(name, "x");
    options.putAll(other);
    assertEquals(16, options.get(size));
    assertEquals(new OptionsMap().put(size, 16).put(name, "x"), options);
  }

  @Test
  public void updateDigestsInIndexOrderAndHashFollowsChanges() throws Exception {
    // "b" (hash 98) sorts before e-acute (hash 233), whatever the put order.
    Option b = Option.of("b", 0, WRITE_KEY_AND_VALUE);
    Option e = Option.of("\u00e9", 0, WRITE_KEY_AND_VALUE);
    OptionsMap options = new OptionsMap().put(e, 1).put(b, 2).put(Option.ofKey("quiet"), 3);
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    options.update(md);
    MessageDigest expected = MessageDigest.getInstance("SHA-256");
    // Nothing here comes from the "quiet" option, and é is encoded as UTF-8.
    expected.update("b2\u00e91".getBytes("UTF-8"));
    assertArrayEquals(expected.digest(), md.digest());

    OptionsMap same = new OptionsMap().put(b, 2).put(Option.ofKey("quiet"), 3).put(e, 1);
    assertEquals(same, options);
    assertEquals(same.hashCode(), options.hashCode());

    options.put(b, 5);
    // The hash after put(b, 5) equals that of a freshly built map with the same contents, so it
    // follows the replaced value.
    assertEquals(new OptionsMap().put(b, 5).put(Option.ofKey("quiet"), 3).put(e, 1).hashCode(), options.hashCode());
  }

  @Test(expected = IllegalArgumentException.class)
  public void emptyKeyIsRefused() {
    Option.of("", 1, WRITE_KEY_AND_VALUE);
  }
}

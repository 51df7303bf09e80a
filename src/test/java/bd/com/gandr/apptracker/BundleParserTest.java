/*
 * Checks what BundleParser.parseBundle builds from JSON text, with Robolectric supplying a working
 * Bundle: nested objects become Bundles, string arrays become string lists, arrays of objects
 * become Bundles keyed by position, and numbers and booleans become strings.
 */
package bd.com.gandr.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleParserTest {

  private final BundleParser parser = new BundleParser();

  @Test
  public void objectValuesFollowTheirRules() throws JSONException {
    Bundle bundle = parser.parseBundle("{\"user\":{\"name\":\"ana\"},\"tags\":[\"x\",\"y\"],"
        + "\"items\":[{\"id\":1},{\"id\":2}],\"none\":[],\"count\":5,\"ok\":true}");
    assertEquals("ana", bundle.getBundle("user").getString("name"));
    assertEquals(Arrays.asList("x", "y"), bundle.getStringArrayList("tags"));
    // The object array is keyed by index, so "1" is the second object, and its number 2 comes back
    // as the string "2".
    assertEquals("2", bundle.getBundle("items").getBundle("1").getString("id"));
    assertTrue(bundle.getBundle("none").isEmpty());
    assertEquals("5", bundle.getString("count"));
    assertEquals("true", bundle.getString("ok"));
  }

  @Test
  public void topLevelArrayGivesBundlesAndOtherTextNothing() throws JSONException {
    Bundle bundle = parser.parseBundle("[{\"a\":\"b\"},\"text\"]");
    assertEquals("b", bundle.getBundle("0").getString("a"));
    // A non-object entry in a top-level array still gets a key, holding an empty Bundle.
    assertTrue(bundle.getBundle("1").isEmpty());
    // Text that is not JSON gives an empty Bundle and no exception.
    assertTrue(parser.parseBundle("plain text").isEmpty());
  }
}

/*
 * Turns JSON text into an Android Bundle by recursing through parseBundle. A JSON object becomes a
 * Bundle with one entry per key; a JSON array becomes a Bundle keyed "0", "1" and so on; text that
 * is neither gives an empty Bundle. The two isJson helpers only pick the branch, so the text is
 * parsed again once the kind is known. For example, {"a":{"b":"c"},"l":[1,2],"e":[]} gives a →
 * Bundle{b:"c"}, l → string list ["1","2"], e → empty Bundle.
 */
package bd.com.gandr.apptracker;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BundleParser {

    /**
     * getString turns non-string elements into text, so [1,true] gives "1" and "true".
     */
    private static ArrayList<String> toStringList(JSONArray ja) throws JSONException {
        final ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            strings.add(ja.getString(i));
        }
        return strings;
    }

    private static boolean isJsonObject(final String json) {
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean isJsonArray(final String json) {
        try {
            new JSONArray(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public final Bundle parseBundle(final String json) throws JSONException {
        final Bundle bundle = new Bundle();
        if (isJsonObject(json)) {
            final JSONObject jsonObject = new JSONObject(json);
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                // Nested objects and arrays come back here as their JSON text, which is what the
                // recursive calls parse.
                final String value = jsonObject.getString(key);
                if (jsonObject.optJSONObject(key) != null) {
                    bundle.putBundle(key, parseBundle(value));
                } else if (jsonObject.optJSONArray(key) != null) {
                    final JSONArray ja = new JSONArray(value);
                    if (ja.length() > 0) {
                        // Only the first element is checked; once it is an object, the whole array
                        // goes through the array branch below and becomes an index-keyed Bundle.
                        if (ja.optJSONObject(0) != null) {
                            bundle.putBundle(key, parseBundle(value));
                        } else {
                            bundle.putStringArrayList(key, toStringList(ja));
                        }
                    } else {
                        // An empty array becomes an empty Bundle, not an empty string list.
                        bundle.putBundle(key, new Bundle());
                    }
                } else {
                    bundle.putString(key, value);
                }
            }
        } else if (isJsonArray(json)) {
            final JSONArray ja = new JSONArray(json);
            for (int i = 0; i < ja.length(); i++) {
                final String key = String.valueOf(i);
                final String value = ja.getString(i);
                // Each element is parsed again from its text, so a plain string or number element
                // gives an empty Bundle under its index.
                bundle.putBundle(key, parseBundle(value));
            }
        }
        return bundle;
    }

}

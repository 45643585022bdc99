/*
 * Compares JSON values structurally by converting them recursively into plain Java collections and
 * comparing those with equals. Objects become HashMaps, so key order does not matter. Any other
 * value is kept as is, so numbers compare with the equals of their boxed type.
 */
package gcd.bint.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    // arrays are compared as sets, so element order and duplicates are ignored
    public static boolean areEqual(Object json1, Object json2) throws JSONException {
        return convertJsonElement(json1).equals(convertJsonElement(json2));
    }

    /**
     * Example: Integer 1 and Double 1.0 stay as different boxed types and are not equal.
     * JSONObject.NULL is passed through unchanged and equals only itself.
     */
    public static Object convertJsonElement(Object elem) throws JSONException {
        if (elem instanceof JSONObject) {
            JSONObject obj = (JSONObject) elem;
            Iterator<String> keys = obj.keys();
            Map<String, Object> jsonMap = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                jsonMap.put(key, convertJsonElement(obj.get(key)));
            }
            return jsonMap;
        } else if (elem instanceof JSONArray) {
            JSONArray arr = (JSONArray) elem;
            Set<Object> jsonSet = new HashSet<>();
            for (int i = 0; i < arr.length(); i++) {
                jsonSet.add(convertJsonElement(arr.get(i)));
            }
            return jsonSet;
        } else {
            return elem;
        }
    }

}

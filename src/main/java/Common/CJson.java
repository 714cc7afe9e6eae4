package Common;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads values out of the orders service's JSON.
 */
public class CJson {

    /** The object or array in the text, null when it is neither. */
    private static Object parse(String json) {
        try {
            return json == null ? null : new JSONTokener(json).nextValue();
        } catch (Exception e) {
            return null;
        }
    }

    /** The first value of that key at any depth (an object's own keys before those of its children), or null. */
    private static Object find(Object node, String key) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has(key)) {
                return object.get(key);
            }
            for (String name : object.keySet()) {
                Object found = find(object.get(name), key);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (Object item : (JSONArray) node) {
                Object found = find(item, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The value of the first key of that name: text for a string or number, JSON text for an object or array; null when absent or null. */
    public static String parseJsonString(String json, String key) {
        Object value = find(parse(json), key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** The JSON text of the first array of that name, "" when there is none. */
    public static String parseJsonArray(String json, String key) {
        Object value = find(parse(json), key);
        return value instanceof JSONArray ? value.toString() : "";
    }

    /** The elements of the first array of that name as text, null when there is none. */
    public static String[] parseJsonArrayA(String json, String key) {
        Object value = find(parse(json), key);
        return value instanceof JSONArray ? toStrings((JSONArray) value) : null;
    }

    /** The elements of a top-level array as text, null when the text is not one. */
    public static String[] getJsonArray(String json) {
        Object value = parse(json);
        return value instanceof JSONArray ? toStrings((JSONArray) value) : null;
    }

    private static String[] toStrings(JSONArray array) {
        String[] items = new String[array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = array.get(i).toString();
        }
        return items;
    }
}

package ezek.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the server's JSON and turns arrays of objects into lists of maps. In those maps scalars
 * become Strings (null becomes ""), while nested arrays and objects stay JSONArray / JSONObject.
 */
public class JsonTool {

	public static JSONObject toJsonObject(String str) throws JSONException {
		return new JSONObject(str);
	}

	public static JSONObject toJsonObject(InputStream is) throws JSONException, IOException {
		return new JSONObject(new String(ByteArrayUtils.readAll(is), "UTF-8"));
	}

	public static JSONArray toJsonArray(String str) throws JSONException {
		return new JSONArray(str);
	}

	/**
	 * One HashMap per element, in a LinkedList (callers use addFirst). A null array gives null.
	 * level is not used.
	 */
	public static List<HashMap<String, Object>> convertJSONArrayToList(JSONArray array, int level) throws JSONException {
		if (array == null) {
			return null;
		}
		LinkedList<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			list.add(toMap(array.getJSONObject(i), null));
		}
		return list;
	}

	/**
	 * Like convertJSONArrayToList, but only with the given keys; null keys take every key.
	 */
	public static List<Map<String, Object>> convertJSONArrayToList3(JSONArray array, String[] keys) throws JSONException {
		if (array == null) {
			return null;
		}
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			list.add(toMap(array.getJSONObject(i), keys));
		}
		return list;
	}

	private static HashMap<String, Object> toMap(JSONObject obj, String[] keys) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (keys == null) {
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				map.put(key, value(obj.get(key)));
			}
		} else {
			for (String key : keys) {
				map.put(key, value(obj.opt(key)));
			}
		}
		return map;
	}

	private static Object value(Object v) {
		if (v instanceof JSONArray || v instanceof JSONObject) {
			return v;
		}
		if (v == null || v == JSONObject.NULL) {
			return "";
		}
		return String.valueOf(v);
	}
}

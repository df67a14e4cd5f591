package quaritra.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON object whose text keeps its keys in the order they were put.
 */
public class JSONObject {

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public static JSONObject fromObject(Map<String, String> map) {
		JSONObject json = new JSONObject();
		json.map.putAll(map);
		return json;
	}

	/**
	 * Numbers and null are written bare; every other value as a quoted string.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (text.length() > 1) {
				text.append(',');
			}
			quote(text, entry.getKey()).append(':');
			Object value = entry.getValue();
			if (value == null || value instanceof Number) {
				text.append(value);
			} else {
				quote(text, value.toString());
			}
		}
		return text.append('}').toString();
	}

	private static StringBuilder quote(StringBuilder text, String value) {
		text.append('"');
		for (char ch : value.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				text.append('\\').append(ch);
			} else if (ch < 0x20) {
				text.append(String.format("\\u%04x", (int) ch));
			} else {
				text.append(ch);
			}
		}
		return text.append('"');
	}
}

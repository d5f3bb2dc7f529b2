/* Part of the host stand-in: the plain JSON view of an outcome (maps, lists, values). */
package org.ofbiz.webapp.control;

import java.util.Collection;
import java.util.Map;

public class JsonWriter {

	public static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append(first ? "" : ",");
				string(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
				first = false;
			}
			sb.append('}');
		} else if (value instanceof Collection || value instanceof Object[]) {
			Collection<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
			sb.append('[');
			boolean first = true;
			for (Object item : items) {
				sb.append(first ? "" : ",");
				write(sb, item);
				first = false;
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			string(sb, value.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}

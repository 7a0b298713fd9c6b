package cn.com.callador.pocket_health.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器替身(stand-in)的一部分: 应用服务器无法获得, 这是其 JSON 读写.
 * 读: 对象成 Map, 数组成 List, 其余成 String (数字、true/false 也按原文成 String), null 略去.
 * 写: 标量一律写成 JSON 字符串, 不写 null.
 */
final class Json {
	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text.trim());
		if (j.s.length() == 0) {
			return "";
		}
		return j.value();
	}

	private Object value() {
		ws();
		char c = s.charAt(p);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			p++;
			ws();
			if (s.charAt(p) == '}') {
				p++;
				return map;
			}
			while (true) {
				ws();
				String key = string();
				ws();
				p++; // ':'
				Object v = value();
				if (v != null) {
					map.put(key, v);
				}
				ws();
				if (s.charAt(p++) == '}') {
					return map;
				}
			}
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			p++;
			ws();
			if (s.charAt(p) == ']') {
				p++;
				return list;
			}
			while (true) {
				Object v = value();
				if (v != null) {
					list.add(v);
				}
				ws();
				if (s.charAt(p++) == ']') {
					return list;
				}
			}
		}
		if (c == '"') {
			return string();
		}
		int start = p;
		while (p < s.length() && ",}] \t\r\n".indexOf(s.charAt(p)) == -1) {
			p++;
		}
		String word = s.substring(start, p);
		return "null".equals(word) ? null : word;
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		p++; // '"'
		while (true) {
			char c = s.charAt(p++);
			if (c == '"') {
				return b.toString();
			}
			if (c == '\\') {
				char e = s.charAt(p++);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u':
					b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
					p += 4;
					break;
				default: b.append(e);
				}
			} else {
				b.append(c);
			}
		}
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
			p++;
		}
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(o, b);
		return b.toString();
	}

	private static void write(Object o, StringBuilder b) {
		if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (!first) {
					b.append(',');
				}
				first = false;
				quote(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object v : (List<?>) o) {
				if (v == null) {
					continue;
				}
				if (!first) {
					b.append(',');
				}
				first = false;
				write(v, b);
			}
			b.append(']');
		} else {
			quote(String.valueOf(o), b);
		}
	}

	private static void quote(String v, StringBuilder b) {
		b.append('"');
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		b.append('"');
	}
}

/*
 * Turns the text of a typed configuration key (port:Integer = 8080) into a value of that type.
 */
package com.zalnoren.mbs.services.cm;

import java.util.Locale;

public class TypeUtils {

	/**
	 * @param type the wrapper name: String, Integer, Long, Float, Double, Byte, Short, Character or Boolean
	 * @throws RuntimeException naming the type and value when the type is unknown or the value does not fit it
	 */
	public static Object getObject(String type, String value) {
		String v = value.trim();
		try {
			switch (type.trim().toLowerCase(Locale.ROOT)) {
			case "string":
				return value;
			case "integer":
				return Integer.valueOf(v);
			case "long":
				return Long.valueOf(v);
			case "float":
				return Float.valueOf(v);
			case "double":
				return Double.valueOf(v);
			case "byte":
				return Byte.valueOf(v);
			case "short":
				return Short.valueOf(v);
			case "character":
				if (v.length() == 1) {
					return Character.valueOf(v.charAt(0));
				}
				break;
			case "boolean":
				if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
					return Boolean.valueOf(v);
				}
				break;
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Bad value '" + value + "' for type " + type, e);
		}
		throw new IllegalArgumentException("Bad value '" + value + "' or unknown type " + type);
	}
}

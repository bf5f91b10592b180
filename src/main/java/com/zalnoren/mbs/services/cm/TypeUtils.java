/*
 * Turns the text of a typed configuration key (port:Integer = 8080) into a value of that type.
 */
package com.zalnoren.mbs.services.cm;

public class TypeUtils {

	/**
	 * @param type the wrapper name: String, Integer, Long, Float, Double, Byte, Short, Character or Boolean
	 * @throws RuntimeException naming the type and value when the type is unknown or the value does not fit it
	 */
	public static Object getObject(String type, String value) {
		String t = type.trim();
		try {
			if (t.equalsIgnoreCase("String")) {
				return value;
			} else if (t.equalsIgnoreCase("Integer")) {
				return Integer.valueOf(value.trim());
			} else if (t.equalsIgnoreCase("Long")) {
				return Long.valueOf(value.trim());
			} else if (t.equalsIgnoreCase("Float")) {
				return Float.valueOf(value.trim());
			} else if (t.equalsIgnoreCase("Double")) {
				return Double.valueOf(value.trim());
			} else if (t.equalsIgnoreCase("Byte")) {
				return Byte.valueOf(value.trim());
			} else if (t.equalsIgnoreCase("Short")) {
				return Short.valueOf(value.trim());
			} else if (t.equalsIgnoreCase("Character") && value.length() == 1) {
				return Character.valueOf(value.charAt(0));
			} else if (t.equalsIgnoreCase("Boolean")
					&& (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))) {
				return Boolean.valueOf(value.trim());
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Bad value '" + value + "' for type " + type, e);
		}
		throw new IllegalArgumentException("Bad value '" + value + "' or unknown type " + type);
	}
}

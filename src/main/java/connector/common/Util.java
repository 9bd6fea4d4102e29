package connector.common;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe checks and conversions shared by the SDK and the connectors.
 */
public final class Util {

	private Util() {
	}

	public static boolean isEmpty(String value) {
		return null == value || value.trim().isEmpty();
	}

	public static boolean isEmpty(Collection<?> collection) {
		return null == collection || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return null == map || map.isEmpty();
	}

	public static boolean isEmpty(Object[] array) {
		return null == array || array.length == 0;
	}

	public static boolean isNullOrEmpty(String value) {
		return null == value || value.isEmpty();
	}

	public static boolean isNotNullOrEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	/**
	 * True when the value is null, empty or only whitespace.
	 */
	public static boolean isNothing(String value) {
		return isEmpty(value);
	}

	/**
	 * Reads a flag from a map; a missing key or a value that is not "true" reads as false.
	 */
	public static boolean getBoolean(Map<String, Object> map, String key) {
		return null != map && otob(map.get(key));
	}

	public static String otos(Object value) {
		return null == value ? null : value.toString();
	}

	/**
	 * Converts a number or a numeric string to an int; null and empty strings give 0.
	 */
	public static int otoi(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String text = otos(value);
		return isEmpty(text) ? 0 : Integer.parseInt(text.trim());
	}

	public static boolean otob(Object value) {
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(otos(value));
	}

	public static String itoa(int value) {
		return Integer.toString(value);
	}

	public static String ftoa(float value) {
		return Float.toString(value);
	}

	public static String ltoa(long value) {
		return Long.toString(value);
	}
}

package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * Stand-in for the host platform's string helpers.
 */
public class StringUtils {

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	/**
	 * Whether the value, as text, holds more than white space.
	 */
	public static boolean isNotBlank(Object value) {
		return value != null && !value.toString().trim().isEmpty();
	}

	public static boolean isBlank(String value) {
		return !isNotBlank(value);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}

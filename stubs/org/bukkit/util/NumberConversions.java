// Stand-in for the Bukkit API's NumberConversions: lenient number parsing.
package org.bukkit.util;

public final class NumberConversions {

	private NumberConversions() {
	}

	/**
	 * A number as a double; text that is not a number reads 0.
	 */
	public static double toDouble(Object object) {
		if (object instanceof Number) {
			return ((Number) object).doubleValue();
		}
		try {
			return Double.parseDouble(String.valueOf(object));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

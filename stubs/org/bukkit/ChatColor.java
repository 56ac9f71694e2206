// Stand-in for the Bukkit API's ChatColor: the colours the plugin uses, printed as chat colour codes.
package org.bukkit;

public enum ChatColor {
	BLUE('9'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}

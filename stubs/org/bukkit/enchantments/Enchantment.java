// Stand-in for the Bukkit API's Enchantment: the one enchantment the plugin reads.
package org.bukkit.enchantments;

public enum Enchantment {
	KNOCKBACK
}

// Stand-in for the Bukkit API's Attribute: the one attribute the plugin reads.
package org.bukkit.attribute;

public enum Attribute {
	GENERIC_KNOCKBACK_RESISTANCE
}

// Stand-in for the Bukkit API's ItemStack: an item with its enchantment levels.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class ItemStack {

	private final Map<Enchantment, Integer> enchantments = new EnumMap<>(Enchantment.class);

	public void addUnsafeEnchantment(Enchantment enchantment, int level) {
		enchantments.put(enchantment, level);
	}

	public int getEnchantmentLevel(Enchantment enchantment) {
		return enchantments.getOrDefault(enchantment, 0);
	}
}

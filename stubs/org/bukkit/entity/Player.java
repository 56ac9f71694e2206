// Stand-in for the Bukkit API's Player: what the plugin reads of a player and sends to one.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public interface Player extends Entity, CommandSender {

	String getName();

	Location getEyeLocation();

	int getNoDamageTicks();

	int getMaximumNoDamageTicks();

	ItemStack getItemInHand();

	boolean isSprinting();

	void setSprinting(boolean sprinting);

	AttributeInstance getAttribute(Attribute attribute);
}

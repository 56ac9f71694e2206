// Stand-in for CraftBukkit 1.8's CraftPlayer: a Player whose getHandle() is the 1.8 EntityPlayer, and whose
// getters return that entity's state. No player on the stand-in server is an op or holds a permission.
// The later versions' stand-ins extend it.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.EntityPlayer;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Unlike CraftBukkit's, getEyeLocation gives the feet location with no eye height added,
 * getAttribute returns one knockback-resistance instance whatever attribute is asked for, and
 * hasPermission is false for every permission, with no op or default-permission check.
 */
public class CraftPlayer implements Player {

	private final String name;
	private final EntityPlayer handle;
	private final ItemStack itemInHand = new ItemStack();
	private final AttributeInstance knockbackResistance = new AttributeInstance();
	private EntityDamageEvent lastDamageCause;

	public final List<String> messages = new ArrayList<>();

	public CraftPlayer(String name) {
		this(name, new EntityPlayer());
	}

	protected CraftPlayer(String name, EntityPlayer handle) {
		this.name = name;
		this.handle = handle;
		handle.bukkitEntity = this;
	}

	public EntityPlayer getHandle() {
		return handle;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public UUID getUniqueId() {
		return handle.getUniqueID();
	}

	@Override
	public Location getLocation() {
		return new Location(handle.locX, handle.locY, handle.locZ, handle.yaw);
	}

	@Override
	public Location getEyeLocation() {
		return getLocation();
	}

	@Override
	public Vector getVelocity() {
		return new Vector(handle.motX, handle.motY, handle.motZ);
	}

	@Override
	public boolean isOnGround() {
		return handle.onGround;
	}

	@Override
	public float getFallDistance() {
		return handle.fallDistance;
	}

	@Override
	public int getNoDamageTicks() {
		return handle.noDamageTicks;
	}

	@Override
	public int getMaximumNoDamageTicks() {
		return handle.maxNoDamageTicks;
	}

	@Override
	public boolean isSprinting() {
		return handle.isSprinting();
	}

	@Override
	public void setSprinting(boolean sprinting) {
		handle.setSprinting(sprinting);
	}

	@Override
	public ItemStack getItemInHand() {
		return itemInHand;
	}

	@Override
	public AttributeInstance getAttribute(Attribute attribute) {
		return knockbackResistance;
	}

	@Override
	public EntityDamageEvent getLastDamageCause() {
		return lastDamageCause;
	}

	@Override
	public void setLastDamageCause(EntityDamageEvent event) {
		lastDamageCause = event;
	}

	@Override
	public boolean hasPermission(String permission) {
		return false;
	}

	@Override
	public void sendMessage(String message) {
		messages.add(message);
	}
}

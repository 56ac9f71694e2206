// Stand-in for the 1.8 server's internal player entity: position, motion, damage cooldown, sprint state
// and connection under the names the 1.8 listener reads; g(x, y, z) adds to the motion. The later
// versions' stand-ins extend it.
package net.minecraft.server.v1_8_R3;

import java.util.UUID;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;

public class EntityPlayer {

	private final UUID uniqueID = UUID.randomUUID();
	private boolean sprinting;

	/**
	 * Set by the CraftPlayer that wraps this entity.
	 */
	public CraftPlayer bukkitEntity;

	public final PlayerConnection playerConnection = new PlayerConnection();
	public double locX, locY, locZ;
	public double motX, motY, motZ;
	public float yaw;
	public float fallDistance;
	public boolean onGround = true;
	public boolean velocityChanged;
	public int noDamageTicks;
	public int maxNoDamageTicks = 20;

	public UUID getUniqueID() {
		return uniqueID;
	}

	public CraftPlayer getBukkitEntity() {
		return bukkitEntity;
	}

	public boolean isSprinting() {
		return sprinting;
	}

	public void setSprinting(boolean sprinting) {
		this.sprinting = sprinting;
	}

	public void g(double x, double y, double z) {
		motX += x;
		motY += y;
		motZ += z;
	}

	/**
	 * The flag that tells the server the motion changed and must reach the client.
	 */
	public void setVelocityChanged(boolean changed) {
		velocityChanged = changed;
	}
}

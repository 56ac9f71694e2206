// Stand-in for CraftBukkit 1.14's CraftPlayer: the 1.8 stand-in, with getHandle() the 1.14 EntityPlayer.
package org.bukkit.craftbukkit.v1_14_R1.entity;

import net.minecraft.server.v1_14_R1.EntityPlayer;

public class CraftPlayer extends org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer {

	public CraftPlayer(String name) {
		super(name, new EntityPlayer());
	}

	@Override
	public EntityPlayer getHandle() {
		return (EntityPlayer) super.getHandle();
	}
}

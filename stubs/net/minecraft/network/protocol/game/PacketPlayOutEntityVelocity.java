// Stand-in for the internal velocity packet of the 1.17, 1.18 and 1.19 servers: it carries the entity's
// motion at the time it is made.
package net.minecraft.network.protocol.game;

import net.minecraft.server.level.EntityPlayer;

public class PacketPlayOutEntityVelocity extends net.minecraft.server.v1_8_R3.PacketPlayOutEntityVelocity {

	public PacketPlayOutEntityVelocity(EntityPlayer entity) {
		super(entity);
	}
}

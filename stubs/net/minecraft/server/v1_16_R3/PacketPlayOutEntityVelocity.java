// Stand-in for the 1.16 server's internal velocity packet: it carries the entity's motion at the time it is made.
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutEntityVelocity extends net.minecraft.server.v1_8_R3.PacketPlayOutEntityVelocity {

	public PacketPlayOutEntityVelocity(EntityPlayer entity) {
		super(entity);
	}
}

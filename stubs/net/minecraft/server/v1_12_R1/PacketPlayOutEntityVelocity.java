// Stand-in for the 1.12 server's internal velocity packet: it carries the entity's motion at the time it is made.
package net.minecraft.server.v1_12_R1;

public class PacketPlayOutEntityVelocity extends net.minecraft.server.v1_8_R3.PacketPlayOutEntityVelocity {

	public PacketPlayOutEntityVelocity(EntityPlayer entity) {
		super(entity);
	}
}

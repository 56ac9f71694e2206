// Stand-in for the server's internal velocity packet: it carries the entity's motion at the time it is made.
package net.minecraft.server.v1_8_R3;

import java.util.Locale;

public class PacketPlayOutEntityVelocity {

	public final double x, y, z;

	public PacketPlayOutEntityVelocity(EntityPlayer entity) {
		x = entity.motX;
		y = entity.motY;
		z = entity.motZ;
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", x, y, z);
	}
}

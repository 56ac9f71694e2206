// Stand-in for the 1.11 server's internal player entity: the members of v1_10_R1's, and f(x, y, z),
// which adds to the motion as g does.
package net.minecraft.server.v1_11_R1;

public class EntityPlayer extends net.minecraft.server.v1_10_R1.EntityPlayer {

	public void f(double x, double y, double z) {
		g(x, y, z);
	}
}

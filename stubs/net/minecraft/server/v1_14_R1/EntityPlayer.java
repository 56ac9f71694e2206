// Stand-in for the 1.14 server's internal player entity: the members of v1_13_R2's, with the motion
// set by setMot and read by getMot as a Vec3D.
package net.minecraft.server.v1_14_R1;

import net.minecraft.world.phys.Vec3D;

public class EntityPlayer extends net.minecraft.server.v1_13_R2.EntityPlayer {

	public void setMot(double x, double y, double z) {
		motX = x;
		motY = y;
		motZ = z;
	}

	public void setMot(Vec3D motion) {
		setMot(motion.x, motion.y, motion.z);
	}

	public Vec3D getMot() {
		return new Vec3D(motX, motY, motZ);
	}
}

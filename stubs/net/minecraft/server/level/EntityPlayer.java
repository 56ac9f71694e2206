// Stand-in for the internal player entity of the 1.17, 1.18 and 1.19 servers, which share this name: the
// members of v1_16_R3's, and each version's own names. The velocity-changed flag is C (1.17) or D (1.18,
// 1.19); the connection is b; the motion is set by n(x, y, z) and g(Vec3D) and read by da() in 1.18, and
// set by f(x, y, z) and f(Vec3D) and read by de() in 1.19.
package net.minecraft.server.level;

import net.minecraft.server.v1_8_R3.PlayerConnection;
import net.minecraft.world.phys.Vec3D;

public class EntityPlayer extends net.minecraft.server.v1_16_R3.EntityPlayer {

	public final PlayerConnection b = playerConnection;
	public boolean C, D;

	@Override
	public void setVelocityChanged(boolean changed) {
		C = changed;
		D = changed;
	}

	public void n(double x, double y, double z) {
		setMot(x, y, z);
	}

	public void g(Vec3D motion) {
		setMot(motion);
	}

	public Vec3D da() {
		return getMot();
	}

	/**
	 * Sets the motion, as in 1.19; the 1.11 to 1.13 stand-ins' f adds to it.
	 */
	@Override
	public void f(double x, double y, double z) {
		setMot(x, y, z);
	}

	public void f(Vec3D motion) {
		setMot(motion);
	}

	public Vec3D de() {
		return getMot();
	}
}

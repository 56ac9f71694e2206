// Stand-in for the server's internal immutable 3D vector, which the 1.14 to 1.19 stand-ins share. The
// components are x, y, z up to 1.16; from 1.17 on y is also c and z is d. add (up to 1.17) and b (from
// 1.18) add to each component; d(x, y, z) multiplies each.
package net.minecraft.world.phys;

public class Vec3D {

	public final double x, y, z;
	public final double c, d;

	public Vec3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.c = y;
		this.d = z;
	}

	public Vec3D add(double x, double y, double z) {
		return new Vec3D(this.x + x, this.y + y, this.z + z);
	}

	public Vec3D b(double x, double y, double z) {
		return add(x, y, z);
	}

	public Vec3D d(double x, double y, double z) {
		return new Vec3D(this.x * x, this.y * y, this.z * z);
	}
}

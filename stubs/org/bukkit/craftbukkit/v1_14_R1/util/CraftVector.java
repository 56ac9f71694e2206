// Stand-in for CraftBukkit 1.14's CraftVector: converts between the Bukkit Vector and the server's Vec3D.
// The later versions' stand-ins extend it.
package org.bukkit.craftbukkit.v1_14_R1.util;

import net.minecraft.world.phys.Vec3D;

import org.bukkit.util.Vector;

public class CraftVector {

	public static Vec3D toNMS(Vector vector) {
		return new Vec3D(vector.getX(), vector.getY(), vector.getZ());
	}

	public static Vector toBukkit(Vec3D vector) {
		return new Vector(vector.x, vector.y, vector.z);
	}
}

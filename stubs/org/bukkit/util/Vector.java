// Stand-in for the Bukkit API's Vector: a mutable 3D vector; its operations change it in place and return it.
package org.bukkit.util;

public class Vector implements Cloneable {

	private double x, y, z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Vector add(Vector other) {
		x += other.x;
		y += other.y;
		z += other.z;
		return this;
	}

	public Vector subtract(Vector other) {
		x -= other.x;
		y -= other.y;
		z -= other.z;
		return this;
	}

	public Vector multiply(Vector other) {
		x *= other.x;
		y *= other.y;
		z *= other.z;
		return this;
	}

	public Vector normalize() {
		double length = Math.sqrt(x * x + y * y + z * z);
		x /= length;
		y /= length;
		z /= length;
		return this;
	}

	public Vector copy(Vector other) {
		x = other.x;
		y = other.y;
		z = other.z;
		return this;
	}

	@Override
	public Vector clone() {
		return new Vector(x, y, z);
	}

	@Override
	public String toString() {
		// Prints (x, y, z) rounded to four decimals in this stub, unlike Bukkit, which joins the
		// full values with commas.
		return String.format(java.util.Locale.ROOT, "(%.4f, %.4f, %.4f)", x, y, z);
	}
}

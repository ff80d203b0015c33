package com.pelmera.tools;

public class Point3 {
	public float x, y, z;

	public Point3() {
	}

	public Point3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Moves this point the fraction t of the way to target. */
	public void lerpTo(Point3 target, float t) {
		x += (target.x - x) * t;
		y += (target.y - y) * t;
		z += (target.z - z) * t;
	}
}

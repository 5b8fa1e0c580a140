// Stand-in for the Bukkit API (Spigot 1.20.4): a mutable 3D vector.
package org.bukkit.util;

/**
 * There is no equals or hashCode here, so vectors compare by identity, unlike Bukkit, which
 * compares components within a small epsilon.
 */
public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() {}
    public Vector(int x, int y, int z) { this((double) x, y, z); }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    public float angle(Vector other) {
        double dot = Math.min(Math.max(dot(other) / (length() * other.length()), -1.0), 1.0);
        return (float) Math.acos(dot);
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}

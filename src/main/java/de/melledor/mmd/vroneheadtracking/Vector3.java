/*
 * Supplies the three-component arithmetic that Quaternion uses for axes, gravity and gyro rates;
 * only normalize changes a vector, and every other method returns a fresh value.
 */
package de.melledor.mmd.vroneheadtracking;

/**
 * A three-dimensional vector with double values
 */
public class Vector3 {

    public double x, y, z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // from a sensor reading x, y, z
    public Vector3(float[] values) {
        this(values[0], values[1], values[2]);
    }

    public double length() {
        return Math.sqrt(dot(this, this));
    }

    // scales this vector to unit length in place
    public void normalize() {
        // A zero vector has length 0, so all three components become NaN.
        double l = length();
        x /= l;
        y /= l;
        z /= l;
    }

    public double[] getValues() {
        return new double[]{x, y, z};
    }

    public static double dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * Right-handed: cross((1, 0, 0), (0, 1, 0)) = (0, 0, 1), and swapping the arguments negates
     * the result.
     */
    public static Vector3 cross(Vector3 a, Vector3 b) {
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}

/*
 * Represents rotations as double quaternions, builds them from an angle and axis or from gyro
 * rates over a time, and composes, applies and blends them. getRotationBetweenVectors,
 * rotateVector and interpolate all work through mul and normalize, and they lean on Vector3 for
 * the dot, cross and length steps. Apart from normalize, every method leaves its inputs unchanged
 * and returns a new object.
 */
package de.melledor.mmd.vroneheadtracking;

/**
 * A rotation quaternion with double values, w last
 */
public class Quaternion {

    /**
     * The constructors accept any values, so a quaternion is a unit rotation only when it is built
     * through AxisAngle or normalized; rotateVector assumes one.
     */
    public double x, y, z, w;

    public Quaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    // from a GAME_ROTATION_VECTOR reading x, y, z, w
    public Quaternion(float[] values) {
        this(values[0], values[1], values[2], values[3]);
    }

    public double[] getValues() {
        return new double[]{x, y, z, w};
    }

    // scales this quaternion to unit length in place
    public void normalize() {
        // A zero quaternion gives l = 0, and every component becomes NaN.
        double l = Math.sqrt(x * x + y * y + z * z + w * w);
        x /= l;
        y /= l;
        z /= l;
        w /= l;
    }

    // Hamilton product this * q
    public Quaternion mul(Quaternion q) {
        // When the product rotates a vector, q acts first and this second, which is the order
        // rotateVector relies on; swapping the operands gives a different turn.
        return new Quaternion(
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w,
                w * q.w - x * q.x - y * q.y - z * q.z);
    }

    // turn of angle radians about the axis' direction
    public static Quaternion AxisAngle(double angle, Vector3 axis) {
        // The axis is copied before it is normalized, so the caller's vector is untouched; a zero
        // axis gives NaN components.
        Vector3 a = new Vector3(axis.x, axis.y, axis.z);
        a.normalize();
        // A quaternion holds half the angle: π/2 about z gives s = sin(π/4) ≈ 0.7071, so the
        // result is (0, 0, 0.7071, 0.7071).
        double s = Math.sin(angle / 2);
        return new Quaternion(a.x * s, a.y * s, a.z * s, Math.cos(angle / 2));
    }

    public static Quaternion AxisAngle(double angle, double[] axis) {
        return AxisAngle(angle, new Vector3(axis[0], axis[1], axis[2]));
    }

    // turn by gyro rates (rad/s) over the given seconds; zero rates give the identity
    public static Quaternion AxisAngle(double seconds, float[] rates) {
        // The length of the rate vector is the angular speed and its direction is the axis; rates
        // (0, 0, 2π) over 0.25 s give l = 2π and an angle of π/2.
        Vector3 r = new Vector3(rates);
        double l = r.length();
        // Returning early avoids normalizing a zero axis, which would divide by zero.
        if (l == 0) {
            return new Quaternion(0, 0, 0, 1);
        }
        return AxisAngle(l * seconds, r);
    }

    // v turned by q, which has unit length
    public static Vector3 rotateVector(Vector3 v, Quaternion q) {
        // Computes q v q* with v as a pure quaternion; the conjugate equals the inverse only for
        // unit q, and the w of the result is dropped.
        Quaternion p = q.mul(new Quaternion(v.x, v.y, v.z, 0)).mul(new Quaternion(-q.x, -q.y, -q.z, q.w));
        return new Vector3(p.x, p.y, p.z);
    }

    // shortest turn that carries the direction of from onto that of to
    public static Quaternion getRotationBetweenVectors(Vector3 from, Vector3 to) {
        // l scales the threshold so that vectors of any length compare alike; a zero vector makes
        // l + d zero and the result NaN.
        double l = from.length() * to.length();
        double d = Vector3.dot(from, to);
        // This threshold holds when the angle is within about 0.08° of 180°, where the cross
        // product is too short to give a usable axis.
        if (d < -0.999999 * l) {
            // For nearly opposite vectors any axis perpendicular to from works for a 180° turn.
            Vector3 other = Math.abs(from.x) > Math.abs(from.y) ? new Vector3(0, 1, 0) : new Vector3(1, 0, 0);
            // Crossing with y when x dominates, and with x otherwise, keeps other from being
            // parallel to from, so the axis is never zero.
            return AxisAngle(Math.PI, Vector3.cross(other, from));
        }
        // (from x to, |from| |to| + from . to) is the turn scaled by 2 |from| |to| cos(angle / 2)
        Vector3 a = Vector3.cross(from, to);
        // Aligned vectors (2, 0, 0) and (5, 0, 0) give a zero cross product, l = d = 10, and (0,
        // 0, 0, 20), which normalizes to the identity.
        Quaternion q = new Quaternion(a.x, a.y, a.z, l + d);
        q.normalize();
        return q;
    }

    // spherical interpolation from from toward to along the shorter arc, t = 0 giving from
    public static Quaternion interpolate(Quaternion from, Quaternion to, double t) {
        // For unit inputs, d is the cosine of half the angle between the two rotations.
        double d = from.x * to.x + from.y * to.y + from.z * to.z + from.w * to.w;
        // to and -to are the same rotation
        double sign = d < 0 ? -1 : 1;
        d = Math.abs(d);
        double a = 1 - t, b = t;
        // For nearly equal rotations sin(angle) is tiny, so the linear weights 1 - t and t are
        // kept, and the final normalize restores unit length.
        if (d < 0.999999) {
            double angle = Math.acos(d);
            a = Math.sin(a * angle) / Math.sin(angle);
            b = Math.sin(b * angle) / Math.sin(angle);
        }
        // Negating only the weight of to makes the blend head for -to when d was negative; from to
        // toward -to (d = -1) at t = 0.05 this gives 0.95 to + 0.05 to = to.
        b *= sign;
        Quaternion q = new Quaternion(a * from.x + b * to.x, a * from.y + b * to.y, a * from.z + b * to.z, a * from.w + b * to.w);
        q.normalize();
        return q;
    }
}

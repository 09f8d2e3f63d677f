/*
 * Checks Quaternion's geometry mostly by applying results to vectors, so that q and -q count as
 * equal. It covers turns between vectors in the general, aligned and opposite cases, turns built
 * from gyro rates, and interpolation along the shorter arc.
 */
package de.melledor.mmd.vroneheadtracking;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class QuaternionTest {

    /**
     * X has length 2, so the asserts also show that only directions matter and that a rotated
     * vector keeps its length.
     */
    private static final Vector3 X = new Vector3(2, 0, 0), Z = new Vector3(0, 0, 1);

    private static void assertTurned(Vector3 v, Quaternion q, double... expected) {
        assertArrayEquals(expected, Quaternion.rotateVector(v, q).getValues(), 1e-6);
    }

    @Test
    public void rotationBetweenVectorsCarriesFromOntoTo() {
        // Carrying (2, 0, 0) toward (0, 9.81, 9.81) keeps its length 2, so it lands at (0, √2,
        // √2).
        assertTurned(X, Quaternion.getRotationBetweenVectors(X, new Vector3(0, 9.81, 9.81)), 0, Math.sqrt(2), Math.sqrt(2));
        // aligned gives the identity
        assertArrayEquals(new double[]{0, 0, 0, 1}, Quaternion.getRotationBetweenVectors(X, new Vector3(5, 0, 0)).getValues(), 1e-9);
        // opposite, along x and along z
        assertTurned(X, Quaternion.getRotationBetweenVectors(X, new Vector3(-3, 0, 0)), -2, 0, 0);
        // Z has no x part, so the axis is built from (1, 0, 0) rather than y, which covers the
        // other branch of that choice.
        assertTurned(Z, Quaternion.getRotationBetweenVectors(Z, new Vector3(0, 0, -1)), 0, 0, -1);
    }

    @Test
    public void axisAngleTurnsByRatesOverSeconds() {
        // Zero rates take the early return, so the identity comes out exactly and a zero tolerance
        // holds.
        assertArrayEquals(new double[]{0, 0, 0, 1}, Quaternion.AxisAngle(0.035f, new float[]{0, 0, 0}).getValues(), 0);
        // 2 pi rad/s about z for 0.25 s is a quarter turn
        assertTurned(X, Quaternion.AxisAngle(0.25, new float[]{0, 0, (float) (2 * Math.PI)}), 0, 2, 0);
    }

    @Test
    public void interpolateTakesTheShorterArc() {
        Quaternion identity = new Quaternion(0, 0, 0, 1);
        Quaternion to = Quaternion.AxisAngle(Math.PI / 2, Z);
        // A quarter of the way along a π/2 turn is a π/8 turn about the same axis.
        double[] quarter = Quaternion.AxisAngle(Math.PI / 8, Z).getValues();
        assertArrayEquals(quarter, Quaternion.interpolate(identity, to, 0.25).getValues(), 1e-9);
        // to with every sign flipped is the same rotation
        Quaternion flipped = new Quaternion(-to.x, -to.y, -to.z, -to.w);
        // flipped has a negative dot with the identity, so interpolate negates its weight and
        // takes the same short path.
        assertArrayEquals(quarter, Quaternion.interpolate(identity, flipped, 0.25).getValues(), 1e-9);
        // to and flipped are the same rotation, so |d| = 1 selects the linear weights, and any t
        // yields to.
        assertArrayEquals(to.getValues(), Quaternion.interpolate(to, flipped, 0.05).getValues(), 1e-9);
    }
}

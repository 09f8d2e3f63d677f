/*
 * Exercises AndroidSensorFusion under Robolectric, feeding it from a PhoneSensors thread that
 * resends each current reading every 2 ms. The tests read and write the fusion's static fields
 * directly, so each test clears them first and stops its phone afterwards. Tests that change a
 * reading wait in short sleep loops until the new value appears in those fields before they check
 * a result.
 */
package de.melledor.mmd.vroneheadtracking;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import phone.PhoneSensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class AndroidSensorFusionTest {

    /**
     * JUnit makes a new instance for each test, and Robolectric a new application, so sensors
     * declared in one test never reach the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that start no phone, which is why stopPhone checks it.
     */
    private PhoneSensors phone;

    @Before
    public void resetFusionState() {
        // the state lives in static fields, which outlast a test
        AndroidSensorFusion.initialized.set(false);
        // Once these are cleared, each test sees the fusion as never run, whatever order the tests
        // run in.
        AndroidSensorFusion.timestamp = 0;
        AndroidSensorFusion.rotation = null;
        AndroidSensorFusion.v_acc_gravity = null;
        AndroidSensorFusion.fused_orientation = null;
    }

    @After
    public void stopPhone() throws InterruptedException {
        // Joining ensures no event from this phone lands in the static state while the next test
        // runs.
        if (phone != null) {
            phone.shutdown();
        }
    }

    private void startPhone(int rotationType, float[] reading, float[] gyro) {
        phone = new PhoneSensors(context, rotationType, Sensor.TYPE_GYROSCOPE);
        // Readings are set before start, so the first sending round already carries both.
        phone.set(rotationType, reading);
        phone.set(Sensor.TYPE_GYROSCOPE, gyro);
        phone.start();
    }

    /**
     * For unit quaternions this is the cosine of half the angle between the rotations; its
     * absolute value is 1 when they are the same rotation.
     */
    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    }

    @Test
    public void gameRotationIsFollowedByGain() throws Exception {
        startPhone(Sensor.TYPE_GAME_ROTATION_VECTOR, new float[]{0.6f, 0, 0, 0.8f}, new float[]{0, 0, 0});
        double[] first = AndroidSensorFusion.getRotation(context);
        // The test expects the first call to return the reading with fixAxes applied, its x part
        // moved into -y, and no blending.
        assertArrayEquals(new double[]{0, -0.6, 0, 0.8}, first, 1e-6);

        float[] turned = {0, 0.6f, 0, 0.8f};
        phone.set(Sensor.TYPE_GAME_ROTATION_VECTOR, turned);
        // The new reading arrives asynchronously; until rotation holds it, the next call would
        // blend toward the old target and next would equal first.
        for (int i = 0; i < 1000 && AndroidSensorFusion.rotation[1] != turned[1]; i++) {
            Thread.sleep(1);
        }
        double[] next = AndroidSensorFusion.getRotation(context);
        double[] target = AndroidSensorFusion.fixAxes(new Quaternion(turned)).getValues();
        // arc is the quaternion angle between first and target; the asserts put next 5% of the way
        // along it, matching the gain of 0.05 checked in setFactorsLogsAndKeepsTheFactors.
        double arc = Math.acos(dot(first, target));
        assertEquals(Math.cos(0.05 * arc), dot(first, next), 1e-6);
        assertEquals(Math.cos(0.95 * arc), dot(next, target), 1e-6);
    }

    @Test
    public void gravityPhoneCalibratesGyroBiasAway() throws Exception {
        // The gyro bias is about 0.54 rad/s. Left in, it would turn the result about 0.011 rad per
        // 20 ms sleep, pushing the dot to about 1 - 1.5e-5, outside the 1e-6 tolerance.
        startPhone(Sensor.TYPE_GRAVITY, new float[]{0, 9.81f, 0}, new float[]{0.3f, -0.2f, 0.4f});
        for (int frame = 0; frame < 3; frame++) {
            // Unity_X_90 * fixAxesGravity(turn from (1, 0, 0) to y)
            assertEquals(1, Math.abs(dot(new double[]{0.5, 0.5, 0.5, -0.5}, AndroidSensorFusion.getRotation(context))), 1e-6);
            Thread.sleep(20);
        }
    }

    @Test
    public void calibrateGyroSubtractsTheMeanReading() throws Exception {
        startPhone(Sensor.TYPE_GAME_ROTATION_VECTOR, new float[]{0, 0, 0, 1}, new float[]{0.3f, -0.2f, 0.4f});
        // Calling getRotation first means the mean is taken over the constant (0.3, -0.2, 0.4)
        // readings; (0.5, 0.5, 0.5) minus that mean is (0.2, 0.7, 0.1).
        AndroidSensorFusion.getRotation(context);
        AndroidSensorFusion.calibrateGyro();
        phone.set(Sensor.TYPE_GYROSCOPE, 0.5f, 0.5f, 0.5f);
        // gyrodata[0] is near 0 while the old reading is the latest and 0.2 once the new one
        // arrives, so 0.1 separates the two.
        for (int i = 0; i < 1000 && AndroidSensorFusion.gyrodata[0] < 0.1f; i++) {
            Thread.sleep(1);
        }
        assertArrayEquals(new float[]{0.2f, 0.7f, 0.1f}, AndroidSensorFusion.gyrodata, 1e-5f);
    }

    @Test
    @Config(instrumentedPackages = "de.melledor.mmd.vroneheadtracking")
    public void gyroStepsOfMillisecondsAreIntegratedAfterHoursOfUptime() {
        // instrumented, System.nanoTime reads Robolectric's clock
        ShadowSystemClock.advanceBy(Duration.ofHours(10));
        // The reset left these null and getRotation is never called here, so the test sets an
        // identity orientation and a zero gyro reading and offset itself.
        AndroidSensorFusion.fused_orientation = new Quaternion(0, 0, 0, 1);
        AndroidSensorFusion.gyrodata = new float[3];
        AndroidSensorFusion.gyro_offset = new float[3];
        // Feeding the listener directly, without a phone thread, makes each event arrive exactly
        // at the shadow clock time.
        AndroidSensorFusion listener = new AndroidSensorFusion();
        SensorEvent turning = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), new float[]{0, 0, 1}).build();
        listener.onSensorChanged(turning);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2));
        // The expected value counts only the 2 ms between the two events: 0.002 rad about z, whose
        // half-angle sine is sin(0.001).
        listener.onSensorChanged(turning);
        // 1 rad/s about z for 2 ms
        assertEquals(Math.sin(0.001), AndroidSensorFusion.fused_orientation.z, 1e-9);
    }

    @Test
    public void missingSensorsAreReported() {
        // No PhoneSensors exists yet, so the sensor manager has no sensors and the gravity check
        // fails first.
        RuntimeException e = assertThrows(RuntimeException.class, () -> AndroidSensorFusion.getRotation(context));
        assertEquals("No gravity sensor provided", e.getMessage());
        // This phone is never started and stays out of the phone field; the test expects a
        // declared game rotation vector to pass the first check, so the gyroscope message comes
        // next.
        new PhoneSensors(context, Sensor.TYPE_GAME_ROTATION_VECTOR);
        e = assertThrows(RuntimeException.class, () -> AndroidSensorFusion.getRotation(context));
        assertEquals("No gyroscope provided", e.getMessage());
    }

    @Test
    public void setFactorsLogsAndKeepsTheFactors() {
        // The test expects an error log under the Sensor Fusion tag, with gain and
        // extrapolationTime staying at 0.05 and 0.035 rather than taking 0.5 and 0.1.
        AndroidSensorFusion.setFactors(0.5f, 0.1f);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Sensor Fusion").get(0).type);
        assertEquals(0.05f, AndroidSensorFusion.gain, 0);
        assertEquals(0.035f, AndroidSensorFusion.extrapolationTime, 0);
    }
}

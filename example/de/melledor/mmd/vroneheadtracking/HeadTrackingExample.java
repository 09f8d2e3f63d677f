/*
 * Runs the fusion as a frame loop would: a PhoneSensors thread keeps resending fixed readings
 * every few milliseconds while AndroidSensorFusion.getRotation is polled five times, about 16 ms
 * apart. Each result is printed, and the thread is stopped at the end so it does not outlive the
 * run.
 */
package de.melledor.mmd.vroneheadtracking;

import android.content.Context;
import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import phone.PhoneSensors;

/**
 * Does Unity's part: calls getRotation each frame and prints the quaternion [x, y, z, w] that turns the camera.
 * The stand-in phone is held still, upright (turned 90° about x), with a small gyro bias. It has a game rotation
 * vector; with -Dsensors=gravity it has only gravity and gyroscope.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadTrackingExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The sensors property only picks which types the phone declares; all three readings are
        // set either way, but readings of an undeclared type are never sent.
        PhoneSensors phone = "gravity".equals(System.getProperty("sensors"))
                ? new PhoneSensors(context, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE)
                : new PhoneSensors(context, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE);
        // (sin 45°, 0, 0, cos 45°) is a 90° turn about x, which agrees with gravity lying along +y
        // below.
        phone.set(Sensor.TYPE_GAME_ROTATION_VECTOR, 0.70710677f, 0, 0, 0.70710677f);
        phone.set(Sensor.TYPE_GRAVITY, 0, 9.81f, 0);
        phone.set(Sensor.TYPE_GYROSCOPE, 0.01f, -0.02f, 0.005f);
        phone.start();
        for (int frame = 0; frame < 5; frame++) {
            System.out.println("frame " + frame + ": " + Arrays.toString(AndroidSensorFusion.getRotation(context)));
            Thread.sleep(16);
        }
        phone.shutdown();
    }
}

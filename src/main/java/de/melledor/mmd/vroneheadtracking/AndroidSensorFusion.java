package de.melledor.mmd.vroneheadtracking;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is an implementation of a Sensor Fusion Algorithm for Android devices
 */
public class AndroidSensorFusion implements SensorEventListener {

    // Developmental mode.
    protected static final boolean dev = false;

    // By default, wait some time and calibrate gyro offset values initially
    protected static final boolean do_calibration_at_app_start = true;

    // constants for orientation fusion
    protected static float gain = 0.05f;
    protected static float extrapolationTime = 0.035f;

    // constants for coordinate systems transformations
    protected static Quaternion Unity_X_90 = Quaternion.AxisAngle(Math.toRadians(-90), new Vector3(1, 0, 0));

    // fusion algorithm state
    protected static final AtomicBoolean initialized = new AtomicBoolean(false);
    protected static Vector3 v_zero_rotation_gravity = new Vector3(1, 0, 0);

    // calibration
    protected static boolean calibrated = true;
    protected static float i_calib_samples = 0.0f;
    protected static final int calibration_samples = 100;

    // sensor data
    protected static long configurationTimestamp;
    protected static double timestamp;
    protected static float[] gyrodata;
    protected static float[] gyro_offset;
    protected static float[] rotation;
    protected static Vector3 v_acc_gravity;

    // estimated gravity direction
    protected static Vector3 v_estimated_gravity;

    // orientation
    protected static Quaternion fused_orientation; // fused orientation as quaternion
    protected static Quaternion output;    // final orientation, i.e. with applied extrapolation

    // compatibility
    protected static boolean game_rotation_available;


    /**
     * Test if f is true and throw RuntimeException(m) if so.
     *
     * @param f The statement that shall be true
     * @param m Error message
     * @throws RuntimeException If f==true
     */
    protected static void test(boolean f, String m) throws RuntimeException {
        if (f) {
            Log.w("AndroidSensorFusion", m);
            throw new RuntimeException(m);
        }
    }

    /**
     * Initializes Android Sensor Fusion
     *
     * @param context Context with access to AndroidService
     * @throws RuntimeException No gyroscope or gravity sensor found
     */
    protected static void initialize(Context context) throws RuntimeException {

        // get sensor manager
        SensorManager sensormanager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // create sensor event listener
        AndroidSensorFusion sensorlistener = new AndroidSensorFusion();

        // initialize sensor data
        gyro_offset = new float[]{0.0f, 0.0f, 0.0f};
        gyrodata = new float[]{0.0f, 0.0f, 0.0f};

        if (sensormanager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
            // use GAME_ROTATION_VECTOR to get rotation changes
            sensormanager.registerListener(sensorlistener, sensormanager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            game_rotation_available = true;

        } else {

            // register at gravity sensor
            Sensor gravity_sensor = sensormanager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            test(gravity_sensor == null, "No gravity sensor provided");
            sensormanager.registerListener(sensorlistener, gravity_sensor, SensorManager.SENSOR_DELAY_FASTEST);
            game_rotation_available = false;
        }

        // register at gyroscope
        Sensor gyroscope = sensormanager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope == null) {
            sensormanager.unregisterListener(sensorlistener);
        }
        test(gyroscope == null, "No gyroscope provided");
        sensormanager.registerListener(sensorlistener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);

        // pause a few moments to register at sensors and receive sensor information in the meantime
        while (gyrodata == null) {
            SystemClock.sleep(10);
        }
        SystemClock.sleep(500);

        // calibrate gyro
        // do calibration
        if (do_calibration_at_app_start && !game_rotation_available) {
            // Offsets are only calibrated on the gravity path. With game rotation, gyro rates are
            // used only for extrapolation.
            calibrateGyro();
        }

        // compute initial orientation
        if (game_rotation_available) {
            while (rotation == null) {
                SystemClock.sleep(10);
            }
            fused_orientation = fixAxes(new Quaternion(rotation));
        } else {
            while (v_acc_gravity == null) {
                SystemClock.sleep(10);
            }
            fused_orientation = fixAxesGravity(Quaternion.getRotationBetweenVectors(v_zero_rotation_gravity, v_acc_gravity));
        }
    }

    // get current orientation as quaternion values
    public static double[] getRotation(Context context) throws RuntimeException, IOException {

        // guard initialization
        synchronized (initialized) {

            // make sure to initialize and register at sensors
            if (!initialized.get()) {
                initialize(context);
                initialized.set(true);
            }
        }
        if (game_rotation_available) {
            // Each call moves the orientation a gain fraction (0.05) of the way toward the latest
            // game rotation reading.
            synchronized (AndroidSensorFusion.class) {
                fused_orientation = Quaternion.interpolate(fused_orientation, fixAxes(new Quaternion(rotation)), gain);
            }
            output = fused_orientation;
        } else {
            // Predict gravity from the current orientation, then take the rotation that carries
            // the prediction onto the measured gravity. Applying a gain fraction of it pulls gyro
            // drift back toward the gravity reading.
            v_estimated_gravity = Quaternion.rotateVector(v_zero_rotation_gravity, reFixAxesGravity(fused_orientation));
            Quaternion diff = fixAxesGravity(Quaternion.getRotationBetweenVectors(v_estimated_gravity, v_acc_gravity));
            synchronized (AndroidSensorFusion.class) {
                fused_orientation = Quaternion.interpolate(fused_orientation, fused_orientation.mul(diff), gain);
            }
            output = fused_orientation;
        }

        if (gyrodata != null) {
            // Extends the fused orientation by the gyro rotation over extrapolationTime seconds
            // (0.035).
            output = fused_orientation.mul(fixAxes(Quaternion.AxisAngle(extrapolationTime, gyrodata)));
        }
        if (!game_rotation_available) {
            // The -90° turn about x is applied only on the gravity path.
            output = Unity_X_90.mul(output);
        }
        return output.getValues();
    }

    public static void calibrateGyro() {
        for (int i = 0; i < 3; i++) {
            gyro_offset[i] = 0.0f;
        }
        i_calib_samples = 0.0f;
        calibrated = false;
        // Blocks until onSensorChanged has counted calibration_samples (100) gyro events. Each
        // event adds its raw reading to gyro_offset, so the division below turns the sum into a
        // mean: x readings summing to 0.5 rad/s give an offset of 0.005.
        while (i_calib_samples < calibration_samples) {
            SystemClock.sleep(10);
        }
        calibrated = true;
        for (int i = 0; i < 3; i++) {
            gyro_offset[i] = gyro_offset[i] / i_calib_samples;
        }
    }

    protected static Quaternion getRotationFromGravity() {
        Vector3 v = v_acc_gravity;
        // v is the same object as v_acc_gravity, so this also normalizes the stored reading.
        v.normalize();
        double d = Vector3.dot(v_zero_rotation_gravity, v);
        Quaternion q;
        // For nearly opposite vectors the cross product is degenerate. Any axis perpendicular to v
        // works for a 180° turn, and y is used when v lies along x.
        if (d < -0.999999) {
            Vector3 a = Vector3.cross(new Vector3(1, 0, 0), v);
            if (a.length() < 0.000001) {
                a = Vector3.cross(new Vector3(0, 1, 0), v);
            }
            q = Quaternion.AxisAngle(Math.PI, a);
        } else if (d > 0.999999) {
            // Vectors already aligned give the identity, with w as the last argument.
            q = new Quaternion(0, 0, 0, 1);
        } else {
            Vector3 a = Vector3.cross(v_zero_rotation_gravity, v);
            a.normalize();
            // d lies strictly inside (-1, 1) here, so acos is defined.
            q = Quaternion.AxisAngle(Math.acos(d), a.getValues());
        }
        q.normalize();
        return q;
    }

    /*
     * event handling
     */

    // SensorEventListener
    public void onSensorChanged(SensorEvent event) {

        float[] values = event.values;

        // convert values to coordinate system with y up
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // While calibrating, raw readings go into gyro_offset and gyrodata stays zero, so
            // neither integration nor extrapolation adds motion from uncorrected data.
            if (calibrated) {
                for (int i = 0; i < 3; i++) {
                    gyrodata[i] = (values[i] - gyro_offset[i]);
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    gyro_offset[i] += values[i];
                    gyrodata[i] = 0.0f;
                }
                i_calib_samples += 1.0f;
            }

            // nanoseconds to seconds
            double t = System.nanoTime() / 1000000000.0;

            // The first gyro event only records the time. Integration also waits until initialize
            // has set a starting orientation.
            if ((timestamp != 0) && (fused_orientation != null)) {

                // calculate the rotation difference
                Quaternion diff = Quaternion.AxisAngle(t - timestamp, gyrodata);

                // change the rotation from sensor to world coord sys
                diff = fixAxes(diff);

                // get the current rotation quaternion
                synchronized (AndroidSensorFusion.class) {
                    fused_orientation = fused_orientation.mul(diff);
                }
            }

            // set the timestamp
            timestamp = t;
        } else if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            // set QuaternionElements to new values
            if (game_rotation_available) {
                rotation = values;
            }
        } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            if (!game_rotation_available) {
                v_acc_gravity = new Vector3(values);
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected static Quaternion fixAxes(Quaternion q) {
        // Maps sensor axes (x, y, z) to (y, -x, z) and keeps w.
        return new Quaternion(q.y, -q.x, q.z, q.w);
    }

    protected static Quaternion fixAxesGravity(Quaternion q) {
        // Same axis mapping as fixAxes, but w is negated as well.
        return new Quaternion(q.y, -q.x, q.z, -q.w);
    }

    protected static Quaternion reFixAxesGravity(Quaternion q) {
        // Inverse of fixAxesGravity: (x, y, z, w) becomes (y, -x, z, -w) and maps back to (x, y,
        // z, w).
        return new Quaternion(-q.y, q.x, q.z, -q.w);
    }

    /**
     * The arguments are ignored, so gain and extrapolationTime keep their values.
     */
    public static void setFactors(float g, float e) {
        Log.e("Sensor Fusion", "Development mode disabled! AndroidSensorFusion.setFactors will have no effect!");
    }
}

/*
 * Stand-in for the phone's motion sensors, which this machine lacks. It adds the given sensor types
 * to Robolectric's sensor manager and, on its own thread, sends each sensor's current reading to the
 * listeners registered for that sensor every few milliseconds, until it is stopped.
 */
package phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class PhoneSensors extends Thread {

    private final SensorManager sensormanager;
    private final Map<Integer, float[]> readings = new ConcurrentHashMap<>();

    public PhoneSensors(Context context, int... types) {
        sensormanager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            shadowOf(sensormanager).addSensor(ShadowSensor.newInstance(type));
        }
        setDaemon(true);
    }

    // sets the current reading of the sensor of the given type, sent from then on if the phone has it
    public void set(int type, float... values) {
        readings.put(type, values);
    }

    public void run() {
        ShadowSensorManager shadow = shadowOf(sensormanager);
        while (true) {
            readings.forEach((type, values) -> {
                Sensor sensor = sensormanager.getDefaultSensor(type);
                if (sensor != null) {
                    try {
                        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
                    } catch (ConcurrentModificationException e) {
                        // a listener registered meanwhile: the next round reaches it
                    }
                }
            });
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // stops sending and waits until the thread has ended
    public void shutdown() throws InterruptedException {
        interrupt();
        join();
    }
}

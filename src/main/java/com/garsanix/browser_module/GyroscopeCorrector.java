/*
 * Wraps a gyroscope listener so that the x and y rates of each event are corrected by a learned
 * bias offset before they are passed on. For each axis the wrapper keeps a running mean. While
 * readings stay within 0.01224 of that mean they accumulate, and after 100 steady samples the
 * negated mean becomes the new offset and is saved to Prefs, where the next wrapper starts from
 * it. Corrected values are then truncated to three decimals, and magnitudes under 0.03 are zeroed.
 * Callers keep the returned wrapper so they can pass it to unregisterGyroCorrection.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GyroscopeCorrector {
    private SensorManager sensorManager;
    public GyroscopeCorrector(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }
    /**
     * Returns null and registers nothing when the device has no gyroscope; samplingInterval goes
     * straight to registerListener.
     */
    public SensorEventListener registerGyroCorrection(final SensorEventListener listener, int samplingInterval) {
        Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyro != null) {
            SensorEventListener correctingListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
                // Per-axis sum, mean and count of the current steady run, private to this wrapper
                // and used only from onSensorChanged.
                double sumx = 0, meanx = 0;
                double sumy = 0, meany = 0;
                int px = 0, py = 0;
                double posXSensorBugCorrection = Prefs.getFloat("Gyroscope x-correction", 0);
                double posYSensorBugCorrection = Prefs.getFloat("Gyroscope y-correction", 0);
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // a reading that stays near its running mean for 100 samples is taken as the sensor's bias
                    if (Math.abs(event.values[0] - meanx) < 0.01224) {
                        px++;
                        sumx += event.values[0];
                        meanx = sumx / px;
                        if (px >= 100) {
                            posXSensorBugCorrection = -meanx;
                            Prefs.putFloat("Gyroscope x-correction", (float)posXSensorBugCorrection);
                            // The run restarts from the current reading, so the next offset update
                            // needs another 99 steady samples.
                            px = 1;
                            sumx = meanx = event.values[0];
                        }
                    } else {
                        px = 1;
                        sumx = meanx = event.values[0];
                    }
                    // The event array is changed in place, so the listener receives corrected
                    // values; the z axis is left as it was.
                    event.values[0] = (float)(event.values[0] + posXSensorBugCorrection);
                    if (Math.abs(event.values[1] - meany) < 0.01224) {
                        py++;
                        sumy += event.values[1];
                        meany = sumy / py;
                        if (py >= 100) {
                            posYSensorBugCorrection = -meany;
                            Prefs.putFloat("Gyroscope y-correction", (float)posYSensorBugCorrection);
                            py = 1;
                            sumy = meany = event.values[1];
                        }
                    } else {
                        py = 1;
                        sumy = meany = event.values[1];
                    }
                    event.values[1] = (float)(event.values[1] + posYSensorBugCorrection);
                    // Truncation toward zero to three decimals: 0.12345 becomes 0.123 and -0.12345
                    // becomes -0.123.
                    event.values[0] = ((int)(event.values[0] * 1000)) / 1000.0f;
                    event.values[1] = ((int)(event.values[1] * 1000)) / 1000.0f;
                    // Dead zone after truncation: 0.025 becomes 0, while 0.05 passes through
                    // unchanged.
                    if (Math.abs(event.values[0]) < 0.03) {
                        event.values[0] = 0;
                    }
                    if (Math.abs(event.values[1]) < 0.03) {
                        event.values[1] = 0;
                    }
                    listener.onSensorChanged(event);
                }
            };
            sensorManager.registerListener(correctingListener, gyro, samplingInterval);
            return correctingListener;
        }
        return null;
    }
    public void unregisterGyroCorrection(SensorEventListener listener) {
        sensorManager.unregisterListener(listener);
    }
    public boolean hasGyroscope() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }
}

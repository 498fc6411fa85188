package com.garsanix.browser_module;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The Cardboard magnet: pulling it makes a sharp jump in the magnetic field, which fires one trigger.
 */
public class MagneticTrigger implements SensorEventListener {
    public interface Listener {
        void onTrigger();
    }

    /** Microtesla the field must jump between two readings to count as a pull. */
    private static final float PULL_THRESHOLD = 30.0F;
    private final SensorManager sensorManager;
    private final Sensor magnetometer;
    private Listener listener;
    private float baseline = -1;
    private boolean pulled;

    public MagneticTrigger(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void resume() {
        if (magnetometer != null) {
            baseline = -1;
            pulled = false;
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void pause() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float strength = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
                + event.values[2] * event.values[2]);
        if (baseline < 0) {
            baseline = strength;
            return;
        }
        boolean away = Math.abs(strength - baseline) > PULL_THRESHOLD;
        if (away && !pulled) {
            pulled = true;
            if (listener != null) {
                listener.onTrigger();
            }
        } else if (!away) {
            // Back near the resting field: follow its slow drift and arm for the next pull
            pulled = false;
            baseline = baseline * 0.9F + strength * 0.1F;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}

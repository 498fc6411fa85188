/*
 * Listens for corrected gyroscope events only while both setEnabled(true) and resume() are in
 * effect. update() re-evaluates that pair after each change and registers or unregisters at most
 * once. Each event after the first becomes a rotation by multiplying the rate by the time since
 * the previous event.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the gyroscope's rotation rates, bias-corrected by GyroscopeCorrector, into cursor rotations.
 */
public class GyroscopeTracker implements SensorEventListener {
    public interface Listener {
        void onRotation(float dx, float dy);
    }

    /** Cursor pixels for one radian of head rotation. */
    private static final float PIXELS_PER_RADIAN = 1000.0F;
    private final GyroscopeCorrector corrector;
    private final Listener listener;
    private SensorEventListener registered;
    private boolean enabled;
    private boolean resumed;
    /**
     * Zero means there is no previous event. It is reset on each registration so the time gap
     * across a pause is never integrated.
     */
    private long lastTimestamp;

    public GyroscopeTracker(Context context, Listener listener) {
        Prefs.initialize(context);
        this.corrector = new GyroscopeCorrector(context);
        this.listener = listener;
    }

    public boolean isAvailable() {
        return corrector.hasGyroscope();
    }

    public boolean isEnabled() {
        // Reports false on a device without a gyroscope, even when enabled was set.
        return enabled && isAvailable();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        update();
    }

    public void pause() {
        resumed = false;
        update();
    }

    public void resume() {
        resumed = true;
        update();
    }

    private void update() {
        boolean listen = enabled && resumed;
        if (listen && registered == null) {
            lastTimestamp = 0;
            registered = corrector.registerGyroCorrection(this, SensorManager.SENSOR_DELAY_GAME);
        } else if (!listen && registered != null) {
            corrector.unregisterGyroCorrection(registered);
            registered = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (lastTimestamp != 0) {
            // Timestamps are in nanoseconds. Example: 0.5 rad/s over 20 ms gives 0.5 × 0.02 × 1000
            // = 10 pixels.
            float seconds = (event.timestamp - lastTimestamp) * 1e-9F;
            // In landscape the phone's x axis points up, so turning the head sideways turns around it
            listener.onRotation(event.values[0] * seconds * PIXELS_PER_RADIAN, event.values[1] * seconds * PIXELS_PER_RADIAN);
        }
        lastTimestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}

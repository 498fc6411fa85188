/*
 * Classifies each reading from the default proximity sensor as near or not, and tells a listener
 * only when that state changes. The smallest and largest readings ever seen are persisted through
 * Prefs, so Prefs must be initialized first.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ProximitySensorHandler implements SensorEventListener {
	public interface ProximityListener {
		void onProximityChanged(boolean isNear);
	}
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private ProximityListener listener;

	private float nearestDistance, farthestDistance;
	/**
	 * Starts false, so nothing is reported until a reading counts as near.
	 */
	private boolean isNear;

	public ProximitySensorHandler(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// The extreme defaults let the first reading replace both bounds.
		nearestDistance = Prefs.getFloat("Proximity nearest", 1000000.0f);
		farthestDistance = Prefs.getFloat("Proximity farthest", -1000000.0f);
	}

	public void notifyProximityChanged () {
		if (listener != null)
			listener.onProximityChanged(isNear());
	}

	public void setListener(ProximityListener listener) {
		this.listener = listener;
	}

	public boolean isNear()
	{
		return isNear;
	}

	public void startListening() {
		if (proximitySensor != null) {
			// The last argument is a sampling period in microseconds, here one second.
			sensorManager.registerListener(this, proximitySensor, 1000000);
		}
	}

	public void stopListening() {
		if (proximitySensor != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];

		if (distance < nearestDistance) {
			nearestDistance = distance;
			Prefs.putFloat("Proximity nearest", nearestDistance);
		}
		if (distance > farthestDistance) {
			farthestDistance = distance;
			Prefs.putFloat("Proximity farthest", farthestDistance);
		}

		// Within 0.1 of the farthest reading means not near; otherwise within 0.1 of the nearest,
		// or 5 or less, means near. Example: bounds 0 and 5 make 5 not near and 0 near; the first
		// reading equals both bounds and is not near.
		boolean near = !(Math.abs(farthestDistance - distance) < 0.1f) && (Math.abs(nearestDistance - distance) < 0.1f || distance <= 5.0f);

		if (this.isNear != near) {
			this.isNear = near;
			notifyProximityChanged();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Not used
	}
}

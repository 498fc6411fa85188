package com.garsanix.browser_module;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

/** What the tests need of Robolectric, the app's host here. */
final class TestHost {
    /** Gives each test fresh preferences: Prefs keeps the first ones it was given for the whole run. */
    static void resetPrefs(Context context) throws Exception {
        Field preferences = Prefs.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        Prefs.initialize(context);
    }

    static void addSensor(int type) {
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
    }

    /** A reading of the default sensor of this type, for the listeners of that sensor only. */
    static void sendSensor(int type, long nanos, float... values) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(nanos).build(), sensor);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Midnight of today, or of a day before or after it, as the usage tracker counts days. */
    static long midnight(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return day.getTimeInMillis();
    }

    /**
     * Lets the main looper's clock run in 50 ms steps, so that frames, and the tasks that views
     * posted before their window was attached, come in between as they would on a phone.
     */
    static void run(Duration duration) {
        for (long passed = 0; passed < duration.toMillis(); passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

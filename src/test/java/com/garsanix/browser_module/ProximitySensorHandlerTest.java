package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximitySensorHandlerTest {
    @Test
    public void nearAndFarFollowTheReadingsAndOnlyChangesAreTold() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.resetPrefs(app);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        ProximitySensorHandler handler = new ProximitySensorHandler(app);
        List<Boolean> changes = new ArrayList<>();
        handler.setListener(changes::add);
        handler.startListening();

        send(sensors, 8f);   // first reading is the farthest: not near
        send(sensors, 0f);   // covered
        send(sensors, 0f);   // same state again: not told
        send(sensors, 8f);   // uncovered
        assertEquals(List.of(true, false), changes);
        assertFalse(handler.isNear());

        handler.stopListening();
        send(sensors, 0f);
        assertEquals(2, changes.size());
        assertTrue(Prefs.getFloat("Proximity farthest", 0) == 8f);
    }

    private static void send(ShadowSensorManager sensors, float distance) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)).setValues(new float[] {distance})
                .setTimestamp(System.nanoTime()).build());
    }
}

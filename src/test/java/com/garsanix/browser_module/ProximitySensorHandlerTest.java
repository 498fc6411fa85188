/*
 * Feeds fake proximity readings through Robolectric's sensor shadow into a ProximitySensorHandler,
 * and checks that its listener hears only changes between near and far. The handler needs its
 * listener set and startListening called before readings arrive. After stopListening, a further
 * reading adds no change, and the largest reading seen stays in Prefs under "Proximity farthest".
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximitySensorHandlerTest {
    @Test
    public void nearAndFarFollowTheReadingsAndOnlyChangesAreTold() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Prefs are reset first, so any farthest reading stored by an earlier test cannot change
        // how 8 and 0 are judged here.
        TestHost.resetPrefs(app);
        TestHost.addSensor(Sensor.TYPE_PROXIMITY);
        ProximitySensorHandler handler = new ProximitySensorHandler(app);
        List<Boolean> changes = new ArrayList<>();
        handler.setListener(changes::add);
        handler.startListening();

        TestHost.sendSensor(Sensor.TYPE_PROXIMITY, 0, 8f);   // first reading is the farthest: not near
        TestHost.sendSensor(Sensor.TYPE_PROXIMITY, 0, 0f);   // covered
        TestHost.sendSensor(Sensor.TYPE_PROXIMITY, 0, 0f);   // same state again: not told
        TestHost.sendSensor(Sensor.TYPE_PROXIMITY, 0, 8f);   // uncovered
        assertEquals(List.of(true, false), changes);
        assertFalse(handler.isNear());

        handler.stopListening();
        TestHost.sendSensor(Sensor.TYPE_PROXIMITY, 0, 0f);
        // The covered reading sent after stopListening reaches no listener, so the list still
        // holds only the two changes recorded while listening.
        assertEquals(2, changes.size());
        assertTrue(Prefs.getFloat("Proximity farthest", 0) == 8f);
    }

}

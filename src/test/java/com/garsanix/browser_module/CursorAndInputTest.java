/*
 * Robolectric tests that drive a VirtualCursor over a real FrameLayout holding a 100 by 50 button,
 * then the input helpers around it: the key handler, the gyroscope tracker, the magnetic trigger,
 * the mouse detector and the Daydream controller input. Each listener appends strings to the
 * shared heard list, and the assertions compare whole lists, so both the events and their order
 * count. TestHost moves time and sensor readings forward, and the main looper is idled wherever
 * posted work must run before checking.
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.vr.sdk.controller.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CursorAndInputTest {
    final List<String> heard = new ArrayList<>();
    Activity activity;
    FrameLayout page;
    FrameTaskRunner taskHandler;
    VirtualCursor cursor;

    @Before
    public void createCursorOverAPage() throws Exception {
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.setupActivity(Activity.class);
        TestHost.resetPrefs(activity);
        page = new FrameLayout(activity);
        Button button = new Button(activity);
        button.setOnClickListener(view -> heard.add("click"));
        // Sits at the page's top-left, so (50, 25) lies on it and (150, 80) doesn't.
        page.addView(button, new FrameLayout.LayoutParams(100, 50));
        page.setOnGenericMotionListener((view, event) -> heard.add("scroll " + event.getAxisValue(MotionEvent.AXIS_VSCROLL)));
        activity.setContentView(page);
        TestHost.run(Duration.ofMillis(100));
        taskHandler = new FrameTaskRunner(Looper.getMainLooper());
        // A 200 by 100 area with sensitivity 1; onWakeUp returns true, so waking always clears
        // hidden.
        cursor = new VirtualCursor(activity, taskHandler, new VirtualCursor.Listener() {
            public int getWidth() { return 200; }
            public int getHeight() { return 100; }
            public void onMoved(float x, float y) {}
            public void dispatchGenericMotionEvent(MotionEvent event) {
                // Only ACTION_SCROLL reaches the page; hover moves are dropped, so they never show
                // up in heard.
                if (event.getAction() == MotionEvent.ACTION_SCROLL) page.dispatchGenericMotionEvent(event);
            }
            public void dispatchTouchEvent(MotionEvent event) { page.dispatchTouchEvent(event); }
            public void onVisibilityChanged(boolean visible) { heard.add(visible ? "shown" : "hidden"); }
            public void onPressedChanged(boolean pressed) {}
            public float getSensitivity() { return 1; }
            public float getKeyboardSensitivity() { return 0.5F; }
            public float getTopScrollMargin() { return 0; }
            public float getBottomScrollMargin() { return 0; }
            public boolean isKeyboardVisible() { return false; }
            public float getContentBottom() { return 100; }
            public boolean onWakeUp() { return true; }
            public void onActivity() {}
            public void onFrameRequested() {}
        });
    }

    @Test
    public void cursorStaysInBoundsAndClicksAndScrollsTheViewUnderIt() {
        cursor.setSensitivity(1);
        // From the centre (100, 50) with factor 1, x 100-500 clamps to 0 and y 50+1000 clamps to
        // 99.
        cursor.moveBy(500, 1000, true, true);
        assertEquals(0, cursor.getX(), 0);
        assertEquals(99, cursor.getY(), 0);
        cursor.moveTo(50, 25, true);
        cursor.press();
        cursor.release();
        TestHost.run(Duration.ofMillis(200));
        cursor.moveTo(150, 80, true);
        cursor.press();
        cursor.release();
        cursor.scrollDown(VirtualCursor.Source.MOUSE, 2);
        TestHost.run(Duration.ofMillis(500));
        assertEquals(List.of("click", "scroll -2.0"), heard);
    }

    @Test
    public void cursorHidesAfterInactivityWhenHideableAndWakesOnInput() {
        // Marked active before setHideable, since only setHideable starts the countdown.
        cursor.setControllerActive(true);
        cursor.setHideable(true);
        // Six seconds pass the five-second delay, so the cursor hides.
        TestHost.run(Duration.ofSeconds(6));
        // The position doesn't change, so moved stays false and the cursor isn't woken.
        cursor.moveBy(0, 0, false, true);
        // Scaled by the default 0.75 times 1, the cursor goes to (99.25, 50.75); that move wakes
        // it, which shows it and restarts the timer.
        cursor.moveBy(1, 1, true, true);
        TestHost.run(Duration.ofSeconds(6));
        cursor.press();
        assertEquals("a move that changes nothing leaves it hidden, a click wakes it", List.of("hidden", "shown", "hidden", "shown"), heard);
    }

    @Test
    public void keysGiveTriggerBackAndEachShortcut() {
        List<KeyEventHandler.Shortcut> shortcuts = new ArrayList<>();
        List<Integer> volume = new ArrayList<>();
        KeyEventHandler keys = new KeyEventHandler(cursor, taskHandler, new KeyEventHandler.Listener() {
            public void onVolumeChange(int direction) { volume.add(direction); }
            public boolean isGyroscopeWithController() { return false; }
            public boolean onShortcut(KeyEventHandler.Shortcut shortcut) { shortcuts.add(shortcut); return true; }
            public boolean isPointingDeviceActive() { return true; }
            public boolean isFullscreen() { return false; }
            public boolean isClickAllowed() { return true; }
        });
        cursor.moveTo(50, 25, false);
        // D-pad right is expected to move the cursor to a larger x.
        keys.onKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, false, false, false);
        assertTrue(cursor.getX() > 50);
        cursor.moveTo(50, 25, false);
        // Button A is expected to be consumed and to hold the cursor pressed until its up event.
        assertTrue(keys.onKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, false, false, false));
        assertTrue(cursor.isPressed());
        keys.onKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, false, false, false);
        assertFalse(cursor.isPressed());
        TestHost.run(Duration.ofMillis(200));
        // Play/pause with the last flag set is expected to press the cursor as well; the final
        // heard list counts it as the second click.
        keys.onKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0, false, false, true);
        assertTrue(cursor.isPressed());
        keys.onKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0, false, false, true);
        TestHost.run(Duration.ofMillis(200));
        keys.onKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, false, false, false);
        keys.onKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, false, false, false);
        // The handler is expected to return false for letter keys, so the page gets them.
        assertFalse("typing keys stay with the page", keys.onKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, false, false, false));

        // Each row gives a key code and the fourth and fifth arguments as 1 or 0; each key is sent
        // down and then up.
        int[][] combos = {{KeyEvent.KEYCODE_TAB, 1, 1}, {KeyEvent.KEYCODE_TAB, 1, 0}, {KeyEvent.KEYCODE_T, 1, 1}, {KeyEvent.KEYCODE_T, 1, 0},
                {KeyEvent.KEYCODE_W, 1, 0}, {KeyEvent.KEYCODE_R, 1, 0}, {KeyEvent.KEYCODE_ESCAPE, 0, 0}};
        for (int[] combo : combos) {
            keys.onKey(KeyEvent.ACTION_DOWN, combo[0], 0, combo[1] == 1, combo[2] == 1, false);
            keys.onKey(KeyEvent.ACTION_UP, combo[0], 0, combo[1] == 1, combo[2] == 1, false);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Expects every Shortcut value, each once, in declaration order, so reordering the enum or
        // the keys above breaks this.
        assertEquals(List.of(KeyEventHandler.Shortcut.values()), shortcuts);
        // Only the volume-up key is heard, as direction 1.
        assertEquals(List.of(1), volume);
        // Two clicks, from button A and play/pause, then one one-step downward scroll from the
        // keys after them.
        assertEquals(List.of("click", "click", "scroll -1.0"), heard);
    }

    @Test
    public void gyroscopeReadingsTurnIntoRotationsAndASteadyBiasIsCorrected() {
        TestHost.addSensor(Sensor.TYPE_GYROSCOPE);
        List<float[]> rotations = new ArrayList<>();
        GyroscopeTracker gyroscope = new GyroscopeTracker(activity, (dx, dy) -> rotations.add(new float[] {dx, dy}));
        assertTrue(gyroscope.isAvailable());
        gyroscope.setEnabled(true);
        gyroscope.resume();
        long second = 1_000_000_000L;
        // The first reading adds no rotation, since rotations.get(0) comes from the second; 0.1 s
        // later, 1.0 and -0.5 are expected to give 100 and -50, which is 1000 times rate times
        // seconds.
        TestHost.sendSensor(Sensor.TYPE_GYROSCOPE, second, 0, 0, 0);
        TestHost.sendSensor(Sensor.TYPE_GYROSCOPE, second + second / 10, 1.0F, -0.5F, 0);
        assertEquals(100, rotations.get(0)[0], 0.01);
        assertEquals(-50, rotations.get(0)[1], 0.01);

        // 108 more readings 0.1 s apart with a steady 0.05 x-rate: an early one is expected to
        // give 5 (0.05 × 0.1 × 1000), and by the last the steady rate is expected to be cancelled
        // to 0, with -0.05 stored in the preference.
        for (int reading = 2; reading < 110; reading++) {
            TestHost.sendSensor(Sensor.TYPE_GYROSCOPE, second + reading * second / 10, 0.05F, 0, 0);
        }
        assertEquals(5, rotations.get(2)[0], 0.01);
        assertEquals(0, rotations.get(rotations.size() - 1)[0], 0);
        assertEquals(-0.05, Prefs.getFloat("Gyroscope x-correction", 0), 0.001);

        gyroscope.pause();
        int count = rotations.size();
        TestHost.sendSensor(Sensor.TYPE_GYROSCOPE, 200 * second, 1, 1, 0);
        assertEquals(count, rotations.size());
    }

    @Test
    public void withoutAGyroscopeTrackingIsUnavailable() {
        // No gyroscope sensor is added in this test, so none is available.
        assertFalse(new GyroscopeTracker(activity, (dx, dy) -> { }).isAvailable());
    }

    @Test
    public void aMagnetPullTriggersOnce() {
        TestHost.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MagneticTrigger magnet = new MagneticTrigger(activity);
        magnet.setListener(() -> heard.add("trigger"));
        magnet.resume();
        // Small drifts stay quiet; the jumps from (31, 10) and from the restored (30, 10) to about
        // (90, 60) are expected to trigger, and the drop back is not.
        float[][] field = {{30, 10, -20}, {31, 10, -20}, {90, 60, -20}, {92, 61, -20}, {30, 10, -20}, {91, 60, -20}};
        for (float[] reading : field) {
            TestHost.sendSensor(Sensor.TYPE_MAGNETIC_FIELD, 0, reading);
        }
        assertEquals(List.of("trigger", "trigger"), heard);
        magnet.pause();
        TestHost.sendSensor(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, 10, -20);
        TestHost.sendSensor(Sensor.TYPE_MAGNETIC_FIELD, 0, 90, 60, -20);
        assertEquals(2, heard.size());
    }

    @Test
    public void aMouseConnectsWithItsEventsAndDisconnectsWhenRemoved() {
        MouseDetector mouse = new MouseDetector(activity, page.getHandler(), new MouseDetector.Listener() {
            public void onMouseConnected() { heard.add("mouse"); }
            public void onMouseDisconnected() { heard.add("no mouse"); }
        });
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
        move.setSource(InputDevice.SOURCE_MOUSE);
        // Only the mouse-source hover move is expected to count as a mouse event.
        assertFalse(MouseDetector.isMouseEvent(touch));
        assertTrue(MouseDetector.isMouseEvent(move));
        // Two events from device 7 are expected to connect once, giving one "mouse".
        mouse.onDeviceEvent(7);
        mouse.onDeviceEvent(7);
        assertTrue(mouse.isConnected());
        // Removing device 3 is expected to change nothing; removing 7 disconnects.
        mouse.onInputDeviceRemoved(3);
        mouse.onInputDeviceRemoved(7);
        assertFalse(mouse.isConnected());
        assertEquals(List.of("mouse", "no mouse"), heard);
    }

    @Test
    public void daydreamConnectionTouchAndClickReachTheListener() throws Exception {
        DaydreamInput daydream = new DaydreamInput(activity, taskHandler, new DaydreamInput.Listener() {
            public void onConnected() { heard.add("connected"); }
            public void onDisconnected() { heard.add("disconnected"); }
            public void onMove(float dx, float dy) { heard.add("move " + dx + "," + dy); }
            public void onText(String text) {}
            public void onTriggerDown() { heard.add("trigger down"); }
            public void onTriggerUp() { heard.add("trigger up"); }
            public void onBackDown() { heard.add("back down"); }
            public void onBackUp() {}
            public void onHomeDown() {}
            public void onHomeUp() {}
        });
        // Reads the private controller field by reflection so the test can set its state and
        // deliver updates.
        Field field = DaydreamInput.class.getDeclaredField("controller");
        field.setAccessible(true);
        Controller controller = (Controller) field.get(daydream);
        daydream.start();
        controller.deliverConnectionState(Controller.ConnectionStates.CONNECTED);
        controller.isTouching = true;
        controller.touch.set(0.5F, 0.5F);
        controller.deliverUpdate();
        // A touch moving x from 0.5 to 0.75 is expected to give move 100.0,0.0, which is 400 per
        // unit of touchpad.
        controller.touch.set(0.75F, 0.5F);
        controller.deliverUpdate();
        // Click down and up are expected as trigger down and trigger up, and the app button as
        // back down.
        controller.clickButtonState = true;
        controller.deliverUpdate();
        controller.clickButtonState = false;
        controller.appButtonState = true;
        controller.deliverUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(daydream.isConnected());
        assertEquals(List.of("connected", "move 100.0,0.0", "trigger down", "trigger up", "back down"), heard);
        // After stop, the disconnect is expected to go unheard and isConnected to stay true.
        daydream.stop();
        controller.deliverConnectionState(Controller.ConnectionStates.DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a stopped manager reports nothing", daydream.isConnected());
    }
}

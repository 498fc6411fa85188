/*
 * Exercises each input path of a running browser: Wi-Fi and Bluetooth remote clients, a clash on
 * the remote port, gyroscope, magnet and proximity sensors, a mouse, a Daydream controller, a
 * media button, headset volume keys, view intents and the back button. TestHost.run advances the
 * clock after each input so scheduled work completes before the asserts. Private fields such as
 * the Bluetooth server socket, the Daydream controller and the media session's callback are read
 * by reflection. The helper touches installs a listener on the current page that records touch
 * actions, so each test can count the clicks a given input produces.
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.vr.sdk.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInputDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputAndIntentsTest {
    /** The touches that reach the current page, which takes them as its content would. */
    private static List<Integer> touches(RunningBrowser running) {
        // The list is filled by the listener below and read later by the caller.
        List<Integer> touches = new ArrayList<>();
        // A move returns true without being recorded, because the || short-circuits; any other
        // action is added, and add returns true, so it is consumed too. For example, a down, a
        // move and an up record [DOWN, UP].
        running.page().setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE || touches.add(event.getAction()));
        return touches;
    }

    private static float cursorX(RunningBrowser running) {
        // The cursor's on-screen position is read from the cursor view's translation.
        return running.activity.findViewById(R.id.cursor).getTranslationX();
    }

    private static void sendSensor(int type, long nanos, float... values) {
        TestHost.sendSensor(type, nanos, values);
        // 100 ms of clock time lets the posted sensor handling run before the next reading or
        // assert.
        TestHost.run(Duration.ofMillis(100));
    }

    /** A client's handshake, answered past the remote's keep-alives, a move to the right and a click on the page. */
    private static void handshakeMoveAndClick(RunningBrowser running, PrintWriter out, BufferedReader in) throws Exception {
        // All lines that are ready are gathered until the expected reply appears, because
        // keep-alives from the browser can arrive before it.
        out.println("Examplesoft VR Browser?");
        List<String> lines = new ArrayList<>();
        RemoteCursorConnectionTest.pumpUntil(() -> {
            try {
                while (in.ready()) lines.add(in.readLine());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return lines.contains("besm Allah 2");
        });
        VirtualCursor cursor = running.part("cursor");
        // Putting the cursor at x 0 means any move to the right makes getX positive.
        cursor.moveTo(0, 200, false);
        // The move message is followed by a keep-alive so that the connection does not time out
        // while the test waits.
        out.println("M,30,0,0");
        out.println("KA");
        RemoteCursorConnectionTest.pumpUntil(() -> cursor.getX() > 0);
        // The listener is installed after the move, so only the click's down and up are recorded.
        List<Integer> touches = touches(running);
        out.println("TD");
        out.println("TU");
        out.println("KA");
        RemoteCursorConnectionTest.pumpUntil(() -> touches.contains(MotionEvent.ACTION_UP));
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
    }

    @Test
    public void wifiAndBluetoothRemotesMoveAndClickAndTakeANewClientAfterOneIsDropped() throws Exception {
        // The permission is granted and the adapter enabled before the browser starts, so the
        // Bluetooth remote can open its server socket.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        RunningBrowser running = RunningBrowser.firstStart();
        BluetoothCursorConnection bluetooth = running.part("bluetoothRemote");
        // serverSocket is private and is read by reflection on each pump.
        Field serverField = BluetoothCursorConnection.class.getDeclaredField("serverSocket");
        serverField.setAccessible(true);
        // A one-element array lets the lambda below store the socket it finds.
        Object[] server = new Object[1];
        // Two rounds check that both remotes accept a new client after the previous one has been
        // dropped.
        for (int client = 0; client < 2; client++) {
            // The browser's port is read from the stored preference; try-with-resources closes the
            // socket after the exchange, which drops this client.
            try (Socket socket = RemoteCursorConnectionTest.connect(Prefs.getInt("Remote control port number", 0))) {
                handshakeMoveAndClick(running, new PrintWriter(socket.getOutputStream(), true), new BufferedReader(new InputStreamReader(socket.getInputStream())));
            }
            // The Bluetooth shadow gives out server sockets that a test connects a device to
            Object dropped = server[0];
            RemoteCursorConnectionTest.pumpUntil(() -> {
                try {
                    server[0] = serverField.get(bluetooth);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                return server[0] != null && server[0] != dropped;
            });
            // The shadow lets a device connect to that server socket; the test writes into the
            // device's input and reads what the browser writes to its output.
            BluetoothSocket device = shadowOf((BluetoothServerSocket) server[0]).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
            handshakeMoveAndClick(running, new PrintWriter(shadowOf(device).getInputStreamFeeder(), true),
                    new BufferedReader(new InputStreamReader(shadowOf(device).getOutputStreamSink())));
            // Neither client sends its keep-alives any more
            RemoteCursorConnectionTest.pumpUntil(() -> !running.browser.isControllerConnected());
            // This toast shows that the missing keep-alives were detected.
            assertTrue(running.toasts().contains("Remote not responding"));
        }
    }

    @Test
    public void aPortInUseIsToldInAToast() throws Exception {
        ShadowChoreographer.setPaused(true);
        TestHost.resetPrefs(RuntimeEnvironment.getApplication());
        // Port 0 picks a free port, and holding it open makes the browser's bind on it fail; the
        // socket is closed only after the toast has been seen.
        try (ServerSocket taken = new ServerSocket(0)) {
            Prefs.putInt("Remote control port number", taken.getLocalPort());
            // The browser is built after the port preference has been set, so it tries the port
            // that is taken.
            RunningBrowser running = new RunningBrowser();
            RemoteCursorConnectionTest.pumpUntil(() -> {
                try {
                    // startsWith is used because the toast text goes on past this prefix.
                    return running.toasts().stream().anyMatch(text -> text.startsWith("Can't accept remote-control Wifi connections"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void gyroscopeMagnetAndCoveredScreenWorkTheCursor() throws Exception {
        TestHost.addSensor(Sensor.TYPE_GYROSCOPE);
        TestHost.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        TestHost.addSensor(Sensor.TYPE_PROXIMITY);
        RunningBrowser running = RunningBrowser.firstStart();
        List<Integer> touches = touches(running);
        // Gyroscope timestamps are in nanoseconds, so these readings are 100 ms apart; the first,
        // at zero rate, gives a baseline.
        sendSensor(Sensor.TYPE_GYROSCOPE, 1_000_000_000L, 0, 0, 0);
        sendSensor(Sensor.TYPE_GYROSCOPE, 1_100_000_000L, -0.5F, 0, 0);
        // The start position is taken after the second reading, so only the third reading's turn
        // is compared.
        float startX = cursorX(running);
        sendSensor(Sensor.TYPE_GYROSCOPE, 1_200_000_000L, -0.5F, 0, 0);
        assertTrue("a head turned right moves the cursor right", cursorX(running) > startX);

        // Changing the magnetic field between two readings is expected to give one click: a down
        // and an up on the page.
        sendSensor(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, 10, -20);
        sendSensor(Sensor.TYPE_MAGNETIC_FIELD, 0, 90, 60, -20);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);

        // The capacitive-trigger option is turned on before the proximity readings, which go from
        // far to covered.
        running.click(R.id.enableCapacitiveTriggerButtonOption);
        sendSensor(Sensor.TYPE_PROXIMITY, 0, 8);
        sendSensor(Sensor.TYPE_PROXIMITY, 0, 0);
        assertTrue(running.toasts().contains("Phone covered, screen-touching disabled"));
        View pointerView = running.activity.findViewById(R.id.pointerEventsHandlingView);
        MotionEvent finger = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        finger.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        pointerView.dispatchTouchEvent(finger);
        pointerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        TestHost.run(Duration.ofMillis(100));
        // Four actions means that the covered screen and the finger together add exactly one
        // down/up pair to the magnet's two.
        assertEquals(4, touches.size());
    }

    @Test
    public void mouseDaydreamVolumeKeysAndMediaButtonReachTheBrowser() throws Exception {
        // Where a mouse points is mapped through the GL view, which Robolectric doesn't run: its
        // buttons are checked on the cursor itself
        RunningBrowser running = RunningBrowser.firstStart();
        VirtualCursor cursor = running.part("cursor");
        List<Boolean> pressed = new ArrayList<>();
        // A hover from a mouse source is enough for the browser to detect a mouse and show a
        // toast.
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, 5, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        running.activity.dispatchGenericMotionEvent(hover);
        TestHost.run(Duration.ofMillis(100));
        assertTrue(running.toasts().contains("Mouse detected"));
        View pointerView = running.activity.findViewById(R.id.pointerEventsHandlingView);
        float startX = cursor.getX();
        // A relative move of 20 in x arrives as a captured pointer event on the root layout.
        MotionEvent movedRight = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 0, 0);
        movedRight.setSource(InputDevice.SOURCE_MOUSE_RELATIVE);
        running.activity.findViewById(R.id.rootLayout).dispatchCapturedPointerEvent(movedRight);
        assertTrue("a captured mouse moved right", cursor.getX() > startX);
        // The mouse's down and up are delivered to the pointer view, and the cursor's pressed
        // state is sampled after each.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent button = MotionEvent.obtain(0, 0, action, 5, 5, 0);
            button.setSource(InputDevice.SOURCE_MOUSE);
            pointerView.dispatchTouchEvent(button);
            pressed.add(cursor.isPressed());
        }

        // The controller is reached by reflection; it is marked connected before the button
        // updates, and each update is followed by 100 ms of run time.
        Controller controller = daydreamController(running);
        controller.deliverConnectionState(Controller.ConnectionStates.CONNECTED);
        for (boolean click : new boolean[] {true, false}) {
            controller.clickButtonState = click;
            controller.deliverUpdate();
            TestHost.run(Duration.ofMillis(100));
            pressed.add(cursor.isPressed());
        }
        assertTrue(running.toasts().contains("DaydreamController controller connected"));
        startX = cursor.getX();
        controller.isTouching = true;
        // A touch moving from x 0.2 to 0.5 on the touchpad is a swipe to the right.
        for (float touchX : new float[] {0.2F, 0.5F}) {
            controller.touch.x = touchX;
            controller.deliverUpdate();
            TestHost.run(Duration.ofMillis(100));
        }
        assertTrue("a swipe to the right", cursor.getX() > startX);

        MediaSession.Callback callback = mediaCallback(running.part("mediaSession"));
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
            button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
            // The callback returns true, which tells the system the media button was handled.
            assertTrue(callback.onMediaButtonEvent(button));
            pressed.add(cursor.isPressed());
        }
        // Each of the mouse, the controller and the media button gives one press followed by one
        // release.
        assertEquals(List.of(true, false, true, false, true, false), pressed);

        InputDevice headset = ShadowInputDevice.makeInputDeviceNamed("hs remote");
        AudioManager audio = (AudioManager) running.activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume-up key carries the id of a device named "hs remote", and the browser is
        // expected to raise the music volume by one step.
        KeyEvent volumeUp = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, 0, headset.getId(), 0);
        shadowOf(volumeUp).setDevice(headset);
        running.activity.dispatchKeyEvent(volumeUp);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(running.toasts().contains("Volume up"));
    }

    @Test
    public void aStillHeadWithAControllerLetsTheCursorHide() throws Exception {
        TestHost.addSensor(Sensor.TYPE_GYROSCOPE);
        RunningBrowser running = RunningBrowser.firstStart();
        daydreamController(running).deliverConnectionState(Controller.ConnectionStates.CONNECTED);
        sendSensor(Sensor.TYPE_GYROSCOPE, 100_000_000L, 0, 0, 0);
        // A single turn is followed by 60 still readings, 100 ms apart from 0.3 s to 6.2 s, after
        // which the cursor is hidden while a controller is connected.
        sendSensor(Sensor.TYPE_GYROSCOPE, 200_000_000L, -0.5F, 0, 0);
        for (long reading = 3; reading <= 62; reading++) {
            sendSensor(Sensor.TYPE_GYROSCOPE, reading * 100_000_000L, 0, 0, 0);
        }
        assertEquals(View.GONE, running.activity.findViewById(R.id.cursor).getVisibility());
    }

    private static Controller daydreamController(RunningBrowser running) throws Exception {
        // controller is a private field of DaydreamInput.
        Field field = DaydreamInput.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (Controller) field.get(running.part("daydream"));
    }

    /** The callback the app gave its media session, which the system calls for a media button. */
    private static MediaSession.Callback mediaCallback(MediaSession session) throws Exception {
        // The session's mCallback holds a handler object whose own mCallback field is the app's
        // callback, so two reflective reads are needed.
        Field handlerField = MediaSession.class.getDeclaredField("mCallback");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(session);
        Field callbackField = handler.getClass().getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        return (MediaSession.Callback) callbackField.get(handler);
    }

    /** A document provider that needs the storage permission, as a file manager's can. */
    public static class StorageProvider extends ContentProvider {
        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // 0 is PackageManager.PERMISSION_GRANTED.
            if (getContext().checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != 0) {
                throw new SecurityException("Permission denied");
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {"/sdcard/Download/page.html"});
            return cursor;
        }

        public String getType(Uri uri) { return "text/html"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void viewIntentsOpenInANewTabAndStorageContentWaitsForThePermission() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        int tabs = running.tabs().size();
        // A view intent for an http URL opens one new tab and loads that URL in it.
        running.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://view.example/")));
        TestHost.run(Duration.ofMillis(100));
        assertEquals(tabs + 1, running.tabs().size());
        assertEquals("http://view.example/", RunningBrowser.shadow(running.page()).getLastLoadedUrl());

        // The provider is registered under the authority that the content URI below uses.
        Robolectric.buildContentProvider(StorageProvider.class).create("files.example");
        running.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://files.example/page")));
        TestHost.run(Duration.ofMillis(100));
        // The storage permission is requested with request code 1; once it is granted, the result
        // callback opens the file path from the provider's _data column as a file URL.
        assertEquals(1, shadowOf(running.activity).getLastRequestedPermission().requestCode);
        shadowOf(running.activity.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        running.activity.onRequestPermissionsResult(1, new String[] {"android.permission.READ_EXTERNAL_STORAGE"}, new int[] {0});
        assertEquals("file:///sdcard/Download/page.html", RunningBrowser.shadow(running.page()).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackClosesTabsThenFinishesAndAsksForARatingOnlyWhenDue() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        // A total usage of 89 is one short of the 90 at which a rating prompt can appear.
        Prefs.putLong("Total usage", 89);
        // Two history entries let the first back call goBack instead of closing the tab.
        RunningBrowser.shadow(running.page()).pushEntryToHistory("http://a.example/");
        RunningBrowser.shadow(running.page()).pushEntryToHistory("http://b.example/");
        running.activity.onBackPressed();
        assertEquals(1, RunningBrowser.shadow(running.page()).getGoBackInvocations());
        int tabs = running.tabs().size();
        running.activity.onBackPressed();
        assertEquals(tabs - 1, running.tabs().size());
        while (!running.tabs().isEmpty()) {
            running.activity.onBackPressed();
        }
        assertFalse(running.activity.isFinishing());
        // Intents queued earlier, such as the first-run launch, are drained so that the null check
        // below sees only what the final back started.
        shadowOf(running.activity).getNextStartedActivity();
        running.activity.onBackPressed();
        assertTrue(running.activity.isFinishing());
        assertEquals(null, shadowOf(running.activity).getNextStartedActivity());

        // A usage of 90 with no active network still starts no rating activity.
        Prefs.putLong("Total usage", 90);
        ConnectivityManager connectivity = (ConnectivityManager) running.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        running.activity.onBackPressed();
        assertEquals(null, shadowOf(running.activity).getNextStartedActivity());
        Prefs.putBoolean("Attempted porn", true);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A fresh browser, with the network restored but the other stored flag set, still does not
        // ask; clearing that flag and pressing back again starts AskForRatingActivity.
        RunningBrowser online = new RunningBrowser();
        while (!online.tabs().isEmpty()) {
            online.activity.onBackPressed();
        }
        shadowOf(online.activity).getNextStartedActivity();
        online.activity.onBackPressed();
        assertEquals(null, shadowOf(online.activity).getNextStartedActivity());
        Prefs.putBoolean("Attempted porn", false);
        online.activity.onBackPressed();
        assertEquals(AskForRatingActivity.class.getName(), shadowOf(online.activity).getNextStartedActivity().getComponent().getClassName());

        ActivityController<AskForRatingActivity> rating = Robolectric.buildActivity(AskForRatingActivity.class).setup();
        // Back is ignored by the rating activity, and only a pause followed by a resume makes it
        // finish and open the browser activity.
        rating.get().onBackPressed();
        assertFalse(rating.get().isFinishing());
        rating.pause().resume();
        assertTrue(rating.get().isFinishing());
        assertEquals(VRBrowserActivity.class.getName(), shadowOf(rating.get()).getNextStartedActivity().getComponent().getClassName());
    }
}

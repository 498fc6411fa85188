/*
 * Tests the remote-cursor connections end to end: a SocketCursorConnection served over a real
 * loopback TCP socket, a BluetoothCursorConnection through Robolectric's Bluetooth shadows, and
 * the FrameTaskRunner both of them use. Every connection reports to the shared listener, which
 * turns each callback into a string in events, so a test can compare a whole sequence at once. The
 * connections work on their own threads while their frame tasks wait on the paused main looper.
 * The tests therefore wait with pumpUntil, which advances the fake clock, instead of asserting
 * straight away.
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RemoteCursorConnectionTest {
    /**
     * Callbacks add to this list while the test thread reads it in pumpUntil's conditions, so it
     * has to be a list that allows concurrent reads and writes.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    final RemoteCursorConnection.RemoteCursorListener listener = new RemoteCursorConnection.RemoteCursorListener() {
        public void onStatusChanged(RemoteCursorConnection.ConnectionResult result) { events.add(result.name()); }
        public void onConnected() { events.add("connected"); }
        public void onNotResponding() { events.add("not responding"); }
        public void onMove(float dx, float dy) {
            // Moves that the frames split are summed here, as the cursor sums them
            int last = events.size() - 1;
            // A move that directly follows another move replaces it with the sum. For example,
            // "move 1.0,2.0" followed by onMove(3, 4) becomes "move 4.0,6.0". Any other event in
            // between ends the chain, so the move after the trigger events stays a separate entry.
            if (last >= 0 && events.get(last).startsWith("move ")) {
                String[] sum = events.remove(last).substring(5).split(",");
                dx += Float.parseFloat(sum[0]);
                dy += Float.parseFloat(sum[1]);
            }
            events.add("move " + dx + "," + dy);
        }
        public void onText(String text) { events.add("text " + text); }
        public void onTriggerDown() { events.add("trigger down"); }
        public void onTriggerUp() { events.add("trigger up"); }
        public void onBackDown() { events.add("back down"); }
        public void onBackUp() { events.add("back up"); }
        public void onHomeDown() { events.add("home down"); }
        public void onHomeUp() { events.add("home up"); }
    };

    @Before
    public void pauseFrames() {
        // Frames then come as the fake clock advances, not all at once when a frame is asked for
        ShadowChoreographer.setPaused(true);
    }

    /** Lets the fake clock run in small steps while the connection's own thread works. */
    static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1500 steps of 10 ms of fake time, which bounds the wait at 15 s of fake
        // clock. The 2 ms real sleep in each step lets the connection's thread run between steps.
        // If the condition still fails after the last step, the assertion reports it.
        for (int step = 0; step < 1500 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket closes on return, so the
     * connection can bind the port that is returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each call gets its own FrameTaskRunner on the main looper, so that connection's frame tasks
     * run only as the test idles that looper.
     */
    private SocketCursorConnection startTcp(int port) {
        SocketCursorConnection connection = new SocketCursorConnection(new FrameTaskRunner(Looper.getMainLooper()), listener, port);
        connection.setEnabled(true);
        connection.start();
        return connection;
    }

    /**
     * The server binds on its own thread after start, so a refused connection is retried every 10
     * ms. After 201 failed attempts the last ConnectException is thrown.
     */
    static Socket connect(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (attempt > 200) throw e;
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void tcpClientGetsTheHandshakeAndItsLinesReachTheListenerInOrder() throws Exception {
        int port = freePort();
        SocketCursorConnection connection = startTcp(port);
        try (Socket client = connect(port)) {
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // The listener hears "connected" as soon as the client is accepted, before any line is
            // exchanged.
            pumpUntil(() -> events.contains("connected"));
            out.println("Examplesoft VR Browser?");
            String answer;
            // Lines equal to "KA" that come before the answer are skipped, and only the first
            // other line is checked against the expected reply.
            do {
                // The fake clock runs until the answer is there, so that the connection keeps polling
                pumpUntil(() -> {
                    try {
                        return in.ready();
                    } catch (java.io.IOException e) {
                        throw new AssertionError(e);
                    }
                });
                answer = in.readLine();
            } while ("KA".equals(answer));
            assertEquals("besm Allah 2", answer);

            // The expected list below shows how these lines map to events. TD and TU become
            // trigger down and up, VDP and VDR become back down and up, and VUP and VUR become
            // home down and up. The first two M lines arrive as one summed move, 1+3 and 2+4.
            for (String line : new String[] {"M,1,2,0", "M,3,4,0", "TD,0,0,0", "TU", "M,5,0,0", "VDP", "VDR", "VUP", "VUR"}) {
                out.println(line);
            }
            out.println("KA");
            // "home up" is the last event these lines produce, so waiting for it also waits for
            // every earlier one.
            pumpUntil(() -> events.contains("home up"));
            assertEquals(List.of("connected", "move 4.0,6.0", "trigger down", "trigger up", "move 5.0,0.0", "back down",
                    "back up", "home down", "home up"), events);
            assertTrue(connection.isClientConnected());
        }
    }

    @Test
    public void silentClientIsDroppedAndAPortInUseIsReported() throws Exception {
        int port = freePort();
        SocketCursorConnection connection = startTcp(port);
        try (Socket client = connect(port)) {
            // A client that connects but never sends anything is reported as not responding, and
            // it no longer counts as connected.
            pumpUntil(() -> events.contains("not responding"));
            assertTrue(!connection.isClientConnected());
        }
        // A plain ServerSocket holds a new free port, so the second connection's bind on that port
        // fails and its status is FAILED_ADDRESS_ALREADY_IN_USE.
        try (ServerSocket taken = new ServerSocket(port = freePort())) {
            startTcp(port);
            pumpUntil(() -> events.contains("FAILED_ADDRESS_ALREADY_IN_USE"));
        }
    }

    @Test
    public void aFrameTaskCanCancelItselfAndATaskLaterInTheSameFrame() {
        FrameTaskRunner runner = new FrameTaskRunner(Looper.getMainLooper());
        Runnable[] tasks = new Runnable[2];
        tasks[0] = () -> {
            events.add("first");
            runner.cancel(tasks[0]);
            runner.cancel(tasks[1]);
        };
        tasks[1] = () -> events.add("second");
        runner.postOnFrame(tasks[0], "first");
        runner.postOnFrame(tasks[1], "second");
        runner.doFrame(0);
        runner.doFrame(1);
        assertEquals(List.of("first"), events);
    }

    @Test
    public void bluetoothNeedsAnEnabledAdapterThenServesAClient() throws Exception {
        // The permission is granted up front and the adapter is turned off, so the first attempt
        // meets only the disabled adapter.
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothCursorConnection connection = new BluetoothCursorConnection(activity, new FrameTaskRunner(Looper.getMainLooper()), listener);
        // Started before it is enabled, so that one attempt is made while the adapter is off
        connection.start();
        connection.setEnabled(true);
        pumpUntil(() -> events.contains("FAILED_BLUETOOTH_NOT_ENABLED"));

        shadowOf(adapter).setEnabled(true);
        // Once the adapter is on, connect makes a new attempt. The test then polls the private
        // serverSocket field until the connection has opened a server socket to connect a device
        // to.
        connection.connect();
        // The adapter's shadow gives out server sockets that a test connects a device to
        Field serverField = BluetoothCursorConnection.class.getDeclaredField("serverSocket");
        serverField.setAccessible(true);
        pumpUntil(() -> {
            try {
                return serverField.get(connection) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        BluetoothSocket socket = shadowOf((BluetoothServerSocket) serverField.get(connection))
                .deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        pumpUntil(() -> events.contains("connected"));
        // Lines written to the feeder become input on the socket the connection accepted, as if
        // the remote had sent them.
        PrintWriter out = new PrintWriter(shadowOf(socket).getInputStreamFeeder(), true);
        out.println("TD");
        out.println("TU");
        pumpUntil(() -> events.contains("trigger up"));
        // The disabled-adapter failure is reported once, before the successful connection and its
        // events.
        assertEquals(List.of("FAILED_BLUETOOTH_NOT_ENABLED", "connected", "trigger down", "trigger up"), events);
    }
}

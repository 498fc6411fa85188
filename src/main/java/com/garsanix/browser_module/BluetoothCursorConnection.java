/*
 * Serves the remote cursor over a Bluetooth RFCOMM link and supplies the transport operations that
 * RemoteCursorConnection drives from its handler thread. openServer listens under a fixed service
 * record and blocks in accept for one client. It then closes the listening socket and wraps the
 * client streams in the reader and writer that readLine and sendMessage use. A broadcast receiver,
 * registered in start and removed in stop, calls connect when the adapter switches on, so a server
 * starts once Bluetooth is enabled. requestDiscoverable blocks its caller on the adapter's monitor
 * until onActivityResult or closeConnection notifies it.
 */
package com.garsanix.browser_module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.UUID;

public class BluetoothCursorConnection extends RemoteCursorConnection {
    private Activity activity;
    private BluetoothAdapter adapter;
    private BroadcastReceiver receiver;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket clientSocket;
    private BufferedReader reader;
    private PrintWriter writer;
    private InputStream input;
    /**
     * True from just before listening until accept returns or fails; isAccepting reports it so
     * connect does not start a second server while one waits.
     */
    private boolean accepting;
    public void requestDiscoverable(int duration) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        // Request code 1 is the value onActivityResult checks to recognise this result.
        activity.startActivityForResult(intent, 1);
        // wait until onActivityResult() or closeConnection() notifies
        synchronized (adapter) {
            try {
                // Blocks the calling thread until onActivityResult or closeConnection calls notify
                // on this same adapter object; an interrupt also ends the wait silently.
                adapter.wait();
            } catch (InterruptedException ie) {}
        }
    }
    public BluetoothCursorConnection(Activity activity, FrameTaskRunner scheduler, RemoteCursorListener listener) {
        super(scheduler, listener);
        this.activity = activity;
        adapter = BluetoothAdapter.getDefaultAdapter(); // return null if device does not support bluetooth
        // Without an adapter the receiver stays null, isBluetoothSupported reports false, and
        // openServer then returns FAILED_BLUETOOTH_NOT_SUPPORTED.
        if (adapter == null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only STATE_ON triggers a connect; other states such as turning off are
                    // ignored here.
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            // bluetooth enabled by the user
                            BluetoothCursorConnection.this.connect();
                            Log.e("sdf", "Starting bluetooth server");
                    }
                }
            }
        };
    }
    protected void sendMessage(String msg) {
        // Any failure, including a null writer before a client has connected, is printed and
        // swallowed, so a message sent after the link drops does not throw.
        try {
            writer.println(msg);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //called from the activity when it receives the onActivityResult of the discoverable request (requestCode 1)
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      // Other request codes return false so the caller can handle them; the result code is only
      // logged, and any result wakes requestDiscoverable.
      if (requestCode != 1) return false;
      Log.e("sdf", "Discovery result: " + resultCode);
      synchronized(adapter) {adapter.notify();}
      return true;
    }
    public void stop() {
        super.stop();
        // Unregistering a receiver that is not registered throws, and that exception is swallowed
        // here.
        try {activity.unregisterReceiver(receiver);} catch (Exception e) {}
    }
    public void start() {
        super.start();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(receiver, filter);
    }
    protected ConnectionResult openServer() {
        if (!isBluetoothSupported())
            return ConnectionResult.FAILED_BLUETOOTH_NOT_SUPPORTED;
        if (!isBluetoothEnabled())
            return ConnectionResult.FAILED_BLUETOOTH_NOT_ENABLED;
        try {
            // Set before listening, so isAccepting already reports true while the socket is being
            // created.
            accepting = true;
            serverSocket = adapter.
                    listenUsingRfcommWithServiceRecord("Examplesoft VR Browser/Desktop", UUID.fromString("55976f30-08a3-11e9-b568-0800200c9a66"));
        } catch (IOException e) {
            accepting = false;
            Log.e("sdf", "Bluetooth socket's listen() failed", e);
            return ConnectionResult.FAILED_OTHER;
        }
        try {
            clientSocket = serverSocket.accept();
            // Closing the listener right after accept limits the server to this one client; a
            // later connect opens a new listener.
            serverSocket.close();
            input = clientSocket.getInputStream();
            reader = new BufferedReader(new InputStreamReader(input));
            writer = new PrintWriter(clientSocket.getOutputStream());
        } catch (IOException e) {
            Log.e("sdf", "Bluetooth socket's accept() failed");
            closeConnection();
            // An accept that failed because Bluetooth was switched off is reported as
            // FAILED_BLUETOOTH_JUST_DISABLED, any other failure as FAILED_SOCKET_CLOSED.
            if (!isBluetoothEnabled())
                return ConnectionResult.FAILED_BLUETOOTH_JUST_DISABLED;
            return ConnectionResult.FAILED_SOCKET_CLOSED;
        } finally {
            // Runs on success and failure alike, so isAccepting turns false once accept has
            // returned.
            accepting = false;
        }
        return ConnectionResult.SUCCESS;
    }
    public boolean isAccepting() {return accepting;}
    public boolean isClientConnected() {
        return clientSocket != null && clientSocket.isConnected();
    }
    protected String readLine() {
        String str = null;
        try {
            // Checking ready first lets the handler thread skip the read when nothing has arrived;
            // null then tells pollInput there is no line yet, and read errors also give null.
            if (reader.ready()) // lines already buffered count too, not only bytes still in the stream
                str = reader.readLine();
        } catch (Exception e){}
        return str;
    }
    protected void closeConnection() {
        try {
            synchronized (adapter) {
                // Wakes a requestDiscoverable that is still waiting, so closing also releases that
                // caller; exceptions here, such as from a null adapter, are swallowed.
                adapter.notify();
            }
        } catch (Exception e) {}
        try {if (reader != null) reader.close();  } catch (IOException e) {e.printStackTrace();}
        try {if (writer != null) writer.close();} catch (Exception e) {e.printStackTrace();}
        // Closing the listener makes a pending accept in openServer fail, which is how a waiting
        // server is stopped.
        try {if (serverSocket != null) serverSocket.close();} catch (IOException e) {e.printStackTrace();}
        try {if (clientSocket != null) clientSocket.close();} catch (IOException e) {e.printStackTrace();}
        input = null;
        reader = null;
        writer = null;
        serverSocket = null;
        clientSocket = null;
    }
    public boolean isBluetoothSupported() {
        return adapter != null;
    }
    public boolean isBluetoothEnabled() {
        try {
            // Any exception from the adapter is treated as disabled.
            if (!isBluetoothSupported() || !adapter.isEnabled())
                return false;
        } catch (Exception e) {return false;}
        return true;
    }
}

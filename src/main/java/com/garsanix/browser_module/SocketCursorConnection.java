/*
 * Serves the remote cursor over TCP on a configurable port and supplies the transport for
 * RemoteCursorConnection. openServer binds a server socket with address reuse, blocks in
 * acceptClient for a single client, and then closes the listener. The client gets a 16 ms read
 * timeout, so readLine returns null instead of holding the poll loop. closeConnection closes every
 * stream and socket and nulls the fields that isAccepting and isClientConnected read, and closing
 * the listener from another thread ends a pending accept.
 */
package com.garsanix.browser_module;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class SocketCursorConnection extends RemoteCursorConnection {
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private BufferedReader reader;
    private PrintWriter writer;
    private int port;
    public void setPort(int port) {
        // A changed port while enabled restarts the server on it, reporting a loss to the listener
        // only if a client was connected; while disabled the port is only stored for the next
        // connect.
        if (this.port == port)
            return;
        this.port = port;
        if (!isEnabled())
            return;
        disconnect(isClientConnected());
        connect();
    }
    public SocketCursorConnection(FrameTaskRunner scheduler, RemoteCursorListener listener, int defaultPort) {
        super(scheduler, listener);
        this.port = defaultPort;
    }
    protected void sendMessage(String msg) {
        writer.println(msg);
        writer.flush();
    }
    protected ConnectionResult openServer() {
        // Resetting first makes isAccepting and isClientConnected reflect only this attempt.
        serverSocket = null;
        clientSocket = null;
        reader = null;
        writer = null;
        ConnectionResult r = ConnectionResult.FAILED_OTHER;
        try {
            // Listen for incoming connections
            serverSocket = new ServerSocket();
            // Address reuse lets the port be bound again soon after a previous listener on it has
            // closed.
            serverSocket.setReuseAddress(true);
            // A port that is already taken throws BindException, which is reported as
            // FAILED_ADDRESS_ALREADY_IN_USE.
            serverSocket.bind(new InetSocketAddress(port));
            r = acceptClient();
            // only one client is served, so stop listening
            if (serverSocket != null)
                serverSocket.close();
            // With the field null, isAccepting turns false once the client is served.
            serverSocket = null;
        } catch (BindException be) {
            r = ConnectionResult.FAILED_ADDRESS_ALREADY_IN_USE;
        } catch (Exception e) {
            r = ConnectionResult.FAILED_OTHER;
            e.printStackTrace();
        } finally {
            // On any failure closeConnection releases whatever was opened, including client
            // streams.
            if (r != ConnectionResult.SUCCESS)
                closeConnection();
        }
        return r;
    }
    private ConnectionResult acceptClient() {
        ConnectionResult r = ConnectionResult.FAILED_OTHER;
        // Kept in a local so that isClosed can still be checked after closeConnection on another
        // thread has nulled the field.
        ServerSocket server = serverSocket;
        try {
            clientSocket = server.accept();
            // A read that waits longer than 16 ms throws a timeout, which readLine catches and
            // turns into null.
            clientSocket.setSoTimeout(16);
            reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            writer = new PrintWriter(clientSocket.getOutputStream());
            r = ConnectionResult.SUCCESS;
            Log.e("sdf", "Client connected");
        } catch (SocketException se) {
            // A closed listener means the wait was ended by closing it, so the result is
            // FAILED_SOCKET_CLOSED and no stack trace is printed.
            if (server.isClosed()) {
                r = ConnectionResult.FAILED_SOCKET_CLOSED;
            } else {
                r = ConnectionResult.FAILED_OTHER;
                se.printStackTrace();
            }
        } catch (IOException e) {
            r = ConnectionResult.FAILED_OTHER;
            e.printStackTrace();
        }
        finally {
            if (r != ConnectionResult.SUCCESS) {
                closeConnection();
            }
        }
        return r;
    }
    public boolean isAccepting() {return serverSocket != null;}
    public boolean isClientConnected() {return clientSocket != null && clientSocket.isConnected();}
    protected String readLine() {
        String line = null;
        try {
            // Gives null at end of stream, on timeout and on any read error alike.
            line = reader.readLine();
        } catch (IOException e) {}
        return line;
    }
    public void closeConnection() {
        try {if (reader != null) reader.close();  } catch (IOException e) {e.printStackTrace();}
        try {if (writer != null) writer.close();} catch (Exception e) {e.printStackTrace();}
        try {if (clientSocket != null) clientSocket.close();} catch (IOException e) {e.printStackTrace();}
        reader = null;
        writer = null;
        clientSocket = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }
    public int getPort() {
        return port;
    }
}

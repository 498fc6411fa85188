// Stand-in for the Google VR controller API (Daydream), which no registry serves: a device stand-in.
// No controller is ever connected unless a test's own call to deliverConnectionState does so.
package com.google.vr.sdk.controller;

import android.graphics.PointF;

public class Controller {
    public static class ConnectionStates {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
    }

    public abstract static class EventListener {
        public void onConnectionStateChanged(int state) {}

        public void onUpdate() {}
    }

    public boolean isTouching;
    public final PointF touch = new PointF();
    public boolean clickButtonState;
    public boolean appButtonState;
    public boolean homeButtonState;
    boolean started;
    private EventListener listener;

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Copies the newest state of the device into the fields; the stand-in keeps what a test set. */
    public void update() {}

    /** For a test's own call: a controller connects or goes away while the manager runs. */
    public void deliverConnectionState(int state) {
        if (started && listener != null) {
            listener.onConnectionStateChanged(state);
        }
    }

    /** For a test's own call: the fields were set to a new state of the device. */
    public void deliverUpdate() {
        if (started && listener != null) {
            listener.onUpdate();
        }
    }
}

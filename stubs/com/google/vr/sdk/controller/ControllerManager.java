// Stand-in for the Google VR controller API (Daydream), which no registry serves: a device stand-in.
// No controller is ever connected unless a test's own call to deliverConnectionState does so.
package com.google.vr.sdk.controller;

import android.content.Context;

public class ControllerManager {
    public interface EventListener {
        void onApiStatusChanged(int status);
        void onRecentered();
    }

    private final Controller controller = new Controller();

    public ControllerManager(Context context, EventListener listener) {
    }

    public Controller getController() {
        return controller;
    }

    public void start() {
        controller.started = true;
    }

    public void stop() {
        controller.started = false;
    }
}

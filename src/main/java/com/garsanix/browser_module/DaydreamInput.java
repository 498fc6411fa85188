/*
 * Adapts the Daydream controller to CursorEventListener. The SDK calls back on its own thread, and
 * each callback copies the controller fields into locals and posts them to the FrameTaskRunner. As
 * a result, setConnected and onState, and the state fields they keep, run only on that runner.
 * onState compares each snapshot with the previous one, turning touch movement into deltas and
 * button changes into down and up events. start and stop bracket the period in which callbacks
 * arrive.
 */
package com.garsanix.browser_module;

import android.content.Context;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

/**
 * The Daydream controller: its touchpad moves the cursor, its click button is the trigger, its app
 * and home buttons are back and home. Events reach the listener on the frame task runner.
 */
public class DaydreamInput {
    public interface Listener extends CursorEventListener {
        void onConnected();
        void onDisconnected();
    }

    /** Cursor pixels for a swipe across the whole touchpad. */
    private static final float TOUCHPAD_SCALE = 400.0F;
    private final ControllerManager manager;
    private final Controller controller;
    private final FrameTaskRunner taskHandler;
    private final Listener listener;
    private boolean connected;
    private boolean wasTouching;
    private float lastX;
    private float lastY;
    private boolean click;
    private boolean app;
    private boolean home;

    public DaydreamInput(Context context, FrameTaskRunner taskHandler, Listener listener) {
        this.taskHandler = taskHandler;
        this.listener = listener;
        manager = new ControllerManager(context, new ControllerManager.EventListener() {
            public void onApiStatusChanged(int status) {}

            public void onRecentered() {}
        });
        controller = manager.getController();
        controller.setEventListener(new Controller.EventListener() {
            @Override
            public void onConnectionStateChanged(int state) {
                // Every state other than CONNECTED, connecting included, counts as disconnected.
                taskHandler.post(() -> setConnected(state == Controller.ConnectionStates.CONNECTED), "Daydream connection");
            }

            @Override
            public void onUpdate() {
                // The values are copied here, before posting, so the posted task sees this
                // update's state and not whatever the controller holds when the task runs.
                controller.update();
                boolean touching = controller.isTouching;
                float x = controller.touch.x;
                float y = controller.touch.y;
                boolean clickNow = controller.clickButtonState;
                boolean appNow = controller.appButtonState;
                boolean homeNow = controller.homeButtonState;
                taskHandler.post(() -> onState(touching, x, y, clickNow, appNow, homeNow), "Daydream update");
            }
        });
    }

    private void setConnected(boolean connected) {
        // Repeated reports of the same state produce no listener call.
        if (this.connected == connected) {
            return;
        }
        this.connected = connected;
        if (connected) {
            listener.onConnected();
        } else {
            listener.onDisconnected();
        }
    }

    private void onState(boolean touching, float x, float y, boolean clickNow, boolean appNow, boolean homeNow) {
        // Moves only between two touching snapshots, so the first touch sets the origin without a
        // jump. Example: lastX 0.50 and x 0.55 give dx 0.05 × 400 = 20 pixels.
        if (touching && wasTouching && (x != lastX || y != lastY)) {
            listener.onMove((x - lastX) * TOUCHPAD_SCALE, (y - lastY) * TOUCHPAD_SCALE);
        }
        // The position is stored even while not touching; wasTouching being false keeps that stale
        // position from producing a move on the next touch.
        wasTouching = touching;
        lastX = x;
        lastY = y;
        if (clickNow != click) {
            if (clickNow) listener.onTriggerDown(); else listener.onTriggerUp();
            click = clickNow;
        }
        if (appNow != app) {
            if (appNow) listener.onBackDown(); else listener.onBackUp();
            app = appNow;
        }
        if (homeNow != home) {
            if (homeNow) listener.onHomeDown(); else listener.onHomeUp();
            home = homeNow;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void start() {
        manager.start();
    }

    public void stop() {
        manager.stop();
    }
}

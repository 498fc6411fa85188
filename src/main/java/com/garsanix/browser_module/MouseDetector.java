/*
 * Holds the current mouse device id, with -1 meaning none, plus a captured flag and a last
 * position stored for callers. onDeviceEvent records the device a mouse event came from and
 * reports a connection only on the change from none. Removing that same device clears the id and
 * reports the disconnection. Removals of other devices are ignored.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Tells mouse events apart and notices a mouse appear and go away.
 */
public class MouseDetector implements InputManager.InputDeviceListener {
    public interface Listener {
        void onMouseConnected();
        void onMouseDisconnected();
    }

    private final Listener listener;
    private int mouseDeviceId = -1;
    private boolean captured;
    private float x;
    private float y;

    public MouseDetector(Context context, Handler handler, Listener listener) {
        // Device callbacks are delivered on the given handler's thread.
        this.listener = listener;
        ((InputManager) context.getSystemService(Context.INPUT_SERVICE)).registerInputDeviceListener(this, handler);
    }

    public static boolean isMouseEvent(MotionEvent event) {
        // Relative, captured mouse events count as mouse events too.
        return event.isFromSource(InputDevice.SOURCE_MOUSE) || isCapturedEvent(event);
    }

    public static boolean isCapturedEvent(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE);
    }

    public void onDeviceEvent(int deviceId) {
        if (mouseDeviceId == deviceId) {
            // A repeat from the same device changes nothing.
            return;
        }
        boolean wasConnected = isConnected();
        mouseDeviceId = deviceId;
        // Switching from one mouse to another updates the id without a second connect call.
        if (!wasConnected) {
            listener.onMouseConnected();
        }
    }

    public boolean isConnected() {
        return mouseDeviceId != -1;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {}

    @Override
    public void onInputDeviceChanged(int deviceId) {}

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        if (deviceId == mouseDeviceId) {
            mouseDeviceId = -1;
            listener.onMouseDisconnected();
        }
    }
}

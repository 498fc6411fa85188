/*
 * Maps key events and CursorEventListener calls onto the VirtualCursor and the listener. onKey
 * first checks for a shortcut, then routes volume, d-pad, gamepad buttons, enter and media keys.
 * Button keys reuse the same down and up methods that the remote and the Daydream controller call.
 * The return value tells the caller whether the key was consumed.
 */
package com.garsanix.browser_module;

import android.view.KeyEvent;

/**
 * Turns keys and the remote's events into cursor actions and browser shortcuts.
 */
public class KeyEventHandler implements CursorEventListener {
    public enum Shortcut {
        CTRL_SHIFT_TAB,
        CTRL_TAB,
        CTRL_SHIFT_T,
        CTRL_T,
        CTRL_W,
        CTRL_R,
        ESCAPE
    }

    public interface Listener {
        void onVolumeChange(int direction);
        boolean isGyroscopeWithController();
        boolean onShortcut(Shortcut shortcut);
        boolean isPointingDeviceActive();
        boolean isFullscreen();
        boolean isClickAllowed();
    }

    /**
     * Cursor distance per d-pad key-down event; auto-repeats move it again.
     */
    private static final float DPAD_STEP = 10.0F;
    private final VirtualCursor cursor;
    private final Listener listener;

    public KeyEventHandler(VirtualCursor cursor, FrameTaskRunner taskHandler, Listener listener) {
        this.cursor = cursor;
        this.listener = listener;
    }

    /** Returns true when the key was used here. */
    public boolean onKey(int action, int keyCode, int repeatCount, boolean ctrl, boolean shift, boolean media) {
        boolean down = action == KeyEvent.ACTION_DOWN;
        Shortcut shortcut = toShortcut(keyCode, ctrl, shift);
        if (shortcut != null) {
            // Up events and auto-repeats of a shortcut are consumed without acting, so holding a
            // shortcut fires it once. The first down is consumed only when the listener handles
            // it.
            return !down || repeatCount > 0 || listener.onShortcut(shortcut);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (down) {
                    // The key is consumed on both down and up, but the volume steps only on down,
                    // once for each auto-repeat as well.
                    listener.onVolumeChange(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return move(down, -DPAD_STEP, 0);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return move(down, DPAD_STEP, 0);
            case KeyEvent.KEYCODE_DPAD_UP:
                return move(down, 0, -DPAD_STEP);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return move(down, 0, DPAD_STEP);
            case KeyEvent.KEYCODE_BUTTON_B:
                return button(down, repeatCount, this::onBackDown, this::onBackUp);
            case KeyEvent.KEYCODE_BUTTON_X:
                return button(down, repeatCount, this::onHomeDown, this::onHomeUp);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                return button(down, repeatCount, this::onTriggerDown, this::onTriggerUp);
            case KeyEvent.KEYCODE_ENTER:
                // The enter key only clicks while a pointing device moves the cursor, else it types
                return listener.isPointingDeviceActive() && button(down, repeatCount, this::onTriggerDown, this::onTriggerUp);
            default:
                // Any media button, such as a Bluetooth headset's, is the trigger
                return media && button(down, repeatCount, this::onTriggerDown, this::onTriggerUp);
        }
    }

    private static Shortcut toShortcut(int keyCode, boolean ctrl, boolean shift) {
        // Escape maps to a shortcut whatever the modifiers, before the ctrl check.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return Shortcut.ESCAPE;
        }
        if (!ctrl) {
            return null;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
                // Tab and T pick the shift variant, but W and R ignore shift, so ctrl+shift+W also
                // gives CTRL_W.
                return shift ? Shortcut.CTRL_SHIFT_TAB : Shortcut.CTRL_TAB;
            case KeyEvent.KEYCODE_T:
                return shift ? Shortcut.CTRL_SHIFT_T : Shortcut.CTRL_T;
            case KeyEvent.KEYCODE_W:
                return Shortcut.CTRL_W;
            case KeyEvent.KEYCODE_R:
                return Shortcut.CTRL_R;
            default:
                return null;
        }
    }

    /** dx is positive to the right here; the cursor takes it positive to the left. */
    private boolean move(boolean down, float dx, float dy) {
        if (down) {
            cursor.moveBy(-dx, dy, true, true);
        }
        return true;
    }

    private static boolean button(boolean down, int repeatCount, Runnable onDown, Runnable onUp) {
        // Up always runs onUp, while down runs onDown only on the first event, so a held button
        // presses once. The key is always reported as consumed.
        if (!down) {
            onUp.run();
        } else if (repeatCount == 0) {
            onDown.run();
        }
        return true;
    }

    @Override
    public void onMove(float dx, float dy) {
        // Same sign flip as move; unlike d-pad moves, the last moveBy flag is cleared while
        // isGyroscopeWithController holds.
        cursor.moveBy(-dx, dy, true, !listener.isGyroscopeWithController());
    }

    @Override
    public void onText(String text) {
        android.util.Log.i("sdf", "Controller: " + text);
    }

    @Override
    public void onTriggerDown() {
        if (listener.isClickAllowed()) {
            cursor.press();
        }
    }

    @Override
    public void onTriggerUp() {
        // Release is sent whether or not the matching press was allowed.
        cursor.release();
    }

    /** The back button scrolls the page down, as the remote's lower volume key does. */
    @Override
    public void onBackDown() {
        cursor.scrollDown(VirtualCursor.Source.CONTROLLER, 1);
    }

    @Override
    public void onBackUp() {}

    /** The home button scrolls the page up. */
    @Override
    public void onHomeDown() {
        cursor.scrollUp(VirtualCursor.Source.CONTROLLER, 1);
    }

    @Override
    public void onHomeUp() {}
}

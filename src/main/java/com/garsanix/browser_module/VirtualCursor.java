/*
 * Keeps a cursor position inside the listener's width and height and turns it into input. While
 * pressed, moves become touchscreen events that share the press's down time; otherwise moves
 * become mouse hover events, and scrolls become ACTION_SCROLL events carrying AXIS_VSCROLL.
 * Visibility follows enabled and the sticky hidden flag, and a five-second timer hides the cursor
 * only while hideable and controllerActive are both set.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * The cursor used in VR: a position inside the listener's area that sends touch, hover and scroll
 * events at itself.
 */
public class VirtualCursor {
    public enum Source {
        MOUSE,
        CONTROLLER
    }

    public interface Listener {
        int getWidth();
        int getHeight();
        void onMoved(float x, float y);
        void dispatchGenericMotionEvent(MotionEvent event);
        void dispatchTouchEvent(MotionEvent event);
        void onVisibilityChanged(boolean visible);
        void onPressedChanged(boolean pressed);
        float getSensitivity();
        float getKeyboardSensitivity();
        float getTopScrollMargin();
        float getBottomScrollMargin();
        boolean isKeyboardVisible();
        float getContentBottom();
        boolean onWakeUp();
        void onActivity();
        void onFrameRequested();
    }

    private static final long HIDE_DELAY = 5000L;
    private final Listener listener;
    private final FrameTaskRunner taskHandler;
    private final Runnable hideTask = () -> setVisible(false);
    /**
     * -1 marks the position as not placed yet; center() tests only x for it.
     */
    private float x = -1;
    private float y = -1;
    private float sensitivity = 0.75F;
    private float scale = 1.0F;
    private boolean enabled = true;
    private boolean visible = true;
    /**
     * Set by hide(); only a wake-up whose onWakeUp returns true clears it, and a timeout never
     * sets it.
     */
    private boolean hidden;
    private boolean hideable;
    private boolean pressed;
    private boolean controllerActive;
    private boolean moved;
    /**
     * Taken at press and reused by the MOVE and UP events, so they form one gesture with the DOWN.
     */
    private long downTime;

    public VirtualCursor(Context context, FrameTaskRunner taskHandler, Listener listener) {
        this.taskHandler = taskHandler;
        this.listener = listener;
    }

    /**
     * Only places the cursor when unset; a 200 by 100 area gives (100, 50).
     */
    private void center() {
        if (x < 0) {
            x = listener.getWidth() * 0.5F;
            y = listener.getHeight() * 0.5F;
        }
    }

    /** A positive dx moves the cursor to the left, as the mouse and gyroscope handlers give it. */
    public void moveBy(float dx, float dy, boolean scaled, boolean userInput) {
        if (scaled) {
            // The keyboard factor replaces the normal one while the keyboard shows; for example,
            // 0.75 times 1 turns dx 4 into 3.
            float factor = sensitivity * (listener.isKeyboardVisible() ? listener.getKeyboardSensitivity() : listener.getSensitivity());
            dx *= factor;
            dy *= factor;
        }
        center();
        moveTo(x - dx, y + dy, userInput);
    }

    public void moveTo(float newX, float newY, boolean userInput) {
        // Clamped to 0..width-1 and 0..height-1; in a 200 by 100 area, x 100 moved by dx 500 gives
        // 0, and y 50 moved by 1000 gives 99.
        float clampedX = Math.max(0, Math.min(newX, listener.getWidth() - 1));
        float clampedY = Math.max(0, Math.min(newY, listener.getHeight() - 1));
        // False when the clamp holds the cursor where it was, such as pushing further into an
        // edge; then no event, wake-up or frame request happens.
        moved = clampedX != x || clampedY != y;
        x = clampedX;
        y = clampedY;
        if (userInput && moved) {
            wakeUp();
        }
        if (!moved) {
            return;
        }
        listener.onMoved(x, y);
        // A held press drags with touch moves; hover moves go out only while the cursor is enabled
        // and shown.
        if (pressed) {
            send(MotionEvent.ACTION_MOVE);
        } else if (enabled && visible) {
            hover(MotionEvent.ACTION_HOVER_MOVE, 0);
        }
        listener.onFrameRequested();
    }

    private void wakeUp() {
        if (listener.onWakeUp()) {
            hidden = false;
        }
        setVisible(enabled && !hidden);
        restartHideTimer();
    }

    private void restartHideTimer() {
        // Cancelled first so at most one hide is pending; nothing is posted unless both hideable
        // and controllerActive hold.
        taskHandler.cancel(hideTask);
        if (hideable && controllerActive) {
            taskHandler.postDelayed(hideTask, "Hide inactive cursor", HIDE_DELAY);
        }
    }

    private void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            listener.onVisibilityChanged(visible);
        }
    }

    private void send(int action) {
        center();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        listener.dispatchTouchEvent(event);
        event.recycle();
    }

    private void hover(int action, float scroll) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        listener.dispatchGenericMotionEvent(event);
        event.recycle();
    }

    public void press() {
        // Ignored while already pressed or disabled, so a second press before release sends no
        // second ACTION_DOWN.
        if (pressed || !enabled) {
            return;
        }
        listener.onActivity();
        // Shows the cursor unless hide() was called, without asking onWakeUp, so a timed-out
        // cursor reappears on a click.
        setVisible(enabled && !hidden);
        restartHideTimer();
        pressed = true;
        downTime = SystemClock.uptimeMillis();
        listener.onPressedChanged(true);
        send(MotionEvent.ACTION_DOWN);
    }

    public void release() {
        if (!pressed) {
            return;
        }
        pressed = false;
        listener.onPressedChanged(false);
        send(MotionEvent.ACTION_UP);
    }

    public void scrollUp(Source source, int steps) {
        // Up is positive AXIS_VSCROLL and down negative, so scrollDown with 2 steps sends -2.0.
        scroll(steps);
    }

    public void scrollDown(Source source, int steps) {
        scroll(-steps);
    }

    private void scroll(float amount) {
        center();
        wakeUp();
        hover(MotionEvent.ACTION_SCROLL, amount);
    }

    public void hide() {
        hidden = true;
        setVisible(false);
    }

    public boolean wasHidden() {
        return hidden || !visible;
    }

    public boolean needsRedraw() {
        return moved;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** The position as drawn, after the content scale. */
    public float getScreenX() {
        return x * scale;
    }

    public float getScreenY() {
        return y * scale;
    }

    public int getWidth() {
        return listener.getWidth();
    }

    public int getHeight() {
        return listener.getHeight();
    }

    public float getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Disabling hides the cursor; enabling shows it again only if hide() hasn't been called.
        this.enabled = enabled;
        setVisible(enabled && !hidden);
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
        // Turning it on starts the countdown only if the controller is already marked active,
        // since setControllerActive doesn't restart the timer; turning it off cancels a pending
        // hide.
        restartHideTimer();
    }

    public void setControllerActive(boolean active) {
        controllerActive = active;
    }

    /** Mode 1 brings the cursor back to the middle, as after the layout is rebuilt. */
    public void setMode(int mode) {
        if (mode == 1) {
            // Resetting x to -1 makes center() place it again, and the listener is told the
            // position and current visibility even when neither changed.
            x = -1;
            center();
            listener.onMoved(x, y);
            listener.onVisibilityChanged(visible);
        }
    }

    public void pause() {
        // Cancels the hide and ends any held press with ACTION_UP; resume() only restarts the
        // timer.
        taskHandler.cancel(hideTask);
        release();
    }

    public void resume() {
        restartHideTimer();
    }
}

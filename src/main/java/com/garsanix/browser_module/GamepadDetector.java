/*
 * Classifies a motion event as gamepad input when its source has all the bits of either the
 * gamepad or the joystick source class.
 */
package com.garsanix.browser_module;

import android.view.InputDevice;
import android.view.MotionEvent;

public class GamepadDetector {
    public static boolean isGamepadEvent(MotionEvent event) {
        int source = event.getSource();
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
}

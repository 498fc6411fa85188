package com.garsanix.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.garsanix.browser_module.R;

/**
 * The soft keyboard the browser draws itself, since the system keyboard can't be seen in VR. It
 * types into the current InputConnection and is shown for an owner, such as "Edit text" or "WebView".
 */
@SuppressWarnings("deprecation")
public class KeyboardController implements KeyboardView.OnKeyboardActionListener {
    public boolean forceSoftKeyboard;
    private final Activity activity;
    private Keyboard keyboard;
    private MyKeyboardView keyboardView;
    private FrameLayout keyboardLayout;
    private InputConnection inputConnection;
    private String owner;

    public KeyboardController(Activity activity, MyKeyboardView keyboardView, FrameLayout keyboardLayout) {
        this.activity = activity;
        keyboard = new Keyboard(activity, R.xml.keyboard);
        setKeyboardView(keyboardView);
        setKeyboardLayout(keyboardLayout);
    }

    public void setKeyboardView(MyKeyboardView keyboardView) {
        this.keyboardView = keyboardView;
        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
    }

    public void setKeyboardLayout(FrameLayout keyboardLayout) {
        this.keyboardLayout = keyboardLayout;
        keyboardLayout.setVisibility(isVisible() ? View.VISIBLE : View.GONE);
        // A layout that is gone has no width: the keys are laid out once it is shown and laid out
        keyboardLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                setSize(right - left, bottom - top));
    }

    public View getKeyboardView() {
        return keyboardView;
    }

    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    /** Shows the keyboard for this owner when asked to force it or when it is always wanted. */
    public void show(String owner, boolean force) {
        if (!force && !forceSoftKeyboard) {
            return;
        }
        this.owner = owner;
        keyboardLayout.setVisibility(View.VISIBLE);
    }

    /** Hides the keyboard if this owner showed it; null hides it whoever did. */
    public void hide(String owner) {
        if (owner != null && !owner.equals(this.owner)) {
            return;
        }
        this.owner = null;
        keyboardLayout.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return keyboardLayout.getVisibility() == View.VISIBLE;
    }

    /** Lays the keys out over this width, unless they are already or it is that of a layout not laid out yet. */
    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = keyboardView.getLayoutParams();
        if (width == 0 || width == params.width) {
            return;
        }
        keyboard = new Keyboard(activity, R.xml.keyboard, 0, width, height);
        keyboardView.setKeyboard(keyboard);
        params.width = width;
        keyboardView.setLayoutParams(params);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (inputConnection == null) {
            return;
        }
        switch (primaryCode) {
            case Keyboard.KEYCODE_SHIFT:
                keyboard.setShifted(!keyboard.isShifted());
                keyboardView.invalidateAllKeys();
                break;
            case Keyboard.KEYCODE_DELETE:
                inputConnection.deleteSurroundingText(1, 0);
                break;
            case Keyboard.KEYCODE_DONE:
                inputConnection.performEditorAction(EditorInfo.IME_ACTION_GO);
                break;
            default:
                char character = (char) primaryCode;
                if (keyboard.isShifted()) {
                    character = Character.toUpperCase(character);
                    keyboard.setShifted(false);
                    keyboardView.invalidateAllKeys();
                }
                inputConnection.commitText(String.valueOf(character), 1);
        }
    }

    @Override
    public void onPress(int primaryCode) {}

    @Override
    public void onRelease(int primaryCode) {}

    @Override
    public void onText(CharSequence text) {
        if (inputConnection != null) {
            inputConnection.commitText(text, 1);
        }
    }

    @Override
    public void swipeLeft() {}

    @Override
    public void swipeRight() {}

    @Override
    public void swipeDown() {}

    @Override
    public void swipeUp() {}
}

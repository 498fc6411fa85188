/*
 * Exercises the on-screen keyboard controller end to end. A KeyboardController is wired to a
 * field's input connection, and show must make the keyboard visible only when forced or when
 * forceSoftKeyboard is set. Key codes fed through the view's action listener must yield the typed
 * text and one editor action. A hide call naming an owner must leave the keyboard up unless that
 * owner showed it, while a null owner hides it outright.
 */
package com.garsanix.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class KeyboardControllerTest {
    @Test
    public void keysTypeIntoTheFieldAndTheKeyboardShowsPerOwner() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout layout = new FrameLayout(activity);
        MyKeyboardView view = new MyKeyboardView(activity, Robolectric.buildAttributeSet().build());
        layout.addView(view);
        KeyboardController keyboard = new KeyboardController(activity, view, layout);
        // Hiding with a null owner first gives a known hidden state before the first show call.
        keyboard.hide(null);

        EditText field = new EditText(activity);
        List<Integer> actions = new ArrayList<>();
        field.setOnEditorActionListener((textView, actionId, event) -> actions.add(actionId));
        // Keys reach the field through its own InputConnection, so typed text lands in the field's
        // Editable.
        keyboard.setInputConnection(field.onCreateInputConnection(new EditorInfo()));

        keyboard.show("Edit text", false);
        assertFalse("only shown when forced or always wanted", keyboard.isVisible());
        keyboard.show("Edit text", true);
        assertTrue(keyboard.isVisible());

        // KeyboardView's listener getter is protected, so reflection fetches the listener the
        // controller installed on the view.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(view);
        // Shift capitalises only the next letter: 'a' gives "A", 'b' stays lower case and '1' is
        // added. Delete then removes 'x', leaving "Ab1", and done fires IME_ACTION_GO exactly
        // once.
        for (int code : new int[] {Keyboard.KEYCODE_SHIFT, 'a', 'b', '1', 'x', Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_DONE}) {
            keys.onKey(code, new int[] {code});
        }
        assertEquals("Ab1", field.getText().toString());
        assertEquals(List.of(EditorInfo.IME_ACTION_GO), actions);

        // "WebView" did not show the keyboard, which "Edit text" shows, so this hide leaves it
        // visible.
        keyboard.hide("WebView");
        assertTrue(keyboard.isVisible());
        keyboard.hide(null);
        assertFalse(keyboard.isVisible());
        // With forceSoftKeyboard set, a non-forced show still makes it visible, and the same owner
        // can then hide it.
        keyboard.forceSoftKeyboard = true;
        keyboard.show("WebView", false);
        assertTrue(keyboard.isVisible());
        keyboard.hide("WebView");
        assertFalse(keyboard.isVisible());
    }
}

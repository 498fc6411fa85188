package com.garsanix.keyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The in-VR soft keyboard's view, drawn inside the browser's layers so that it shows in VR.
 */
@SuppressWarnings("deprecation")
public class MyKeyboardView extends KeyboardView {
    public MyKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.garsanix.browser_module;

import android.content.Context;

import java.lang.reflect.Field;

/** Gives each test fresh preferences: Prefs keeps the first ones it was given for the whole run. */
final class TestPrefs {
    static void reset(Context context) throws Exception {
        Field preferences = Prefs.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        Prefs.initialize(context);
    }
}

package com.garsanix.browser_module;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the tests need of Robolectric, the app's host here. */
final class TestHost {
    /** Gives each test fresh preferences: Prefs keeps the first ones it was given for the whole run. */
    static void resetPrefs(Context context) throws Exception {
        Field preferences = Prefs.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        Prefs.initialize(context);
    }

    /**
     * Lets the main looper's clock run in 50 ms steps, so that frames, and the tasks that views
     * posted before their window was attached, come in between as they would on a phone.
     */
    static void run(Duration duration) {
        for (long passed = 0; passed < duration.toMillis(); passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

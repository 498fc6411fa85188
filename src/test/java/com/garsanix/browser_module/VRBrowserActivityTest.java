package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VRBrowserActivityTest {
    VRBrowserActivity activity;

    @Before
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        TestHost.resetPrefs(RuntimeEnvironment.getApplication());
        // A free port for the Wi-Fi remote, which the app starts on the port in its settings
        Prefs.putInt("Remote control port number", RemoteCursorConnectionTest.freePort());
        ActivityController<VRBrowserActivity> controller = Robolectric.buildActivity(VRBrowserActivity.class).setup();
        activity = controller.get();
        TestHost.run(Duration.ofSeconds(4));
    }

    @Test
    public void startsWithBookmarksTabBarAndUrlRowAndTheGoButtonLoadsTheTypedSite() throws Exception {
        JSONArray bookmarks = new JSONArray(Prefs.getString("Bookmarks", ""));
        assertEquals("http://browser.example/2017/05/22/tips-and-tricks/", bookmarks.getJSONObject(0).getString("url"));
        assertEquals("https://social.example/examplesoftware/posts", bookmarks.getJSONObject(1).getString("url"));

        LinearLayout uiLayout = activity.findViewById(R.id.uiLayout);
        assertEquals(2, uiLayout.getChildCount());
        LinearLayout urlRow = (LinearLayout) uiLayout.getChildAt(1);
        EditText urlField = null;
        for (int index = 0; index < urlRow.getChildCount(); index++) {
            if (urlRow.getChildAt(index) instanceof EditText) {
                urlField = (EditText) urlRow.getChildAt(index);
            }
        }
        int tabs = ((ViewGroup) uiLayout.getChildAt(0)).getChildCount();
        urlField.setText("example.org");
        View goButton = urlRow.getChildAt(urlRow.indexOfChild(urlField) + 1);
        goButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout browserLayout = activity.findViewById(R.id.browserLayout);
        BrowserView page = (BrowserView) browserLayout.getChildAt(0);
        assertEquals("http://example.org", shadowOf((WebView) page.getWebView()).getLastLoadedUrl());
    }
}

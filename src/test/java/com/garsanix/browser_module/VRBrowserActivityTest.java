/*
 * Checks a first launch of the browser activity under Robolectric. The stored bookmark list must
 * hold two entries in a set order, and the UI layout must hold a tab row and a URL row. Typing a
 * bare host into the URL field and clicking the view after it must load that host with an http
 * scheme.
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VRBrowserActivityTest {
    @Test
    public void startsWithBookmarksTabBarAndUrlRowAndTheGoButtonLoadsTheTypedSite() throws Exception {
        VRBrowserActivity activity = RunningBrowser.firstStart().activity;
        JSONArray bookmarks = new JSONArray(Prefs.getString("Bookmarks", ""));
        assertEquals("http://browser.example/2017/05/22/tips-and-tricks/", bookmarks.getJSONObject(0).getString("url"));
        assertEquals("https://social.example/examplesoftware/posts", bookmarks.getJSONObject(1).getString("url"));

        LinearLayout uiLayout = activity.findViewById(R.id.uiLayout);
        assertEquals(2, uiLayout.getChildCount());
        LinearLayout urlRow = (LinearLayout) uiLayout.getChildAt(1);
        EditText urlField = null;
        // The field is found by type, not by position; if the row held no EditText, urlField would
        // stay null and setText would throw.
        for (int index = 0; index < urlRow.getChildCount(); index++) {
            if (urlRow.getChildAt(index) instanceof EditText) {
                urlField = (EditText) urlRow.getChildAt(index);
            }
        }
        int tabs = ((ViewGroup) uiLayout.getChildAt(0)).getChildCount();
        urlField.setText("example.org");
        // The go button must sit directly after the field in the row.
        View goButton = urlRow.getChildAt(urlRow.indexOfChild(urlField) + 1);
        goButton.performClick();
        // Lets 100 ms of test time pass before the page's loaded URL is read.
        TestHost.run(Duration.ofMillis(100));

        LinearLayout browserLayout = activity.findViewById(R.id.browserLayout);
        BrowserView page = (BrowserView) browserLayout.getChildAt(0);
        assertEquals("http://example.org", RunningBrowser.shadow(page).getLastLoadedUrl());
    }
}

/*
 * Checks the browser's own pages and the JavaScript bridges they call: bookmarks on the new-tab
 * page, the remote-control settings, preferences kept per page, the daily-limit page, menu items,
 * and keyboard and fullscreen messages. RunningBrowser.call invokes a bridge method by its
 * interface name; each test calls pageLoaded first for a page that uses the privileged bridge.
 * Stored values are read back through Prefs to confirm that each bridge call persisted.
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagesAndBridgesTest {
    private static View newTabButton(RunningBrowser running) {
        // The new-tab button is the first child of the first child of uiLayout, so this depends on
        // that layout order.
        return ((ViewGroup) ((ViewGroup) running.activity.findViewById(R.id.uiLayout)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void newTabPageListsAndRemovesBookmarksAndIsToldToUpdate() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        newTabButton(running).performClick();
        TestHost.run(Duration.ofMillis(100));
        assertEquals("file:///android_asset/Bookmarks/Bookmarks.html", RunningBrowser.shadow(running.page()).getLastLoadedUrl());
        running.pageLoaded();

        // getBookmarks returns a JSON array as a string; there are two bookmarks, and removing
        // index 0 leaves only the social page.
        JSONArray bookmarks = new JSONArray((String) running.call("privilegedBrowserInterface", "getBookmarks"));
        assertEquals(2, bookmarks.length());
        running.call("privilegedBrowserInterface", "removeBookmark", 0);
        bookmarks = new JSONArray((String) running.call("privilegedBrowserInterface", "getBookmarks"));
        assertEquals(1, bookmarks.length());
        assertEquals("https://social.example/examplesoftware/posts", bookmarks.getJSONObject(0).getString("url"));
        // After a removal, the page is told to refresh through an evaluated call to update().
        assertEquals("javascript: update();", RunningBrowser.shadow(running.page()).getLastEvaluatedJavascript());
    }

    @Test
    public void remotePageSwitchesBothRemotesAndMovesTheServerToANewPort() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        running.click(R.id.configureRemoteControlOption);
        assertEquals("file:///android_asset/Remote/RemoteConfig.html", RunningBrowser.shadow(running.page()).getLastLoadedUrl());
        running.pageLoaded();

        assertEquals(true, running.call("privilegedBrowserInterface", "getTCPRemoteControlEnabled"));
        running.call("privilegedBrowserInterface", "setBluetoothRemoteControlEnabled", false);
        assertEquals(false, running.call("privilegedBrowserInterface", "getBluetoothRemoteControlEnabled"));
        assertFalse(Prefs.getBoolean("Enable remote control bluetooth", true));

        // The server moves to the new port asynchronously, so connections are retried until one
        // succeeds; the array lets the lambda keep the socket.
        int port = RemoteCursorConnectionTest.freePort();
        running.call("privilegedBrowserInterface", "setTCPRemotePortNumber", port);
        assertEquals(port, running.call("privilegedBrowserInterface", "getTCPRemotePortNumber"));
        assertEquals(port, Prefs.getInt("Remote control port number", 0));
        Socket[] client = new Socket[1];
        RemoteCursorConnectionTest.pumpUntil(() -> {
            try {
                if (client[0] == null) {
                    client[0] = new Socket("127.0.0.1", port);
                }
            } catch (Exception notYetListening) {
                // the server is still moving
            }
            return client[0] != null;
        });
        client[0].close();

        running.call("privilegedBrowserInterface", "setTCPRemoteControlEnabled", false);
        assertEquals(false, running.call("privilegedBrowserInterface", "getTCPRemoteControlEnabled"));
        assertFalse(Prefs.getBoolean("Enable remote control", true));
    }

    @Test
    public void preferencesAreKeptPerPage() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        running.pageLoaded();
        // The preference is stored under the guide page's URL, so the new-tab page's lookup below
        // returns the default it passes.
        running.call("privilegedBrowserInterface", "setPreference", "Show", "false");
        // The guide is the last tab after a first start.
        String guideUrl = running.tabs().get(running.tabs().size() - 1).getUrl();
        newTabButton(running).performClick();
        TestHost.run(Duration.ofMillis(100));
        running.pageLoaded();
        assertEquals("true", running.call("privilegedBrowserInterface", "getPreference", "Show", "true"));
        assertEquals("false", Prefs.getScopedString(guideUrl, "Show", "true"));
    }

    @Test
    public void dailyLimitPageTakesOverUntilANewDayAndItsBuyButtonLeavesTheLimitUnpaid() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        BrowserView guide = running.page();
        // With the reset time at midnight and usage already at 59, two minutes of clock time bring
        // on the limit page.
        Prefs.putLong("Last usage reset time", TestHost.midnight(0));
        Prefs.putLong("Daily usage duration", 59);
        TestHost.run(Duration.ofMinutes(2));

        assertEquals("file:///android_asset/Trial/DailyUsageLimitReached.html", RunningBrowser.shadow(running.page()).getLastLoadedUrl());
        // While the limit page is shown, the guide page is paused and the browser's UI is hidden.
        assertTrue(RunningBrowser.shadow(guide).wasOnPauseCalled());
        assertEquals(View.GONE, running.activity.findViewById(R.id.uiLayout).getVisibility());
        running.pageLoaded();
        assertEquals("Remove the limit", running.call("privilegedBrowserInterface", "getStringResource", "lockPage_buyButton"));
        // removeRestrictions keeps the tabs and leaves the limit page showing.
        running.call("privilegedBrowserInterface", "removeRestrictions");
        assertTrue(running.browser.getTabCount() > 0);
        assertEquals("file:///android_asset/Trial/DailyUsageLimitReached.html", RunningBrowser.shadow(running.page()).getLastLoadedUrl());

        int tabs = running.tabs().size();
        // Moving the reset time to the previous midnight starts a new day: the limit tab closes,
        // the guide resumes and the UI returns.
        Prefs.putLong("Last usage reset time", TestHost.midnight(-1));
        TestHost.run(Duration.ofMinutes(1));
        assertEquals(tabs - 1, running.tabs().size());
        assertTrue(RunningBrowser.shadow(guide).wasOnResumeCalled());
        assertEquals(View.VISIBLE, running.activity.findViewById(R.id.uiLayout).getVisibility());
    }

    @Test
    public void menuItemsOpenTheirPages() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        List<String> opened = new ArrayList<>();
        // Each menu option loads its own page; the free-version option opens the daily-limit page.
        for (int option : new int[] {R.id.configureRemoteControlOption, R.id.sendFeedbackOption, R.id.freeVersionOptions}) {
            running.click(option);
            opened.add(RunningBrowser.shadow(running.page()).getLastLoadedUrl());
        }
        assertEquals(List.of("file:///android_asset/Remote/RemoteConfig.html", "http://feedback.example/app/0.8.9/SendFeedback/SendFeedback.html",
                "file:///android_asset/Trial/DailyUsageLimitReached.html"), opened);
    }

    @Test
    public void pageMessagesShowTheKeyboardAndEnterAndLeaveFullscreen() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        View keyboard = running.activity.findViewById(R.id.keyboardLayout);
        // These messages go through the unprivileged interface and do not need pageLoaded.
        running.call("browserInterface", "showSoftKeyboard", "WebView");
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        running.call("browserInterface", "hideSoftKeyboard", "WebView");
        assertEquals(View.GONE, keyboard.getVisibility());

        // Fullscreen hides uiLayout and shows the hovering buttons; leaving it reverses both.
        running.call("browserInterface", "enterFullScreen");
        assertEquals(View.GONE, running.activity.findViewById(R.id.uiLayout).getVisibility());
        assertEquals(View.VISIBLE, running.activity.findViewById(R.id.fullScreenHoveringButtons).getVisibility());
        running.call("browserInterface", "exitFullScreen");
        assertEquals(View.VISIBLE, running.activity.findViewById(R.id.uiLayout).getVisibility());
        assertEquals(View.GONE, running.activity.findViewById(R.id.fullScreenHoveringButtons).getVisibility());
    }

    @Test
    public void firstStartOpensFirstRunNewsAndGuideAndDontShowAgainIsKept() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        // A first start also launches FirstRunActivity.
        Intent firstRun = shadowOf(running.activity).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), firstRun.getComponent().getClassName());
        List<String> urls = new ArrayList<>();
        for (BrowserController.Tab tab : running.tabs()) {
            urls.add(tab.getUrl());
        }
        assertEquals(List.of("https://social.example/examplesoftware/posts", "file:///android_asset/Guide/NoGyroscopeOptions.html"), urls);

        running.pageLoaded();
        // After "Show" is set to false on the guide and the activity is destroyed, a new browser
        // opens no tabs.
        running.call("privilegedBrowserInterface", "setPreference", "Show", "false");
        running.activityController.pause().stop().destroy();
        assertEquals(0, new RunningBrowser().tabs().size());
    }
}

/*
 * Drives FirstRunActivity and BrowserView by calling the shadow WebView's client and chrome
 * callbacks directly, because Robolectric renders no page. The first test follows the first-run
 * flow: the loading page, then the first-run page loaded once, market links passed to another app,
 * and the privileged bridge clearing the first-run flag and finishing the activity. The second
 * test checks that a load error ends the activity. The third builds a standalone BrowserView to
 * check its desktop user agent and that JavaScript alerts reach the listener only while dialogs
 * are not blocked.
 */
package com.garsanix.browser_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.garsanix.webkit.callbacks.AlertResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {
    @Test
    public void showsTheLoadingPageThenTheFirstRunPageOnceAndItsBridgeFinishes() throws Exception {
        FirstRunActivity activity = Robolectric.setupActivity(FirstRunActivity.class);
        TestHost.resetPrefs(activity);
        // The BrowserView is taken as the root layout's first child, so this cast depends on that
        // layout order.
        BrowserView browserView = (BrowserView) ((ViewGroup) activity.findViewById(R.id.rootLayout)).getChildAt(0);
        WebView webView = (WebView) browserView.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/LoadingPage.html", shadow.getLastLoadedUrl());

        // Finishing the loading page is what starts the load of the first-run page.
        shadow.getWebViewClient().onPageFinished(webView, "file:///android_asset/LoadingPage.html");
        assertEquals("http://browser.example/app/0.8.9/FirstRun/OnFirstRun.html", shadow.getLastLoadedUrl());
        // A different URL is loaded first, so the check below can show that finishing the
        // first-run page loads nothing further and the first-run page is not reloaded.
        webView.loadUrl("about:blank");
        shadow.getWebViewClient().onPageFinished(webView, "http://browser.example/app/0.8.9/FirstRun/OnFirstRun.html");
        assertEquals("about:blank", shadow.getLastLoadedUrl());

        // Returning true means the WebView does not load the market link itself, and the activity
        // hands the same URI to a view intent instead.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=some.app"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=some.app"), started.getData());

        // The test expects the privileged bridge to be registered once the first-run page has
        // started.
        shadow.getWebViewClient().onPageStarted(webView, "http://browser.example/app/0.8.9/FirstRun/OnFirstRun.html", null);
        Object bridge = shadow.getJavascriptInterface("privilegedBrowserInterface");
        // Reflection is used because the bridge is registered under a name and is not typed here;
        // actionPerformed clears the stored flag, so reading it with a default of true gives
        // false.
        bridge.getClass().getMethod("actionPerformed").invoke(bridge);
        assertFalse(Prefs.getBoolean("Should show first run activity", true));
        bridge.getClass().getMethod("finish").invoke(bridge);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadErrorFinishesTheActivity() {
        FirstRunActivity activity = Robolectric.setupActivity(FirstRunActivity.class);
        WebView webView = (WebView) activity.browserView.getWebView();
        // Any error reported for the page makes the activity finish.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "http://browser.example/");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void desktopAgentHidesTheDeviceAndAlertsReachTheHostUnlessBlocked() {
        FirstRunActivity activity = Robolectric.setupActivity(FirstRunActivity.class);
        List<String> alerts = new ArrayList<>();
        BrowserView view = new BrowserView(activity, false, null);
        view.setListener(new NoOpTabController() {
            @Override
            public void onJsAlert(String url, String message, AlertResult result) {
                alerts.add(message);
                result.confirm();
            }
        });
        // A desktop agent contains neither "Android" nor "mobile" in any letter case.
        assertFalse(view.userAgent.contains("Android"));
        assertFalse(view.userAgent.toLowerCase().contains("mobile"));

        WebView webView = (WebView) view.getWebView();
        // The receiver discards the result, so the listener's confirm has no further effect.
        JsResult.ResultReceiver receiver = result -> { };
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://a.example/", "hello", new JsResult(receiver));
        // After blocking, the second alert never reaches the listener, so only "hello" is
        // recorded.
        view.jsDialogsBlocked = true;
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://a.example/", "again", new JsResult(receiver));
        assertEquals(List.of("hello"), alerts);
    }
}

package com.garsanix.browser_module;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** VRBrowserActivity started in Robolectric as a phone starts it, and what the tests read back from it. */
final class RunningBrowser {
    final ActivityController<VRBrowserActivity> activityController;
    final VRBrowserActivity activity;
    final BrowserController browser;

    /** A first start: fresh settings, with the Wi-Fi remote on a free port of this machine. */
    static RunningBrowser firstStart() throws Exception {
        ShadowChoreographer.setPaused(true);
        TestHost.resetPrefs(RuntimeEnvironment.getApplication());
        Prefs.putInt("Remote control port number", RemoteCursorConnectionTest.freePort());
        return new RunningBrowser();
    }

    /** A later start, with the settings the earlier ones left. */
    RunningBrowser() throws Exception {
        activityController = Robolectric.buildActivity(VRBrowserActivity.class).setup();
        activity = activityController.get();
        Field field = VRBrowserActivity.class.getDeclaredField("browserController");
        field.setAccessible(true);
        browser = (BrowserController) field.get(activity);
        TestHost.run(Duration.ofSeconds(4));
    }

    @SuppressWarnings("unchecked")
    List<BrowserController.Tab> tabs() throws Exception {
        Field field = BrowserController.class.getDeclaredField("tabs");
        field.setAccessible(true);
        return (List<BrowserController.Tab>) field.get(browser);
    }

    /** The page view of the current tab. */
    BrowserView page() {
        return (BrowserView) ((ViewGroup) activity.findViewById(R.id.browserLayout)).getChildAt(0);
    }

    static ShadowWebView shadow(BrowserView page) {
        return shadowOf((WebView) page.getWebView());
    }

    /** The current page starts and finishes loading the URL it was given, as the WebView would report it. */
    void pageLoaded() {
        WebView webView = (WebView) page().getWebView();
        String url = shadow(page()).getLastLoadedUrl();
        shadow(page()).getWebViewClient().onPageStarted(webView, url, null);
        shadow(page()).getWebViewClient().onPageFinished(webView, url);
        TestHost.run(Duration.ofMillis(100));
    }

    /** Calls a method of a JavaScript interface of the current page, as the page's script would. */
    Object call(String interfaceName, String method, Object... arguments) throws Exception {
        Object bridge = shadow(page()).getJavascriptInterface(interfaceName);
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == arguments.length) {
                Object result = candidate.invoke(bridge, arguments);
                TestHost.run(Duration.ofMillis(100));
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    void click(int id) {
        click(activity.findViewById(id));
    }

    void click(View view) {
        view.performClick();
        TestHost.run(Duration.ofMillis(100));
    }

    /** A private part of BrowserController, such as one of its buttons. */
    @SuppressWarnings("unchecked")
    <T> T part(String name) throws Exception {
        Field field = BrowserController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(browser);
    }

    /** Types into the URL field and presses the button beside it. */
    void type(String text) throws Exception {
        EditText urlField = part("urlField");
        urlField.setText(text);
        click((View) part("goButton"));
    }

    /** The texts of the toast on show and of those waiting for their turn. */
    @SuppressWarnings("unchecked")
    List<String> toasts() throws Exception {
        ToastManager toastManager = part("toastManager");
        List<String> texts = new ArrayList<>();
        Field current = ToastManager.class.getDeclaredField("currentMessage");
        current.setAccessible(true);
        Field queue = ToastManager.class.getDeclaredField("queue");
        queue.setAccessible(true);
        List<ToastManager.Toast> messages = new ArrayList<>((List<ToastManager.Toast>) queue.get(toastManager));
        messages.add(0, (ToastManager.Toast) current.get(toastManager));
        for (ToastManager.Toast message : messages) {
            if (message != null) {
                texts.add(message.text);
            }
        }
        return texts;
    }

    /** The drawable a view's background was made from. */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}

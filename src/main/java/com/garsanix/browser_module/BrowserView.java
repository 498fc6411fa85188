/*
 * Configures a web view as a browser tab and routes its events to the TabController passed to
 * setListener. setListener must run before the view is used, because it creates the reusable
 * synthetic touch event, both JavaScript bridges, every setting and both clients. The navigation
 * client filters each URL, hands external schemes to other apps and adds or removes a privileged
 * bridge per page. The chrome client handles fullscreen, dialogs, permissions and new windows.
 * Asset scripts are injected on progress, title and finish events, and BrowserInterface lets those
 * scripts report fullscreen and keyboard changes back. Touch dispatch measures each gesture to
 * decide when to sync the soft keyboard.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garsanix.webkit.callbacks.AlertResult;
import com.garsanix.webkit.callbacks.WebPermissionRequest;
import com.garsanix.webview.WebChromeListener;
import com.garsanix.webview.WebViewConfig;
import com.garsanix.webview.WebViewContainer;
import com.garsanix.webview.WebViewListener;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("WeakerAccess")
public class BrowserView extends WebViewContainer {

    /**
     * Updated only by onScaleChanged, so it holds the page scale most recently reported by the web
     * view.
     */
    public float pageScale;
    int webViewMajorVersion;
    /**
     * Desktop user agent, derived once on the first setListener call; null before that.
     */
    String userAgent;

    public int zoomSteps;

    public InputConnection inputConnection;

    boolean loading = false;
    private boolean fixViewport = true;

    /**
     * Starts true and is recomputed in setListener as "WebView major version below 53". It selects
     * the legacy fullscreen script and the delayed custom-view handling.
     */
    boolean legacyFullscreen = true;
    boolean popupsBlocked = false;
    /**
     * If either this flag or popupsBlocked is set, onCreateWindow refuses every new window.
     */
    boolean temporaryPopupBlock = false;
    boolean jsDialogsBlocked = false;
    /**
     * Fetched lazily from the host on the first privileged page and kept, so later privileged
     * pages reattach the same object.
     */
    private Object privilegedInterface;

    /**
     * A single MOVE event that is reused: it is placed at each ACTION_DOWN point and then shifted
     * 20 px for each secondary-button move.
     */
    private MotionEvent syntheticEvent;
    private String theaterScript;
    /**
     * Set from page script through reloadOnFinished and cleared when onPageFinished performs the
     * reload.
     */
    public boolean reloadPending = false;
    /**
     * Acted on only when the finishing load had a single onPageStarted; see notFirstLoad.
     */
    public boolean clearHistoryPending = false;

    /**
     * Zero means no scroll is pending. The pending scroll runnable resets this after it runs, but
     * it leaves pendingScrollY as it is.
     */
    private int pendingScrollX = 0;
    private int pendingScrollDelay = 0;
    private int pendingScrollY = 0;
    private Runnable pendingScroll;

    boolean fullscreen = false;
    private TabController host;

    /**
     * Raw finger positions that are used only by the secondary-button scroll path.
     */
    float downX;
    float downY;
    float lastX;
    float lastY;
    float deltaX;
    float deltaY;

    /**
     * Track the path length of the current gesture, so that a tap can be told apart from a drag
     * when ACTION_UP arrives.
     */
    float gestureX;
    float gestureY;
    float gestureDistance;

    /**
     * True only while the synthetic event is re-dispatched, so the nested call skips the scroll
     * path and goes straight to super.
     */
    boolean synthesizing = false;

    public BrowserView(Context context, boolean cronetAvailable, WebViewConfig webViewConfig) {
        super(context, cronetAvailable, webViewConfig);
    }

    public void setListener(TabController host) {
        this.host = host;

        // The synthetic event starts at (0,0) and takes its real position on the next ACTION_DOWN.
        syntheticEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, 0, 0);

        setThirdPartyCookiesEnabled(true);
        addJavascriptInterface(new BrowserInterface(), "browserInterface");

        setLayerType(View.LAYER_TYPE_NONE, null);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));


        setOnFocusChangeListener(host);
        setWebViewClient(new WebViewListener() {
            String lastUrl;
            // The first onPageStarted of a load only clears firstLoad. A second one before
            // onPageFinished, such as a redirect, sets notFirstLoad, and that stops history from
            // being cleared for that load. onPageFinished resets both.
            boolean notFirstLoad = false;
            boolean firstLoad = true;

            // One instance is shared and overwritten by every decideNavigation call, so a result
            // must be read before the next call.
            NavigationResult navigation = new NavigationResult();

            @Override
            public void onScaleChanged(float oldScale, float newScale) {
                BrowserView.this.pageScale = newScale;
            }

            @Override
            public void onReceivedError(int errorCode, String description, String failingUrl) {
                host.onReceivedError(errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(String url, Bitmap favicon) {
                // The reported URL is replaced only for handled results that have a URL, such as
                // the blocked-page URL. A blocked pop-up returns null and keeps the original URL.
                NavigationResult nav = decideNavigation(url);
                if (nav.handled && nav.url != null) {
                    url = nav.url;
                }
                loading = true;
                lastUrl = url;
                host.onUrlChanged(url);
                host.onTitleChanged(url);
                host.onPageStarted();

                // The privileged bridge is present only while a page that the host calls
                // privileged is loading or shown, and it is removed on every other page.
                if (host.isPrivilegedPage(url)) {
                    if (privilegedInterface == null)
                        privilegedInterface = host.getJavascriptInterface();
                    if (privilegedInterface != null)
                        addJavascriptInterface(privilegedInterface, "privilegedBrowserInterface");
                } else {
                    if (privilegedInterface != null) {
                        removeJavascriptInterface("privilegedBrowserInterface");
                    }
                }

                if (firstLoad)
                    firstLoad = false;
                else
                    notFirstLoad = true;
            }

            class NavigationResult {
                public boolean handled;
                public String url;

                public NavigationResult withResult(boolean handled, String url) {
                    this.handled = handled;
                    this.url = url;
                    return this;
                }
            }

            // Checks run in a fixed order: file URLs pass if the host grants storage permission;
            // other URLs with an external scheme go to another app; then the intercept check and
            // the isPorn check follow, and anything left is not handled. A file URL that fails the
            // permission check falls through to the later checks. For example, a URL for which
            // isExternalScheme is true starts a VIEW activity and returns handled, so the web view
            // does not load it.
            NavigationResult decideNavigation(String url) {
                if (url.startsWith("file://")) {
                    if (host.checkStoragePermission(Uri.parse(url))) {
                        return navigation.withResult(true, url);
                    }
                } else {
                    if (host.isExternalScheme(url)) {
                        try {
                            // startActivity throws if no app can handle the URI. That is caught
                            // and shown as a toast, and the URL still counts as handled.
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            host.showToast("Couldn't perform action", 1500);
                        }
                        return navigation.withResult(true, url);
                    }
                }

                if (host.shouldIntercept(url)) {
                    // If lastUrl is null, no page has started in this view yet, so a blocked first
                    // navigation closes the whole window.
                    if (lastUrl == null)
                        host.onCloseWindow();
                    host.showToast("Pop-up ad blocked", 1000);
                    return navigation.withResult(true, null);
                }
                if (host.isPorn(url)) {
                    String homeUrl = host.getBlockedPageUrl();
                    // The blocked-page URL is loaded in place and reported as handled with that
                    // URL, so onPageStarted shows it.
                    loadUrl(homeUrl);
                    return navigation.withResult(true, homeUrl);
                }
                return navigation.withResult(false, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Returning true stops the web view from loading the URL itself.
                return decideNavigation(url).handled;
            }

            @Override
            public void onPageFinished(String url) {
                // Scripts are injected again at finish, because progress and title events may come
                // before the document is complete.
                injectScripts();

                if (!notFirstLoad) {
                    if (clearHistoryPending) {
                        clearHistoryPending = false;
                        clearHistory();
                    }
                }

                if (reloadPending) {
                    reloadPending = false;
                    reload();
                }

                // A nonzero pendingScrollX schedules scroll.js followed by the scroll call. The
                // delay is read when the runnable is posted, and the coordinates are read when it
                // runs.
                if (pendingScrollX != 0) {
                    if (pendingScroll == null) {
                        // The runnable is created once and reused on later loads.
                        pendingScroll = new Runnable() {
                            public void run() {
                                loadAsset("scroll.js");
                                evaluateScript("javascript: document.garsanixScroll(" + pendingScrollX + ", " + pendingScrollY + ");");
                                pendingScrollX = 0;
                            }
                        };
                    }
                    postDelayed(pendingScroll, pendingScrollDelay);
                }

                // Resets the per-load counters so that the next load starts counting onPageStarted
                // calls from one again.
                notFirstLoad = false;
                firstLoad = true;
                loading = false;
                host.onPageFinished();
            }
        });

        WebSettings webSettings = getSettings();
        // Runs only on the first call. Setting the agent to null first makes getUserAgentString
        // return the default mobile agent that the desktop one is derived from.
        if (userAgent == null) {
            // Derive a desktop user agent from the default mobile one
            webSettings.setUserAgentString(null);
            // The first parenthesised group that contains "android" (case-insensitive) becomes
            // "(X11; Linux x86_64)", "Version/4.0 " is removed, and every "mobile" with an
            // optional trailing space is removed.
            userAgent = webSettings.getUserAgentString().replaceAll("(?i)\\(.*?android.*?\\)", "(X11; Linux x86_64)").replaceAll("(?i)Version\\/4.0 ", "").replaceAll("(?i)mobile ?", "");
            webViewMajorVersion = UrlHelper.getWebViewVersion(userAgent);
            legacyFullscreen = webViewMajorVersion < 53;
        }

        // Desktop mode uses the derived agent, and null restores the default mobile agent.
        webSettings.setUserAgentString(host.isDesktopMode() ? userAgent : null);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // On API levels below KitKat, the Web SQL database needs an explicit path, here a
            // private app directory.
            webSettings.setDatabasePath(getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getSettings().setMediaPlaybackRequiresUserGesture(false);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        setWebChromeClient(new WebChromeListener() {
            private static void hideCustomView(final WebChromeClient.CustomViewCallback callback) {
                callback.onCustomViewHidden();
            }

            @Override
            public void onProgressChanged(int progress) {
                // This runs on every progress update, so the scripts can be evaluated several
                // times for one page.
                injectScripts();
            }

            @Override
            public void onHideCustomView() {
            }

            @Override
            public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
                // In legacy mode the native custom view is dismissed after 100 ms and the
                // fullscreen state is not changed. Otherwise it is dismissed at once, and the host
                // enters fullscreen for the page.
                if (legacyFullscreen) {
                    postDelayed(() -> hideCustomView(callback), 100);
                } else {
                    callback.onCustomViewHidden();
                    fullscreen = true;
                    host.onEnterFullscreen(true);
                }
            }

            @Override
            public void onPermissionRequest(WebPermissionRequest request) {
                // The request is posted so that the host handles it on the view's UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        host.onPermissionRequest(request);
                    }
                });
            }

            @Override
            public void onReceivedTitle(String title) {
                host.onTitleChanged(title);
                injectScripts();
            }

            @Override
            public boolean onJsAlert(String url, String message, AlertResult result) {
                // Alerts are cancelled while dialogs are blocked; confirm and prompt dialogs below
                // are always cancelled.
                if (jsDialogsBlocked) {
                    result.cancel();
                    return true;
                }
                host.onJsAlert(url, message, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(String url, String message, AlertResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(String url, String message, String defaultValue, AlertResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onCreateWindow(boolean withAction, boolean withGesture, Message message) {
                // Returning false refuses the window. The target URL comes from the last hit test,
                // and any exception while reading it leaves the URL null, which also refuses.
                if (popupsBlocked || temporaryPopupBlock)
                    return false;
                String url = null;
                try {
                    url = Uri.parse(getLastHitTestResult().getExtra()).toString();
                } catch (Exception ignored) {

                }

                if (url == null) {
                    return false;
                }
                if (host.shouldIntercept(url)) {
                    host.showToast("Pop-up ad blocked", 1000);
                    return false;
                }
                if (host.isPorn(url)) {
                    host.showToast("Porn site blocked", 1000);
                    return false;
                }

                // The new tab's web view takes over the transport message. The method returns true
                // even when the host returns no view.
                BrowserView view = host.createWindow();
                if (view != null)
                    view.attachToTransport(message);
                return true;
            }

        });
    }


    /**
     * Its methods are called from page JavaScript on a background binder thread, not on the UI
     * thread.
     */
    public class BrowserInterface {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void enterFullScreen() {
            fullscreen = true;
            host.onEnterFullscreen(true);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void exitFullScreen() {
            host.onExitFullscreen();
            fullscreen = false;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void hideSoftKeyboard(String url) {
            host.hideKeyboard(url);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void reloadOnFinished() {
            reloadPending = true;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showSoftKeyboard(String token) {
            host.showKeyboard(token, false);
        }
    }

    /**
     * The fullscreen script variant follows legacyFullscreen. Context.js is added only while
     * fixViewport is set, and the host's theater script runs last.
     */
    private void injectScripts() {
        loadAsset(legacyFullscreen ? "FullscreenLegacy.js" : "FullscreenNew.js");
        loadAsset("keyboard.js");
        loadAsset("Theater/Theater.js");
        if (fixViewport) {
            loadAsset("Context.js");
        }
        if (theaterScript != null) {
            evaluateScript(theaterScript);
        }
    }

    private void exitWebFullscreen() {
        evaluateScript("javascript: document.webkitExitFullscreen();");
    }

    /**
     * The buffer is sized from available(), the bytes are decoded with the platform default
     * charset, and the result is evaluated as script. On an IOException the trace is printed and
     * nothing is evaluated.
     */
    public void loadAsset(String path) {
        try {
            InputStream input = getContext().getAssets().open(path);

            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            String str = new String(buffer);
            evaluateScript(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void evaluateScript(String data) {
        evaluateJavascript(data, null);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * True exactly when the WebView major version is below 53, or before setListener has computed
     * it.
     */
    public boolean shouldAdjustZoom() {
        return legacyFullscreen;
    }

    public void updateSoftKeyboard() {
        // After 100 ms, the script is told to show the keyboard if the last hit was an editable
        // field and to hide it otherwise.
        postDelayed(getLastHitTestResult().getType() == WebView.HitTestResult.EDIT_TEXT_TYPE ? showKeyboardScript : hideKeyboardScript, 100);
    }

    private Runnable hideKeyboardScript = new Runnable() {
        public void run() {
            evaluateScript("javascript: (function() { if (document.handleSoftKeyboard) document.handleSoftKeyboard(false); })();");
        }
    };

    private Runnable showKeyboardScript = new Runnable() {
        public void run() {
            evaluateScript("javascript: (function() { if (document.handleSoftKeyboard) document.handleSoftKeyboard(true); })();");
        }
    };

    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!synthesizing) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                syntheticEvent.setLocation(downX, downY);
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float x = ev.getX();
                float y = ev.getY();
                float deltaX = x - lastX;
                float deltaY = y - lastY;
                // Deltas are kept only when both axes changed, so a purely horizontal or purely
                // vertical move reuses the previous direction.
                if (deltaX != 0 && deltaY != 0) {
                    this.deltaX = deltaX;
                    this.deltaY = deltaY;
                }
                lastX = x;
                lastY = y;
                // Dragging with the secondary button scrolls by replaying a shifted synthetic move event
                if (ev.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                    float distanceX = Math.abs(this.deltaX);
                    float distanceY = Math.abs(this.deltaY);

                    float velocityX = 0;
                    float velocityY = 0;
                    float velocity = 20;

                    // The dominant axis is scrolled against the finger. For example, deltaX -8 and
                    // deltaY 3 give velocityX +20, so the synthetic event moves 20 px to the
                    // right.
                    if (distanceX > distanceY) {
                        velocityX = (this.deltaX > 0) ? -velocity : velocity;
                    } else {
                        velocityY = (this.deltaY > 0) ? -velocity : velocity;
                    }
                    syntheticEvent.offsetLocation(velocityX, velocityY);
                    synthesizing = true;
                    // The real event is consumed and never reaches the web view; only the shifted
                    // synthetic move does.
                    dispatchTouchEvent(syntheticEvent);
                    synthesizing = false;
                    return true;
                }
            }
        }
        boolean result = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            gestureX = ev.getX();
            gestureY = ev.getY();
            gestureDistance = 0;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float x = ev.getX();
            float y = ev.getY();
            float dx = x - gestureX;
            float dy = y - gestureY;
            // Adds the straight-line length of each move. Moves of (3,4) and then (3,4) again
            // total 10 px.
            gestureDistance += (float) Math.sqrt(dx * dx + dy * dy);
            gestureX = x;
            gestureY = y;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A gesture path under 15 px counts as a tap, which triggers a keyboard sync.
            if (gestureDistance < 15) {
                updateSoftKeyboard();
            }
        }
        return result;
    }

    public void exitFullscreen() {
        if (!fullscreen)
            return;
        // In legacy mode the page script is asked to toggle, and the flags are not changed here.
        // Otherwise the document leaves fullscreen and the host is told at once.
        if (legacyFullscreen) {
            evaluateScript("javascript: (function() { document.toggleFullScreen({}); })();");
        } else {
            post(() -> exitWebFullscreen());
            host.onExitFullscreen();
            fullscreen = false;
        }
    }

    public int getContentHeight() {
        // Content size is taken from the scroll range, which is the full scrollable extent in
        // pixels.
        return super.computeVerticalScrollRange();
    }

    public int getContentWidth() {
        return super.computeHorizontalScrollRange();
    }

    public int getWebViewMajorVersion() {
        return webViewMajorVersion;
    }

    public void setFixViewport(boolean fixViewport) {
        this.fixViewport = fixViewport;
    }

    public void setTheaterScript(String theaterScript) {
        this.theaterScript = theaterScript;
    }

    public void setUserAgentStringMode(boolean forceDesktop) {
        // Unlike setListener, this does not consult the host's desktop mode. Before setListener,
        // userAgent is null, so both branches give the default agent.
        getSettings().setUserAgentString(forceDesktop ? userAgent : null);
    }
}

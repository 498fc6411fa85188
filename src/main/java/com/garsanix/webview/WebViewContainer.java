/*
 * Wraps a single WebView that fills this FrameLayout and exposes it through pass-through methods
 * for loading, navigation, zoom, saved state, JavaScript and lifecycle. Callers register a
 * WebViewListener and a WebChromeListener. setWebViewClient and setWebChromeClient build anonymous
 * WebView clients that drop the WebView argument and wrap JsResult and PermissionRequest in the
 * callbacks package's types, so listeners handle those through the wrappers. New windows go
 * through onCreateWindow and then attachToTransport.
 */
package com.garsanix.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garsanix.webkit.callbacks.AlertResult;
import com.garsanix.webkit.callbacks.WebPermissionRequest;

/**
 * A FrameLayout that holds one WebView and forwards to it.
 */
public class WebViewContainer extends FrameLayout {
    private final WebView webView;

    public WebViewContainer(Context context, boolean cronetAvailable, WebViewConfig config) {
        super(context);
        webView = new WebView(context);
        // MATCH_PARENT in both directions keeps the WebView the size of the container.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The WebView inside takes the focus: its changes reach the listener with this container as the view. */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        super.setOnFocusChangeListener(listener);
        // The wrapper reports this container, not the inner WebView, so a listener comparing views
        // sees one view for both.
        webView.setOnFocusChangeListener((view, hasFocus) -> listener.onFocusChange(this, hasFocus));
    }

    public View getWebView() {
        return webView;
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        // CookieManager keeps this setting per WebView, so each container must set it for its own.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, enabled);
    }

    public void addJavascriptInterface(Object object, String name) {
        // The object appears to page scripts from the next page load on, not in the page already
        // shown.
        webView.addJavascriptInterface(object, name);
    }

    public void removeJavascriptInterface(String name) {
        webView.removeJavascriptInterface(name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The result reaches the callback asynchronously, not as a return value.
        webView.evaluateJavascript(script, callback);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getTitle() {
        return webView.getTitle();
    }

    public void reload() {
        webView.reload();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    public boolean zoomIn() {
        return webView.zoomIn();
    }

    public boolean zoomOut() {
        return webView.zoomOut();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void saveState(Bundle state) {
        webView.saveState(state);
    }

    public void restoreState(Bundle state) {
        webView.restoreState(state);
    }

    public void destroy() {
        webView.destroy();
    }

    public WebView.HitTestResult getLastHitTestResult() {
        // Describes what was last touched or focused in the page, not a new hit test at a chosen
        // point.
        return webView.getHitTestResult();
    }

    public InputConnection createInputConnection() {
        // Values the WebView writes into this fresh EditorInfo are discarded; the connection may
        // be null when no editable field has focus.
        return webView.onCreateInputConnection(new EditorInfo());
    }

    /** Hands this container's WebView to the new-window transport of a page's window.open(). */
    public void attachToTransport(Message message) {
        ((WebView.WebViewTransport) message.obj).setWebView(webView);
        // Sent only after setWebView, so the new window is filled with this WebView when its
        // message is handled.
        message.sendToTarget();
    }

    public void setWebViewClient(WebViewListener listener) {
        // Each call installs a new client and replaces the last, so only one WebViewListener is
        // active.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                listener.onScaleChanged(oldScale, newScale);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onReceivedError(errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True stops the WebView from loading the URL, which leaves the navigation to the
                // listener.
                return listener.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
            }
        });
    }

    public void setWebChromeClient(WebChromeListener listener) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                listener.onProgressChanged(progress);
            }

            @Override
            public void onHideCustomView() {
                listener.onHideCustomView();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The callback is passed on so the listener can end fullscreen later with
                // onCustomViewHidden.
                listener.onShowCustomView(view, callback);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // A new wrapper per request; granting or denying goes straight to the underlying
                // PermissionRequest.
                listener.onPermissionRequest(new WebPermissionRequest(request));
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return listener.onJsAlert(url, message, new AlertResult(result));
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return listener.onJsConfirm(url, message, new AlertResult(result));
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The JsPromptResult is wrapped as a plain JsResult, so the listener can confirm
                // or cancel it, but no method here passes text back.
                return listener.onJsPrompt(url, message, defaultValue, new AlertResult(result));
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMessage) {
                // Returning true means the listener takes resultMessage, which attachToTransport
                // on another container fills and sends.
                return listener.onCreateWindow(isDialog, isUserGesture, resultMessage);
            }
        });
    }
}

/*
 * Implements TabController with empty callbacks and with queries that return false or null, so a
 * page shown outside the tabs gets no toasts, keyboard, fullscreen, permission handling,
 * interception or new windows. onJsAlert is the only method that acts.
 */
package com.garsanix.browser_module;

import android.net.Uri;
import android.view.View;

import com.garsanix.webkit.callbacks.AlertResult;
import com.garsanix.webkit.callbacks.WebPermissionRequest;

/**
 * A host that does nothing, for pages shown outside the browser's tabs.
 */
public class NoOpTabController implements TabController {
    public void onFocusChange(View view, boolean hasFocus) {}
    public void onPageStarted() {}
    public void onPageFinished() {}
    public void onReceivedError(int errorCode, String description, String failingUrl) {}
    public void onUrlChanged(String url) {}
    public void onTitleChanged(String title) {}
    /**
     * The request is neither granted nor denied here.
     */
    public void onPermissionRequest(WebPermissionRequest request) {}

    public void onJsAlert(String url, String message, AlertResult result) {
        // Cancelling answers the alert's result rather than leaving it unanswered.
        result.cancel();
    }

    public void showToast(String message, int duration) {}
    public void showKeyboard(String owner, boolean show) {}
    public void hideKeyboard(String owner) {}
    public void onEnterFullscreen(boolean showButtons) {}
    public void onExitFullscreen() {}

    public boolean checkStoragePermission(Uri uri) {
        return false;
    }

    public boolean isExternalScheme(String url) {
        return false;
    }

    /**
     * No object is offered for JavaScript.
     */
    public Object getJavascriptInterface() {
        return null;
    }

    public boolean shouldIntercept(String url) {
        return false;
    }

    public boolean isPrivilegedPage(String url) {
        return false;
    }

    public boolean isDesktopMode() {
        return false;
    }

    /**
     * Returning false for every URL means no page is treated as blocked, and getBlockedPageUrl has
     * no page to give.
     */
    public boolean isPorn(String url) {
        return false;
    }

    public String getBlockedPageUrl() {
        return null;
    }

    /**
     * No view is supplied for a new window.
     */
    public BrowserView createWindow() {
        return null;
    }

    public void onCloseWindow() {}
}

/*
 * Declares the calls a page view makes on whatever shows it: page progress and errors, URL and
 * title changes, permission and JavaScript-dialog requests, keyboard, toast and fullscreen
 * requests, URL checks that decide how a link is handled, and opening or closing windows. Because
 * it extends View.OnFocusChangeListener, every host also receives focus changes through the same
 * object, so one implementation serves both roles.
 */
package com.garsanix.browser_module;

import android.net.Uri;
import android.view.View;

import com.garsanix.webkit.callbacks.AlertResult;
import com.garsanix.webkit.callbacks.WebPermissionRequest;

/**
 * The host of a BrowserView: what the page view asks of the tab or activity that shows it.
 */
public interface TabController extends View.OnFocusChangeListener {
    void onPageStarted();
    void onPageFinished();
    void onReceivedError(int errorCode, String description, String failingUrl);
    void onUrlChanged(String url);
    void onTitleChanged(String title);
    void onPermissionRequest(WebPermissionRequest request);
    void onJsAlert(String url, String message, AlertResult result);
    void showToast(String message, int duration);
    void showKeyboard(String owner, boolean show);
    void hideKeyboard(String owner);
    void onEnterFullscreen(boolean showButtons);
    void onExitFullscreen();
    boolean checkStoragePermission(Uri uri);
    boolean isExternalScheme(String url);
    Object getJavascriptInterface();
    boolean shouldIntercept(String url);
    boolean isPrivilegedPage(String url);
    boolean isDesktopMode();
    boolean isPorn(String url);
    String getBlockedPageUrl();
    BrowserView createWindow();
    void onCloseWindow();
}

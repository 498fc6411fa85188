/*
 * Callbacks a WebViewContainer forwards from its WebChromeClient, without the WebView argument;
 * every method has a default, so listeners override only what they need.
 */
package com.garsanix.webview;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;

import com.garsanix.webkit.callbacks.AlertResult;
import com.garsanix.webkit.callbacks.WebPermissionRequest;

/**
 * Chrome events of the WebView in a WebViewContainer.
 */
public interface WebChromeListener {
    default void onProgressChanged(int progress) {}

    default void onHideCustomView() {}

    default void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {}

    default void onPermissionRequest(WebPermissionRequest request) {}

    default void onReceivedTitle(String title) {}

    /**
     * Returning false leaves the dialog to the WebView's default handling; a listener that returns
     * true must later confirm or cancel the AlertResult.
     */
    default boolean onJsAlert(String url, String message, AlertResult result) {
        return false;
    }

    default boolean onJsConfirm(String url, String message, AlertResult result) {
        return false;
    }

    default boolean onJsPrompt(String url, String message, String defaultValue, AlertResult result) {
        return false;
    }

    /**
     * False declines the new window; a listener that returns true must hand a WebView to
     * resultMessage.
     */
    default boolean onCreateWindow(boolean isDialog, boolean isUserGesture, Message resultMessage) {
        return false;
    }
}

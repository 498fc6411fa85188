/*
 * Page-load callbacks a WebViewContainer forwards from its WebViewClient, without the WebView
 * argument; each has a default.
 */
package com.garsanix.webview;

import android.graphics.Bitmap;

/**
 * Page events of the WebView in a WebViewContainer.
 */
public interface WebViewListener {
    default void onScaleChanged(float oldScale, float newScale) {}

    default void onReceivedError(int errorCode, String description, String failingUrl) {}

    default void onPageStarted(String url, Bitmap favicon) {}

    /**
     * False lets the WebView load the URL itself.
     */
    default boolean shouldOverrideUrlLoading(String url) {
        return false;
    }

    default void onPageFinished(String url) {}
}

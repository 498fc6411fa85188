package com.garsanix.webview;

/**
 * Options for the WebView a WebViewContainer creates; none are set yet.
 */
public class WebViewConfig {
}

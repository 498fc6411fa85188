/*
 * Wraps a WebView JsResult so listeners answer a page dialog by calling confirm or cancel on it.
 */
package com.garsanix.webkit.callbacks;

import android.webkit.JsResult;

/**
 * The answer to a page's JavaScript dialog.
 */
public class AlertResult {
    private final JsResult result;

    public AlertResult(JsResult result) {
        this.result = result;
    }

    public void confirm() {
        result.confirm();
    }

    public void cancel() {
        result.cancel();
    }
}

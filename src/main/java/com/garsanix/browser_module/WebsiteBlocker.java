/*
 * Stores blocked hosts lowercased, one per line, in a single preference string, and matches a URL
 * by its exact host, so a subdomain is not covered by its parent.
 */
package com.garsanix.browser_module;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Sites the user chose to block, kept in the preferences.
 */
public class WebsiteBlocker {
    private static final String KEY = "Blocked websites";

    public static boolean add(String url) {
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        try {
            // A host already listed is not appended again, yet add still returns true.
            if (!isBlocked(url)) {
                Prefs.putString(KEY, Prefs.getString(KEY, "") + host.toLowerCase() + "\n");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean isBlocked(String url) {
        String host = Uri.parse(url).getHost();
        return !TextUtils.isEmpty(host) && Arrays.asList(Prefs.getString(KEY, "").split("\n")).contains(host.toLowerCase());
    }
}

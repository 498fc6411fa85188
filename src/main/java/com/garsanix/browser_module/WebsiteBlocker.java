package com.garsanix.browser_module;

import android.net.Uri;

import java.util.Arrays;

/**
 * Sites the user chose to block, kept in the preferences.
 */
public class WebsiteBlocker {
    private static final String KEY = "Blocked websites";

    public static boolean add(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        try {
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
        return host != null && Arrays.asList(Prefs.getString(KEY, "").split("\n")).contains(host.toLowerCase());
    }
}

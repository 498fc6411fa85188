package com.garsanix.browser_module;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the browser knows about URLs: internal pages, schemes handed to other apps, blocked sites.
 */
public class UrlHelper {
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    private static final Pattern CHROME_VERSION = Pattern.compile("Chrome/(\\d+)");
    private static UrlBlocklist blockedSites;
    private static UrlBlocklist popupAds;

    public static void init(Context context) {
        Prefs.initialize(context);
        if (blockedSites == null) {
            blockedSites = new UrlBlocklist(context, "Blocklist/BlockedSites.txt");
            popupAds = new UrlBlocklist(context, "Blocklist/PopupAds.txt");
        }
    }

    public static boolean hasScheme(String url) {
        return SCHEME.matcher(url).find();
    }

    public static boolean isInternalPage(String url) {
        return url != null && url.startsWith("file:///android_asset/");
    }

    /** Links that only another app can open, such as the store, mail or phone calls. */
    public static boolean isExternalScheme(String url) {
        String lower = url.toLowerCase();
        return hasScheme(lower) && !lower.startsWith("http:") && !lower.startsWith("https:") && !lower.startsWith("file:")
                && !lower.startsWith("about:") && !lower.startsWith("data:") && !lower.startsWith("javascript:")
                && !lower.startsWith("blob:") && !lower.startsWith("content:");
    }

    public static boolean isPorn(String url) {
        return blockedSites != null && blockedSites.isBlockedUrl(url) || WebsiteBlocker.isBlocked(url);
    }

    /** A pop-up that only shows an ad. */
    public static boolean shouldIntercept(String url) {
        return popupAds != null && popupAds.isBlockedUrl(url);
    }

    /** Internal pages get the privileged interface. */
    public static boolean isPrivilegedPage(String url) {
        return isInternalPage(url);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        Prefs.initialize(context);
        Prefs.putBoolean(key, value);
    }

    /** The major Chrome version in a WebView user agent, or 0 when it names none. */
    public static int getWebViewVersion(String userAgent) {
        Matcher matcher = CHROME_VERSION.matcher(userAgent == null ? "" : userAgent);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}

/*
 * Static helpers that build a search URL from typed text, step the media volume and format the
 * Wi-Fi address.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class BrowserUtils {
    public static String toSearchUrl(String text) {
        return "https://duckduckgo.com/?q=" + Uri.encode(text);
    }

    public static void adjustVolume(Context context, int direction, boolean showUi) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + direction;
        // Clamps to 0..max, so a step past either end stays at the limit; for example, max 15,
        // current 15 and direction +1 give 15.
        volume = Math.max(0, Math.min(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, showUi ? AudioManager.FLAG_SHOW_UI : 0);
    }

    /** The phone's Wi-Fi IPv4 address, for the remote-control page. */
    public static String getWifiIp(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        // The int holds the first octet in its low byte, so each shift takes the next octet, and
        // the mask drops the sign extension of the top byte.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }
}

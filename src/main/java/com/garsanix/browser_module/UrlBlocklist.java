/*
 * Decides whether a URL should be blocked, using a set of domain and domain-path entries read one
 * per line from an app asset plus a fixed list of top-level domains. isBlockedUrl tries, in order,
 * the top-level domain, the last two host labels, the host with one leading prefix removed, and
 * then that host joined with up to two path segments.
 */
package com.garsanix.browser_module;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashSet;

public class UrlBlocklist {

    private HashSet<String> blockedDomains;

    public UrlBlocklist(Context context, String fileName) {
        blockedDomains = new HashSet<>();
        loadBlocklist(context, fileName);
    }

    public void loadBlocklist(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while (null != (line = br.readLine())) {
                // Lines are stored as read, without trimming or lowercasing; since hosts are
                // lowercased before lookup, entries must be lowercase to match a host.
                blockedDomains.add(line);
            }
            br.close();
            is.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isBlockedUrl(String fullUrl) {
        try {
            URI uri = new URI(fullUrl);
            String mainDomain = uri.getHost();
            if(mainDomain == null) {
                return false;
            }
            mainDomain = mainDomain.toLowerCase();
            String parts[] = mainDomain.split("\\.");
            // Hosts of one label, such as localhost, are never blocked.
            if(parts.length < 2) {
                return false;
            }
            String topLevel = parts[parts.length-1];
            if(topLevel.equals("porn") || topLevel.equals("sex") || topLevel.equals("sexy") || 
                    topLevel.equals("adult") || topLevel.equals("dating") || 
                    topLevel.equals("xxx")) {
                return true;
            }
            String lastTwo = parts[parts.length-2] + "." + parts[parts.length-1];
            if(blockedDomains.contains(lastTwo)) {
                return true;
            }
            if(mainDomain.startsWith("www.")) {
                mainDomain = mainDomain.substring(4);
            } else if(mainDomain.startsWith("m.")) {
                mainDomain = mainDomain.substring(2);
            } else if(mainDomain.startsWith("members.")) {
                mainDomain = mainDomain.substring(8);
            }
            if(blockedDomains.contains(mainDomain)) {
                return true;
            }
            int startPart = fullUrl.toLowerCase().indexOf(mainDomain)+mainDomain.length();
            String remaining = fullUrl.substring(startPart);
            if(remaining.length() < 2) {
                return false;
            }
            remaining = remaining.substring(1);
            parts = remaining.split("/");
            for(int x=0; x < parts.length && x < 2; x++) {
                mainDomain = mainDomain + "/" + parts[x];
                if(blockedDomains.contains(mainDomain)) {
                    return true;
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

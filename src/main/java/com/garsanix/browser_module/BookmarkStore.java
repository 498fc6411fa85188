/*
 * Keeps the bookmark list as one JSON array held in memory and mirrored to the "Bookmarks"
 * preference. The constructor loads it once. Each change rewrites the whole array and then runs
 * the optional change listener, so the listener runs only after the new state is stored.
 */
package com.garsanix.browser_module;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved bookmarks, a title and a URL each, kept in the preferences as the JSON the bookmarks page reads.
 */
public class BookmarkStore {
    private final JSONArray bookmarks;
    private Runnable onChanged;

    public BookmarkStore(Context context) {
        Prefs.initialize(context);
        JSONArray stored;
        try {
            // A missing key yields an empty array, and stored text that does not parse is replaced
            // by an empty list instead of failing.
            stored = new JSONArray(Prefs.getString("Bookmarks", "[]"));
        } catch (JSONException e) {
            stored = new JSONArray();
        }
        bookmarks = stored;
    }

    public void setOnChangedListener(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /** Returns true when a bookmark with this URL existed and got the new title. */
    public boolean addOrUpdate(String title, String url) {
        try {
            for (int index = 0; index < bookmarks.length(); index++) {
                JSONObject bookmark = bookmarks.getJSONObject(index);
                // URLs are matched exactly, so a URL that differs only by a trailing slash becomes
                // a second entry.
                if (url.equals(bookmark.getString("url"))) {
                    bookmark.put("title", title);
                    save();
                    return true;
                }
            }
            bookmarks.put(new JSONObject().put("title", title).put("url", url));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        save();
        return false;
    }

    public void remove(int index) {
        // Out-of-range indexes are ignored without saving or notifying.
        if (index >= 0 && index < bookmarks.length()) {
            bookmarks.remove(index);
            save();
        }
    }

    private void save() {
        Prefs.putString("Bookmarks", bookmarks.toString());
        if (onChanged != null) {
            onChanged.run();
        }
    }

    @Override
    public String toString() {
        return bookmarks.toString();
    }
}

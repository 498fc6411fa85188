/*
 * Static typed getters and setters over one process-wide SharedPreferences instance. initialize
 * must run before any other call, since every accessor uses the stored instance directly.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs
{
	private static SharedPreferences preferences;

	static public void initialize(Context context)
	{
		// Only the first call stores an instance; contexts passed later are ignored.
		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static float getFloat(String key, float defValue)
	{
		return preferences.getFloat(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public static long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	/**
	 * Each put opens and commits its own editor; commit writes synchronously and its result is
	 * discarded.
	 */
	public static void putFloat(String key, float value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void putInt(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putLong(String key, long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void putString(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Prefixes the scope and an underscore, so scope "tab" and key "url" read the key "tab_url".
	 */
	static public String getScopedString(String scope, String key, String defValue) {
		return getString(scope + "_" + key, defValue);
	}

	public static void putScopedString(String scope, String key, String value) {
		putString(scope + "_" + key, value);
	}
}

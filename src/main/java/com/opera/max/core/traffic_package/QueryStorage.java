/*
 * Persists per-slot values as strings in the "_pkg_query_storage" PrefsStore. Every typed save or
 * load converts to or from text and goes through the private saveString/loadString pair. Localized
 * keys carry the slot's IMSI, and versioned keys also carry the app version code. When a slot
 * reports "NONE", both paths fall back to the last IMSI recorded for that slot, or else to a
 * slot-prefixed key. Each save under a real IMSI updates that record.
 */
package com.opera.max.core.traffic_package;

import android.text.TextUtils;

import com.opera.max.core.dualsim.SimManager;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class QueryStorage {
	/**
	 * For example, imsi "A", key "k", local and localVer both true gives "A|k|<versionCode>". With
	 * local false the IMSI is dropped and the result is "k|<versionCode>".
	 */
	private static String buildKey(String slotImsi, String key, boolean local, boolean localVer) {
		String k = local ? slotImsi + "|" + key : key;
		return localVer ?
			k + "|" + DeviceInfo.getVersionCode() : k;
	}

	/**
	 * The first slot keeps the bare key, while another slot, such as 1, gives "1|key".
	 */
	private static String prefixKey(int slot, String key) {
		return SimManager.isFirstSlot(slot) ?
			key : slot + "|" + key;
	}
	public static void saveQuery(int slot, String key, QueryResult query) {
		saveQuery(slot, key, query, true, false);
	}

	private static void saveQuery(int slot, String key, QueryResult query, boolean localized, boolean localVersioned) {
		saveString(slot, key, query.toJson().toString(), localized, localVersioned);
	}

	public static QueryResult loadQuery(int slot, String key) {
		return loadQuery(slot, key, true, false);
	}

	private static QueryResult loadQuery(int slot, String key, boolean localized, boolean localVersioned) {
		String s = loadString(slot, key, localized, localVersioned);
		// Unparseable JSON returns null, the same as a missing value.
		if (!TextUtils.isEmpty(s)) {
			try {
				QueryResult qr = new QueryResult();
				qr.fromJson(new JSONObject(s));
				return qr;
			} catch (JSONException e) {
			}
		}
		return null;
	}

	public static void saveInt(int slot, String key, int value) {
		saveInt2(slot, key, value, true, false);
	}

	private static void saveInt2(int slot, String key, int value, boolean localized, boolean localVersioned) {
		saveString(slot, key, String.valueOf(value), localized, localVersioned);
	}

	/**
	 * Does the same localized, unversioned write as saveInt(slot, key, value).
	 */
	public static void saveInt2(int slot, String key, int value) {
		saveInt(slot, key, value, true, false);
	}

	public static void saveInt(int slot, String key, int value, boolean localized, boolean localVersioned) {
		saveString(slot, key, String.valueOf(value), localized, localVersioned);
	}

	public static Integer loadInteger(int slot, String key) {
		return loadInteger(slot, key, true, false);
	}

	private static Integer loadInteger(int slot, String key, boolean localized, boolean localVersioned) {
		String value = loadString(slot, key, localized, localVersioned);
		// A missing value gives null, and stored text that is not an integer makes parseInt throw
		// NumberFormatException.
		return value == null ? null : Integer.parseInt(value);
	}

	public static void saveLong(int slot, String key, long value) {
		saveLong(slot, key, value, true, false);
	}

	private static void saveLong(int slot, String key, long value, boolean localized, boolean localVersioned) {
		saveString(slot, key, String.valueOf(value), localized, localVersioned);
	}

	public static long loadLong(int slot, String key, long defaultValue) {
		return loadLong(slot, key, defaultValue, true, false);
	}

	private static long loadLong(int slot, String key, long defaultValue, boolean localized, boolean localVersioned) {
		String value = loadString(slot, key, localized, false);
		// The default is used only when the key is absent. Stored text that is not a number throws
		// instead.
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public static void saveBoolean(int slot, String key, boolean value) {
		saveBoolean(slot, key, value, true, false);
	}

	public static void saveBoolean(int slot, String key, boolean value, boolean localized, boolean localVersioned) {
		saveString(slot, key, String.valueOf(value), localized, localVersioned);
	}

	public static boolean loadBoolean(int slot, String key, boolean defaultValue) {
		return loadBoolean(slot, key, defaultValue, true, false);
	}

	public static boolean loadBoolean(int slot, String key, boolean defaultValue, boolean localized, boolean localVersioned) {
		String value = loadString(slot, key, localized, false);
		// Any stored text other than "true" (any case) reads as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public static int loadInt(int slot, String key, int defaultValue) {
		return loadInt(slot, key, defaultValue, true, false);
	}

	public static int loadInt(int slot, String key, int defaultValue, boolean localized, boolean localVersioned) {
		String value = loadString(slot, key, localized, false);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public static void saveString(int slot, String key, String value) {
		saveString(slot, key, value, true, false);
	}

	public static String loadString(int slot, String key, String defaultValue) {
		String value = loadString(slot, key, true, false);
		return value == null ? defaultValue : value;
	}

	/**
	 * getSlotImsi must not return null, because equals is called on it.
	 */
	private static void saveString(int slot, String key, String value, boolean localized, boolean localVersioned) {
		String imsi = DeviceInfo.getSlotImsi(slot);
		PrefsStore prefs = new PrefsStore("_pkg_query_storage");
		if (imsi.equals("NONE")) {
			String cache = prefs.getString(prefixKey(slot, "_last_active_imsi"), "");
			if (!TextUtils.isEmpty(cache)) {
				prefs.setString(buildKey(cache, key, localized, localVersioned), value);
			} else {
				// With no recorded IMSI, the key is slot-scoped around the literal "NONE", for
				// example "1|NONE|k" for slot 1, so unidentified slots do not share values.
				prefs.setString(prefixKey(slot, buildKey(imsi, key, localized, localVersioned)), value);
			}
		} else {
			prefs.setString(buildKey(imsi, key, localized, localVersioned), value);
			// Recording the IMSI lets later saves and loads still reach this subscriber's keys
			// while the slot reports "NONE".
			prefs.setString(prefixKey(slot, "_last_active_imsi"), imsi);
		}
	}

	/**
	 * Chooses keys exactly as saveString does. Otherwise a value written under a cached IMSI could
	 * not be read back.
	 */
	private static String loadString(int slot, String key, boolean localized, boolean localVersioned) {
		String imsi = DeviceInfo.getSlotImsi(slot);
		PrefsStore prefs = new PrefsStore("_pkg_query_storage");
		if (imsi.equals("NONE")) {
			String cache = prefs.getString(prefixKey(slot, "_last_active_imsi"), null);
			return TextUtils.isEmpty(cache) ?
				prefs.getString(prefixKey(slot, buildKey(imsi, key, localized, localVersioned)), null) :
				prefs.getString(buildKey(cache, key, localized, localVersioned), null);
		} else {
			return prefs.getString(buildKey(imsi, key, localized, localVersioned), null);
		}
	}
}

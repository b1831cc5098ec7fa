/*
 * Observable key-value store over SharedPreferences, with fallback values from a Bundle the
 * subclass supplies. Booleans are kept as ints, 1 or 0. Each put writes with apply. It notifies
 * observers, passing the key, only when the new value differs from what the getter returned before
 * the write.
 */
package com.opera.max.core;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Observable;

/**
 * Base class for preferences.
 */
public abstract class PreferenceStore extends Observable {
	SharedPreferences prefs;
	Bundle defaults;

	protected PreferenceStore() {
		loadPrefs();
	}

	private void loadPrefs() {
		// prefs must be set before createDefaults runs, because a subclass may read prefs while it
		// builds its defaults. This runs inside the base constructor, before subclass instance
		// fields get their initial values.
		prefs = createPrefs();
		defaults = createDefaults();
	}

	abstract protected SharedPreferences createPrefs();

	abstract protected Bundle createDefaults();

	public boolean getBoolean(String key) {
		return getInt(key) != 0;
	}

	public void putBoolean(String key, boolean value) {
		putInt(key, value ? 1 : 0);
	}

	public int getInt(String key) {
		int defValue = defaults.getInt(key, 0);
		return prefs.getInt(key, defValue);
	}

	@SuppressLint("CommitPrefEdits")
	public void putInt(String key, int value) {
		int old = getInt(key);

		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(key, value);
		ed.apply();

		// The comparison uses the effective old value, defaults included: writing 80 to an unset
		// key whose default is 80 stores it without notifying.
		if (value != old) {
			notifyChanged(key);
		}
	}

	public long getLong(String key) {
		long defValue = defaults.getLong(key, 0L);
		return prefs.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		long old = getLong(key);

		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(key, value);
		ed.apply();

		if (value != old) {
			notifyChanged(key);
		}
	}

	public String getString(String key) {
		String defValue = defaults.getString(key);
		if (defValue == null) defValue = "";
		return prefs.getString(key, defValue);
	}

	@SuppressLint("CommitPrefEdits")
	public void putString(String key, String value) {
		String old = getString(key);

		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.apply();

		if ((value == null && value != old) || (value != null && !value.equals(old))) {
			notifyChanged(key);
		}
	}

	public void notifyChanged(String key) {
		setChanged();
		notifyObservers(key);
	}

}

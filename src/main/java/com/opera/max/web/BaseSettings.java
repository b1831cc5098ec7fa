/*
 * Keeps a subclass's saved settings, keyed by string and read as JSON from the subclass's
 * SharedPreferences, together with a set of selected items and one listener. Construction runs the
 * field initializers, which fetch the preferences, then calls loadSettings and then loadDefaults.
 * attach stores the listener and calls notifyListener at once. setItems replaces the selection
 * only when its contents change, then calls onEnabledChanged(false) followed by notifyListener.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.util.IterableUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must not rely on their own field initializers inside loadDefaults or getPreferences. Both
 * are called from the base constructor before subclass fields are set.
 */
public abstract class BaseSettings {

    /**
     * One saved setting. Only startTime is read, and a missing or non-numeric startTime throws
     * JSONException.
     */
    private class TimedEntry {
        final long startTime;

        TimedEntry(JSONObject obj) throws JSONException {
            startTime = obj.getLong("startTime");
        }
    }

    protected com.opera.max.counters.state.VpnController.Callback listener;
    protected final Context context = BoostApplication.getAppContext();
    /**
     * getPreferences() runs during field initialization, before the constructor body calls
     * loadSettings().
     */
    protected final SharedPreferences prefs = getPreferences();
    protected final Map settings = new HashMap();
    protected Set selectedItems;

    protected abstract void loadDefaults();

    protected abstract SharedPreferences getPreferences();

    protected abstract void onEnabledChanged(boolean enabled);

    protected abstract void notifyListener();

    protected BaseSettings() {
        loadSettings();
        loadDefaults();
    }

    protected void loadSettings() {
        // Expects a JSON object that maps each key to an object with a startTime field. If no
        // string is stored, the map keeps whatever it already holds.
        String s = this.prefs.getString("userSettings", null);
        if (s != null) {
            try {
                JSONObject obj = new JSONObject(s);

                // The map is cleared only after the whole string has parsed as JSON, so invalid
                // JSON leaves it untouched. A bad entry later still stops the loop, and the
                // entries read before it are kept.
                this.settings.clear();

                for (String key : IterableUtils.toIterable(obj.keys())) {
                    TimedEntry entry = new TimedEntry(obj.getJSONObject(key));
                    this.settings.put(key, entry);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void attach(Context context, com.opera.max.counters.state.VpnController.Callback listener) {
        this.listener = listener;
        notifyListener();
    }

    public void detach() {
        this.listener = null;
    }

    /**
     * This is valid before setItems has been called, while selectedItems is still null.
     */
    public boolean isEmpty() {
        return (selectedItems == null || selectedItems.isEmpty()) && settings.isEmpty();
    }

    public void setItems(Collection items) {
        // Copying into a HashSet drops duplicates and lets equals compare by content. A null
        // collection throws NullPointerException here.
        Set set = new HashSet(items);
        if (!set.equals(this.selectedItems)) {
            this.selectedItems = set;
            applyChanges(false);
        }
    }

    public Set getAllKeys(){
        // Returns a new set holding the union of saved-setting keys and selected items, so
        // changing it does not affect this object.
        Set set = new HashSet();
        if(settings!=null)
            set.addAll( settings.keySet());
        if(this.selectedItems!=null)
            set.addAll( selectedItems);
        return set;
    }

    private void applyChanges(boolean isSelected) {
        onEnabledChanged(isSelected);
        notifyListener();
    }

}

/*
 * Keeps the recharge history records (name, phone and timestamp) in a static list loaded lazily
 * from the PREF_SELL_HISTORY preferences, where the list is stored as a JSON array string under
 * the key RECORES. getTopRecords and saveRecord load the cache on first use. saveRecord updates or
 * appends one record and writes the whole list back, and clearRecords empties both the cache and
 * the preferences.
 */
package com.opera.max.ui.v6.trafficsell;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SellHistory {
    /**
     * Shared cache, null until first loaded; getTopRecords sorts it in place.
     */
    private static List records;

    public static List getTopRecords(Context context) {
        if (records == null) {
            records = loadRecords(context);
        }
        Collections.sort(records, new HistoryItem.HistoryComparator());
        // With fewer than three records the cache itself is returned; otherwise a subList view of
        // its first three, which changes with the cache.
        return records.size() < 3 ? records : records.subList(0, 3);
    }

    public static List loadRecords(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PREF_SELL_HISTORY", Context.MODE_PRIVATE);
        String json = preferences.getString("RECORES", "");
        List result = new ArrayList();
        if (!TextUtils.isEmpty(json)) {
            JSONArray array;
            try {
                array = new JSONArray(json);
            } catch (Exception e) {
                // An unparseable array string yields an empty list; a single bad entry below is
                // skipped instead.
                return result;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(array.getString(i));
                } catch (JSONException e) {
                    continue;
                }
                // A missing update_time reads as 0, and every phone goes through formatPhone on
                // each load.
                result.add(new HistoryItem(jsonObject.optString("name"), TrafficSellUtils.formatPhone(jsonObject.optString("phone")), jsonObject.optLong("update_time")));
            }
        }
        return result;
    }

    public synchronized static void saveRecord(Context context, HistoryItem historyItem) {
        if (records == null) {
            records = loadRecords(context);
        }

        boolean contains = false;
        for (Object record1 : records) {
            HistoryItem record = (HistoryItem) record1;
            // Phones match while ignoring spaces, so "123 456" and "123456" are the same record;
            // the match takes the new timestamp and name and keeps its stored phone.
            if (record.getPhone().replace(" ", "").equals(historyItem.getPhone().replace(" ", ""))) {
                contains = true;
                record.setTimestamp(historyItem.getTimestamp());
                record.setName(historyItem.getName());
                break;
            }
        }

        if (!contains) {
            // Only a new record's phone is reformatted before it is appended.
            historyItem.setPhone(TrafficSellUtils.formatPhone(historyItem.getPhone()));
            records.add(historyItem);
        }
        persistRecords(records);
    }

    public static void persistRecords(List records2) {
        JSONArray records = new JSONArray();

        for (Object record1 : records2) {
            HistoryItem record = (HistoryItem) record1;
            JSONObject object = new JSONObject();
            try {
                object.put("name", record.getName());
                object.put("phone", record.getPhone());
                object.put("update_time", record.getTimestamp());
            } catch (JSONException ignored) {
                continue;
            }
            records.put(object);
        }

        // An empty list writes nothing, so the stored value stays as it was; clearRecords removes
        // it instead.
        if (records.length() > 0) {
            SharedPreferences.Editor preferences = BoostApplication.getAppContext().getSharedPreferences("PREF_SELL_HISTORY", Context.MODE_PRIVATE).edit();
            preferences.putString("RECORES", records.toString());
            preferences.apply();
        }
    }

    public static void clearRecords() {
        // The cache must already be loaded by getTopRecords or saveRecord before this call.
        records.clear();
        SharedPreferences.Editor preferences = BoostApplication.getAppContext().getSharedPreferences("PREF_SELL_HISTORY", Context.MODE_PRIVATE).edit();
        preferences.clear();
        preferences.apply();
    }
}

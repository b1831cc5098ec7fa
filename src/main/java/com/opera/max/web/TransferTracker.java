/*
 * Remembers which app ids have had traffic recorded and the earliest record start seen, in one
 * SharedPreferences file. Each app id is stored as a key with value true, and first_transfer holds
 * the earliest time, where -1 means none yet. The constructor restores both. recordTransfers adds
 * new ids and moves the time earlier, writing only what changed in a single apply.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.util.TimeRange;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransferTracker {

    private final SharedPreferences prefs;
    private final Set transferredIds = new HashSet();
    private long firstTransferTime;

    public TransferTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(
                "com.opera.boost.data_manager_apps_transfer",
                Context.MODE_PRIVATE
                );

        Map map = prefs.getAll();
        if (map != null && !map.isEmpty()) {
            Set keySet = map.keySet();
            // Keys other than first_transfer that are not integers are skipped.
            for (Object key : keySet) {
                if (key.equals("first_transfer"))
                    continue;

                try {
                    transferredIds.add(Integer.valueOf((String) key));
                } catch (NumberFormatException ex) {
                }
            }
        }

        try {
            // A first_transfer stored with a non-long type is treated as unset.
            firstTransferTime = prefs.getLong("first_transfer", -1);
        } catch (ClassCastException ex) {
            firstTransferTime = -1;
        }
    }

    public synchronized void recordTransfers(Map stats) {
        // Starts at now and falls to the earliest record start, so with no records the current
        // time is used. On an unset tracker, that time is then stored.
        long newTransferTime = TimeRange.now();

        SharedPreferences.Editor editor = null;
        Iterator iterator = stats.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            // Each map value must be a list of TrafficRecord; other values throw
            // ClassCastException.
            for (WebMonitors.TrafficRecord record : (List<WebMonitors.TrafficRecord>) entry.getValue()) {
                if (newTransferTime > record.getStart())
                    newTransferTime = record.getStart();

                int id = record.key.getAppId();
                // add returns false for ids already known, so only new ids are written. The editor
                // is created only on the first write.
                if (transferredIds.add(id)) {
                    if (editor == null)
                        editor = prefs.edit();
                    editor.putBoolean(String.valueOf(id), true);
                }
            }
        }

        // For example, an unset time with records starting at 1000 and 500 stores 500. A later
        // call whose earliest start is 800 leaves it at 500.
        if (firstTransferTime == -1 || newTransferTime < firstTransferTime) {
            firstTransferTime = newTransferTime;
            if (editor == null)
                editor = prefs.edit();
            editor.putLong("first_transfer", firstTransferTime);
        }

        if (editor != null)
            editor.apply();
    }

    public synchronized long getFirstTransferTime() {
        return this.firstTransferTime;
    }
}

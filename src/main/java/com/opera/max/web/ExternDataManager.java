/*
 * At construction, reads every key in a private preferences file and keeps those that parse as
 * integers as a uid set. The stored values are ignored, and non-numeric keys are dropped. The
 * application manager is only stored.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExternDataManager {

    private final Set<Integer> uids;
    private final ApplicationManager appManager;
    private final SharedPreferences prefs;

    public ExternDataManager(Context context, ApplicationManager appManager) {
        this.uids = new HashSet<Integer>();
        this.appManager = appManager;
        this.prefs = context.getApplicationContext()
                .getSharedPreferences("com.opera.boost.extern_data_manager2", Context.MODE_PRIVATE);
        // Only the keys are used; the values never matter.
        Map<String,?> allEntries = prefs.getAll();
        if (allEntries != null && !allEntries.isEmpty()) {
            Set<String> keys = allEntries.keySet();
            for (String key : keys) {
                try {
                    this.uids.add(Integer.valueOf(key));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

}

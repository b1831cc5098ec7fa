package com.opera.max.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.statistics.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the broadcasts that StatisticReceiver is sent into analytics events: the intent's action
 * names the event and its extras, as strings, are the event's parameters.
 */
public class StatisticsManager {
    private static StatisticsManager instance;

    /**
     * Created on first use; synchronized so two threads cannot each make one.
     */
    public static synchronized StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    /** A broadcast without an action is not an event and is dropped. */
    public void handle(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        // No extras, or an empty bundle, logs the event without parameters.
        if (extras == null || extras.isEmpty()) {
            EventTracker.logSimpleEvent(action);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            // String.valueOf gives "null" for a null extra rather than failing; other values use
            // their toString.
            params.put(key, String.valueOf(extras.get(key)));
        }
        EventTracker.logEvent(action, params);
    }
}

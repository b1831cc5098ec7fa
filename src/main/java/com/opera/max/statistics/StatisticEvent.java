package com.opera.max.statistics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every statistics event: a name and the time it happened. Subclasses add their own
 * fields in toJson on top of what this puts.
 */
public class StatisticEvent {

    public enum StatisticEventName {
        PREDICT_SAVING_APPS
    }

    public enum StatisticEventAction {
        DISPLAY(1);

        int code;

        StatisticEventAction(int code) {
            this.code = code;
        }
    }

    private final String eventName;
    private final long timestamp;
    private StatisticEventAction action;

    public StatisticEvent(String eventName) {
        this.eventName = eventName;
        // The time is taken at construction, so it marks when the event was created, not when it
        // was queued or sent.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * A plain named event with an action; the name goes out in lower case, like the named
     * subclasses, for example "predict_saving_apps".
     */
    public StatisticEvent(StatisticEventName name, StatisticEventAction action) {
        // Locale.US keeps the lower-casing independent of the device language; under a Turkish
        // locale "I" would become a dotless i.
        this(name.name().toLowerCase(Locale.US));
        this.action = action;
    }

    public String getEventName() {
        return eventName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * An aggregate event carries a running total, so the reporter keeps only the newest one of
     * its name in the queue.
     */
    public boolean isAggregate() {
        return false;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", eventName);
        json.put("timestamp", timestamp);
        // Subclasses built from a name alone leave action null, so this key never collides with
        // NotifReminderEvent's own "action".
        if (action != null) {
            json.put("action", action.code);
        }
        return json;
    }
}

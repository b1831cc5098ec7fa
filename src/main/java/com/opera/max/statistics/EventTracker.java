package com.opera.max.statistics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named events of util.Statistics and StatisticsTracker: each call becomes one event, with its
 * parameters (nested maps included) under "params", queued on DrarinoStatsReporter.
 */
public class EventTracker {

    /**
     * Each call becomes one event whose parameters, when given, go out under "params".
     */
    private static class TrackedEvent extends StatisticEvent {
        private final Map<String, ?> params;

        TrackedEvent(String eventName, Map<String, ?> params) {
            super(eventName);
            this.params = params;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = null;
            try {
                json = super.toJson();
                // Without parameters the event has no "params" key at all, not an empty object;
                // logSimpleEvent relies on this.
                if (params != null) {
                    json.put("params", new JSONObject(params));
                }
            } catch (JSONException e) {
                // Any failure drops the whole event: null is returned rather than an event missing
                // its parameters.
                json = null;
            }
            return json;
        }
    }

    public static void logSimpleEvent(String eventName) {
        DrarinoStatsReporter.getInstance().recordEvent(new TrackedEvent(eventName, null));
    }

    public static void logEvent(String eventName, Map<String, ?> params) {
        DrarinoStatsReporter.getInstance().recordEvent(new TrackedEvent(eventName, params));
    }

    /**
     * Nothing starts a timed event beforehand, so this records the event with its parameters as
     * of now.
     */
    public static void endTimedEvent(String eventName, Map<String, ?> params) {
        DrarinoStatsReporter.getInstance().recordEvent(new TrackedEvent(eventName, params));
    }
}

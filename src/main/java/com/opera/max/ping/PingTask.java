/*
 * Contract that PingScheduler drives: it checks isDue and getNextTime, posts buildPayload to
 * getUrl, and reports the result through onSuccess or onFailure.
 */
package com.opera.max.ping;

import org.json.JSONException;

public abstract class PingTask {

    protected String payload;

    public abstract void onSuccess();

    public abstract void onFailure();

    public abstract boolean isDue();

    public abstract boolean isRecurring();

    public abstract long getNextTime();

    public abstract String getUrl();

    public abstract String buildPayload() throws JSONException;
}

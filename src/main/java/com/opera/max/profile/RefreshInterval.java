package com.opera.max.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A profile that the app fetches from its server as JSON and refreshes every so often; the
 * server names the refresh interval inside the profile. Subclasses read their own fields in
 * parse.
 */
public abstract class RefreshInterval implements Parcelable {
    /** Until a profile says otherwise, it is refreshed once a day. */
    private static final long DEFAULT_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * A profile that never sets an interval is refreshed daily.
     */
    private long intervalMillis = DEFAULT_INTERVAL_MILLIS;

    protected RefreshInterval() {
    }

    /**
     * This reads the long that writeToParcel writes first. Subclasses must write their own fields
     * after super and read them back in the same order.
     */
    protected RefreshInterval(Parcel source) {
        intervalMillis = source.readLong();
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    protected void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /** Reads the profile from the server's JSON; false if it cannot be read. */
    protected abstract boolean parse(String json);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(intervalMillis);
    }
}

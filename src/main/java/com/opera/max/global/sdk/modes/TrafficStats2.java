/*
 * Holds three immutable traffic counters (received, sent and saved) and writes them into a Parcel
 * as three longs in that order so they can cross a Binder call. readFromParcel reads them back in
 * the same order.
 */
package com.opera.max.global.sdk.modes;

import android.os.Parcel;
import android.os.Parcelable;

public class TrafficStats2 implements Parcelable {
    public static final Creator<TrafficStats2> CREATOR = new Creator<TrafficStats2>() {
        @Override
        public TrafficStats2 createFromParcel(Parcel parcel) {
            return TrafficStats2.readFromParcel(parcel);
        }

        @Override
        public TrafficStats2[] newArray(int count) {
            return new TrafficStats2[count];
        }
    };

    private final long received;
    private final long sent;
    private final long saved;

    public TrafficStats2(long received, long sent, long saved) {
        this.received = received;
        this.sent = sent;
        this.saved = saved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.received);
        dest.writeLong(this.sent);
        dest.writeLong(this.saved);
    }

    /**
     * If any read throws, the exception is dropped and null is returned, so createFromParcel can
     * yield null.
     */
    public static TrafficStats2 readFromParcel(Parcel parcel) {
        TrafficStats2 stats = null;
        try {
            long received = parcel.readLong();
            long sent = parcel.readLong();
            long saved = parcel.readLong();
            stats = new TrafficStats2(received, sent, saved);
        } catch (Exception e) {}

        return stats;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [received=" + received +
                ", sent=" + sent +
                ", saved=" + saved + "]";
    }
}

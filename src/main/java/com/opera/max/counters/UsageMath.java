/*
 * Adds up byte traffic in counters that only grow, groups them by uid in a SparseArray or by
 * string key in hash maps, and can send the keyed counters through a Parcel. ByteCounter keeps
 * primary and secondary totals, and LimitedCounter adds a third, limited total. Every add method
 * returns whether anything changed, and the containers use that result to avoid storing entries
 * that received no bytes.
 */
package com.opera.max.counters;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class UsageMath {

	/**
	 * Negative input yields 0, and with assertions enabled it also fails the assert.
	 */
	private static int clampToZero(int i) {
		assert(i >= 0);
		return (i < 0)? 0 : i;
	}

	private static String nullToEmpty(String s) {
		assert(s != null);
		return (s == null)? "" : s;
	}

	public static class ByteCounter {
		private long primaryBytes;
		private long secondaryBytes;

		public long getPrimaryBytes() {
			return primaryBytes;
		}

		public long getSecondaryBytes() {
			return secondaryBytes;
		}

		/**
		 * Only positive amounts are added; zero or negative values leave the totals unchanged, and
		 * if both are non-positive the result is false.
		 */
		public boolean addBytes(long txPrimaryBytes, long rxSecondaryBytes) {
			boolean changed = false;
			assert(txPrimaryBytes >= 0);
			assert(rxSecondaryBytes >= 0);

			if (txPrimaryBytes > 0) {
				primaryBytes += txPrimaryBytes;
				changed = true;
			}

			if (rxSecondaryBytes > 0) {
				secondaryBytes += rxSecondaryBytes;
				changed = true;
			}
			return changed;
		}
	}

	public static class LimitedCounter extends ByteCounter {
		private long limitedBytes;

		public long getLimitedBytes() {
			return limitedBytes;
		}

		public boolean addWithLimit(long txPrimaryBytes, long txLimitedBytes, long rxSecondaryBytes) {
			boolean changed = false;

			// super.addBytes reaches ByteCounter's version, not the override below, so
			// limitedBytes is not also raised by txPrimaryBytes here.
			changed |= super.addBytes(txPrimaryBytes, rxSecondaryBytes);
			assert(txLimitedBytes >= 0 && txLimitedBytes >= txPrimaryBytes);

			// Example: addWithLimit(40, 100, 10) leaves primary 40, secondary 10 and limited 100.
			if (txLimitedBytes > 0) {
				limitedBytes += txLimitedBytes;
				changed = true;
			}
			return changed;
		}

		// Without an explicit limited amount, all primary bytes count as limited
		@Override
		public boolean addBytes(long txPrimaryBytes, long rxSecondaryBytes) {
			// Example: addBytes(50, 5) gives primary 50, secondary 5 and limited 50.
			boolean changed = super.addBytes(txPrimaryBytes, rxSecondaryBytes);

			if (txPrimaryBytes > 0) {
				limitedBytes += txPrimaryBytes;
				changed = true;
			}

			return changed;
		}
	}

	public static class KeyedCounter extends ByteCounter {
		private final String key;

		public KeyedCounter(String key) {
			this.key = nullToEmpty(key);
		}

		public String getKey() {
			return key;
		}
	}

	public static class NamedLimitedCounter extends LimitedCounter {
		private final String name;

		public NamedLimitedCounter(String name) {
			this.name = nullToEmpty(name);
		}

		public String getName() {
			return name;
		}
	}

	public static class UidEntry {
		private final int uid;
		public final ByteCounter totals;
		public final LimitedCounter limited;

		/**
		 * A negative uid is stored as 0; totals and limited are separate counters, filled by
		 * addTraffic and addTrafficLimited respectively.
		 */
		public UidEntry(int uid) {
			this.totals = new ByteCounter();
			this.limited = new LimitedCounter();
			this.uid = clampToZero(uid);
		}
	}

	public static class UidStats {
		public final SparseArray<UidEntry> byUid;

		public UidStats() {
			this.byUid = new SparseArray<UidEntry>();
		}

		public boolean isEmpty() {
			return byUid.size() == 0;
		}

		public boolean addTraffic(int uid, long txBytes, long rxBytes) {
			boolean changed = false;
			// Negative uids are folded into uid 0 and share its entry.
			uid = clampToZero(uid);
			UidEntry uidEntry = byUid.get(uid);
			if (uidEntry == null) {
				uidEntry = new UidEntry(uid);
				changed |= uidEntry.totals.addBytes(txBytes, rxBytes);
				// A new entry is kept only if the add changed it, so calls with no positive bytes
				// never create empty entries and isEmpty stays meaningful.
				if (changed) byUid.put(uid, uidEntry);
			} else {
				changed |= uidEntry.totals.addBytes(txBytes, rxBytes);
			}
			return changed;
		}

		/**
		 * Same flow as addTraffic, but the bytes go to the entry's limited counter and totals is
		 * left untouched.
		 */
		public boolean addTrafficLimited(int uid, long txBytes, long txLimitedBytes, long rxBytes) {
			boolean changed = false;
			uid = clampToZero(uid);
			UidEntry uidEntry = byUid.get(uid);
			if (uidEntry == null) {
				uidEntry = new UidEntry(uid);
				changed |= uidEntry.limited.addWithLimit(txBytes, txLimitedBytes, rxBytes);
				if (changed) byUid.put(uid, uidEntry);
			} else {
				changed |= uidEntry.limited.addWithLimit(txBytes, txLimitedBytes, rxBytes);
			}
			return changed;
		}

		/**
		 * Returns the uids in ascending order, since SparseArray keeps its keys sorted.
		 */
		public int[] keys() {
			int[] keys = new int[byUid.size()];
			for (int i = 0; i < byUid.size(); ++i) {
				keys[i] = byUid.keyAt(i);
			}
			return keys;
		}
	}

	public static class UsageSnapshot implements Parcelable {
		/**
		 * Each map key equals its counter's own key or name, so parceling writes only the counter
		 * and reading rebuilds the map key from it.
		 */
		public final Map<String, KeyedCounter> plainCounters;
		public final Map<String, NamedLimitedCounter> limitedCounters;

		public UsageSnapshot() {
			this.plainCounters = new HashMap<String, KeyedCounter>();
			this.limitedCounters = new HashMap<String, NamedLimitedCounter>();
		}

		public boolean isEmpty() {
			return plainCounters.size() == 0 && limitedCounters.size() == 0;
		}

		/**
		 * A null key is stored under the empty string, and a new counter enters the map only once
		 * it has received bytes.
		 */
		public boolean addUsage(String key, long txBytes, long rxBytes) {
			boolean changed = false;

			key = nullToEmpty(key);
			KeyedCounter counter = plainCounters.get(key);
			if (counter == null) {
				counter = new KeyedCounter(key);
				changed |= counter.addBytes(txBytes, rxBytes);
				if (changed) plainCounters.put(key, counter);
			} else {
				changed |= counter.addBytes(txBytes, rxBytes);
			}
			return changed;
		}

		/**
		 * Uses a separate map from addUsage, so the same key can have both a plain and a limited
		 * counter.
		 */
		public boolean addLimitedUsage(String key, long txBytes, long txLimitedBytes, long rxBytes) {
			boolean changed = false;

			key = nullToEmpty(key);
			NamedLimitedCounter counter = limitedCounters.get(key);
			if (counter == null) {
				counter = new NamedLimitedCounter(key);
				changed |= counter.addWithLimit(txBytes, txLimitedBytes, rxBytes);
				if (changed) limitedCounters.put(key, counter);
			} else {
				changed |= counter.addWithLimit(txBytes, txLimitedBytes, rxBytes);
			}
			return changed;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Layout is the plain count, then key, primary and secondary per counter; then the
			// limited count, then name, primary, limited and secondary per counter. The reading
			// constructor follows this order.
			dest.writeInt(plainCounters.size());
			for (KeyedCounter c : plainCounters.values()) {
				dest.writeString(c.getKey());
				dest.writeLong(c.getPrimaryBytes());
				dest.writeLong(c.getSecondaryBytes());
			}

			dest.writeInt(limitedCounters.size());
			for (NamedLimitedCounter c : limitedCounters.values()) {
				dest.writeString(c.getName());
				dest.writeLong(c.getPrimaryBytes());
				dest.writeLong(c.getLimitedBytes());
				dest.writeLong(c.getSecondaryBytes());
			}
		}

		public static final Parcelable.Creator<UsageSnapshot> CREATOR = new Parcelable.Creator<UsageSnapshot>() {
			public UsageSnapshot createFromParcel(Parcel in) {
				return new UsageSnapshot(in);
			}

			public UsageSnapshot[] newArray(int size) {
				return new UsageSnapshot[size];
			}
		};

		private UsageSnapshot(Parcel in) {
			this.plainCounters = new HashMap<String, KeyedCounter>();
			this.limitedCounters = new HashMap<String, NamedLimitedCounter>();

			int count = in.readInt();
			for (int i = 0; i < count; ++i) {
				String key = in.readString();
				long primary = in.readLong();
				long secondary = in.readLong();
				assert(key != null && key.length() > 0 && primary >= 0 && secondary >= 0);
				// Entries with a null or empty key or a negative total are skipped after being
				// read, which keeps the stream aligned; counters with zero bytes are still stored.
				if (key != null && key.length() > 0 && primary >= 0 && secondary >= 0) {
					KeyedCounter counter = new KeyedCounter(key);
					counter.addBytes(primary, secondary);
					plainCounters.put(key, counter);
				}
			}

			count = in.readInt();
			for (int i = 0; i < count; ++i) {
				String name = in.readString();
				long primary = in.readLong();
				long limited = in.readLong();
				long secondary = in.readLong();
				assert(name != null && name.length() > 0 && primary >= 0 && limited >= 0 && secondary >= 0);
				if (name != null && name.length() > 0 && primary >= 0 && limited >= 0 && secondary >= 0) {
					NamedLimitedCounter counter = new NamedLimitedCounter(name);
					// addWithLimit restores the stored limited total directly, whereas addBytes
					// would set limited equal to primary instead.
					counter.addWithLimit(primary, limited, secondary);
					limitedCounters.put(name, counter);
				}
			}
		}
	}
}

/*
 * Wraps an int array, a string set and an int-keyed map of string sets so they can be sent through
 * an Android Parcel. Each class writes its data in writeToParcel and rebuilds it in a private
 * Parcel constructor that its CREATOR calls, so the read order must mirror the write order
 * exactly. Sets travel as string lists and are rebuilt as HashSets, so duplicate strings collapse
 * into one.
 */
package com.opera.max.counters;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParcelHolders {

	public static class IntArrayParcel implements Parcelable {
		public final int[] ids;

		public IntArrayParcel(int[] ids) {
			// A null array becomes an empty one, so ids is never null after this constructor.
			if (ids != null) this.ids = ids;
			else this.ids = new int[0];
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeIntArray(ids);
		}

		public static final Parcelable.Creator<IntArrayParcel> CREATOR = new Parcelable.Creator<IntArrayParcel>() {
			public IntArrayParcel createFromParcel(Parcel in) {
				return new IntArrayParcel(in);
			}

			public IntArrayParcel[] newArray(int size) {
				return new IntArrayParcel[size];
			}
		};

		private IntArrayParcel(Parcel in) {
			this.ids = in.createIntArray();
		}
	}

	public static class StringSetParcel implements Parcelable {
		public final Set<String> strings;

		public StringSetParcel(Set<String> strings) {
			this.strings = strings;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Parcel has no writer for sets, so the set is copied into a list, whose order follows
			// the set's iteration order.
			List<String> list = new ArrayList<String>();
			list.addAll(strings);
			dest.writeStringList(list);
		}

		public static final Parcelable.Creator<StringSetParcel> CREATOR = new Parcelable.Creator<StringSetParcel>() {
			public StringSetParcel createFromParcel(Parcel in) {
				return new StringSetParcel(in);
			}

			public StringSetParcel[] newArray(int size) {
				return new StringSetParcel[size];
			}
		};

		private StringSetParcel(Parcel in) {
			this.strings = new HashSet<String>();

			ArrayList<String> list = in.createStringArrayList();
			// A null list leaves an empty set rather than a null field.
			if (list != null) strings.addAll(list);
		}

		public boolean isEmpty() {
			return strings.isEmpty();
		}
	}

	public static class SparseSetParcel implements Parcelable {
		public final SparseArray<Set<String>> stringSets;

		public SparseSetParcel(SparseArray<Set<String>> stringSets) {
			this.stringSets = stringSets;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Layout is the entry count, then for each entry its key followed by its string list.
			int count = stringSets.size();
			dest.writeInt(count);
			for (int i = 0; i < count; ++i) {
				// SparseArray yields keys in ascending order, so keys are written sorted.
				dest.writeInt(stringSets.keyAt(i));
				List<String> list = new ArrayList<String>();
				list.addAll(stringSets.valueAt(i));
				dest.writeStringList(list);
			}
		}

		public static final Parcelable.Creator<SparseSetParcel> CREATOR = new Parcelable.Creator<SparseSetParcel>() {
			public SparseSetParcel createFromParcel(Parcel in) {
				return new SparseSetParcel(in);
			}

			public SparseSetParcel[] newArray(int size) {
				return new SparseSetParcel[size];
			}
		};

		private SparseSetParcel(Parcel in) {
			this.stringSets = new SparseArray<Set<String>>();
			int count = in.readInt();
			for (int i = 0; i < count; ++i) {
				int key = in.readInt();
				List<String> list = in.createStringArrayList();
				assert(key > 0 && list != null && list.size() > 0);
				// Entries with a non-positive key or a missing or empty list are dropped, but
				// their data has already been read, so the later entries stay aligned.
				if (key > 0 && list != null && list.size() > 0) {
					Set<String> strings = new HashSet<String>();
					strings.addAll(list);
					// append works with keys that arrive in ascending order, which the writer's
					// keyAt loop provides.
					stringSets.append(key, strings);
				}
			}
		}
	}
}

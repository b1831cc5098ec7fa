/*
 * Holds one query's quota results, with at most one QuotaItem per ItemType, keyed by the type's
 * ordinal. Integer.MIN_VALUE in total, used or left means "no value", and the static predicates
 * and QuotaItem's availability checks test for it. A new instance starts with SUM and IDLE
 * placeholders, which parsed or added items then overwrite. UsageLevel turns a total/left pair
 * into one of four display percentages. toJson and fromJson round-trip the query id and the
 * visible items only.
 */
package com.opera.max.core.traffic_package;

import android.util.SparseArray;

import com.opera.max.util.ObjectDumper;
import com.opera.max.util.SparseArrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryResult {
	/**
	 * Keyed by ItemType.ordinal(), so it holds at most two entries.
	 */
	private final SparseArray<QuotaItem> items = new SparseArray<QuotaItem>();
	private String queryId;
	private boolean dirty = false;

	public static boolean isPositive(int value) {
		return value > 0;
	}

	public static boolean isValid(int value) {
		// Integer.MIN_VALUE is the "unset" sentinel used by the constructor's placeholders.
		return value != Integer.MIN_VALUE;
	}

	public static boolean isNonNegative(int value) {
		return value >= 0;
	}

	/**
	 * Preloads a visible SUM and a hidden IDLE placeholder, so getSumItem and getIdleItem return
	 * non-null until clear() is called.
	 */
	public QueryResult() {
		items.put(ItemType.SUM.ordinal(), new
			QuotaItem("", Integer.MIN_VALUE, Integer.MIN_VALUE,
			Integer.MIN_VALUE, 0, ItemType.SUM, true, null));

		items.put(ItemType.IDLE.ordinal(), new
			QuotaItem("", Integer.MIN_VALUE, Integer.MIN_VALUE,
			Integer.MIN_VALUE, 0, ItemType.IDLE, false, null));
	}

	public String getQueryId() {
		return queryId;
	}

	public QuotaItem getSumItem() {
		return getItem(ItemType.SUM);
	}

	public QuotaItem getIdleItem() {
		return getItem(ItemType.IDLE);
	}

	/**
	 * SUM always counts, and other types count only when visible. A fresh instance gives 1,
	 * because the IDLE placeholder is hidden.
	 */
	public int countActiveItems() {
		int count = 0;
		int len = items.size();
		for (int i = 0; i < len; i++) {
			QuotaItem item = items.valueAt(i);
			if (item.type.isSum() || item.visible) {
				count++;
			}
		}

		return count;
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Returns the live array, so changes made by callers alter this result.
	 */
	public SparseArray<QuotaItem> getItems() {
		return items;
	}

	public void addItem(QuotaItem item) {
		int id = item.type.ordinal();
		assert items.get(id) == null;
		// put replaces any item already stored for that type, such as a constructor placeholder.
		items.put(id, item);
	}

	public QuotaItem getItem(ItemType type) {
		int id = type.ordinal();
		return items.get(id);
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	/**
	 * The items are new QuotaItem objects, but each one shares its extra JSONObject with the
	 * source.
	 */
	public QueryResult copy() {
		QueryResult r = new QueryResult();
		r.queryId = queryId;
		for (QuotaItem item : (Iterable<QuotaItem>) SparseArrays.valuesOf(items)) {
			r.addItem(item.copy());
		}
		return r;
	}

	/**
	 * Hidden items are left out, so a default IDLE placeholder is never written. A JSONException
	 * is swallowed, and whatever was added before it is returned.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		final String QUERY_ID = "queryId";
		final String ITEMS = "items";

		try {
			object.put(QUERY_ID, queryId);
			Iterable<QuotaItem> iterable = SparseArrays.valuesOf(items);
			JSONArray array = new JSONArray();
			for (QuotaItem item : iterable) {
				if (item.visible) {
					array.put(item.toJson());
				}
			}

			object.put(ITEMS, array);
		} catch (JSONException e) {
		}

		return object;
	}

	/**
	 * A null object changes nothing. The items are not cleared first, so parsed items overwrite
	 * same-type entries and leave the others, such as placeholders, in place.
	 */
	public void fromJson(JSONObject object) {
		if (object == null) {
			return;
		}

		final String QUERY_ID = "queryId";
		final String ITEMS = "items";

		// A missing id becomes "", not null.
		queryId = object.optString(QUERY_ID, "");
		JSONArray array = object.optJSONArray(ITEMS);
		if (array == null || array.length() == 0) {
			return;
		}
		int length = array.length();
		for (int i = 0; i < length; i++) {
			QuotaItem item = new QuotaItem();
			item.fromJson(array.optJSONObject(i));
			addItem(item);
		}
	}

	/**
	 * Removes the placeholders too, so getSumItem returns null until items are added again.
	 */
	public void clear() {
		items.clear();
		queryId = null;
	}

	@Override
	public Object clone() {
		return copy();
	}

	public enum UsageLevel {
		LEVEL_FULL(100),
		LEVEL_MEDIUM(65),
		LEVEL_LOW(25),
		LEVEL_ZERO(0);

		private int percent;

		UsageLevel(int percent) {
			this.percent = percent;
		}

		public int getPercent() {
			return percent;
		}

		/**
		 * When total > 0, r = left/total. With total 100: left 60 gives 0.6, which is above 0.5,
		 * so 100. Left 50 gives 0.5, which is not above 0.5, so 65. Left 10 gives 0.1, so 25. Left
		 * -5 gives 0. A total of 0 or less always gives 100.
		 */
		public static int computeLevel(int total, int left) {
			int percent;
			if (total > 0) {
				if (left >= 0) {
					float r = (float) left / total;

					if (r > 1 / 2f) {
						percent = LEVEL_FULL.getPercent();
					} else if (r > 0.2) {
						percent = LEVEL_MEDIUM.getPercent();
					} else {
						percent = LEVEL_LOW.getPercent();
					}
				} else {
					percent = LEVEL_ZERO.getPercent();
				}
			} else {
				percent = LEVEL_FULL.getPercent();
			}
			return percent;
		}
	}


	public static enum ItemType {
		SUM, IDLE;

		public boolean isSum() {
			return this == SUM;
		}

		public boolean isIdle() {
			return this == IDLE;
		}

		/**
		 * Indexes values() directly, so an index outside 0..1 throws. Reordering the constants
		 * changes what stored ordinals mean.
		 */
		public static ItemType fromIndex(int index) {
			return ItemType.values()[index];
		}

		/**
		 * Every type other than IDLE maps to "summary".
		 */
		public static String typeName(ItemType type) {
			String typeName;
			switch (type) {
				case IDLE:
					typeName = "idle";
					break;
				default:
					typeName = "summary";
					break;
			}
			return typeName;
		}
	}

	/**
	 * A mutable record. total, used and left use Integer.MIN_VALUE for "unknown", and typeLabel is
	 * derived from type rather than stored.
	 */
	public static class QuotaItem {
		public String name;
		public int total;
		public int used;
		public int left;
		public int days;
		public ItemType type;
		public boolean visible;
		public String typeLabel;
		public JSONObject extra;

		/**
		 * Leaves type null until fromJson or direct assignment sets it.
		 */
		public QuotaItem() {
		}

		public QuotaItem(String name, int total, int used, int left, int days, ItemType type, boolean visible, JSONObject extra) {
			this.name = name;
			this.total = total;
			this.used = used;
			this.left = left;
			this.days = days;
			this.type = type;
			this.visible = visible;
			this.typeLabel = ItemType.typeName(type);
			this.extra = extra;
		}

		public QuotaItem(String name, int total, int used, int left, int days, int typeIndex, JSONObject extra) {
			this(name, total, used, left, days, ItemType.fromIndex(typeIndex), true, extra);
		}

		/**
		 * IDLE counts a zero total as available, while other types need total > 0. A MIN_VALUE
		 * placeholder is never available.
		 */
		public boolean isAvailable() {
			return type.isIdle() ?
				(total >= 0) :
				isPositive(total);
		}

		public boolean hasLimit() {
			return isValid(left);
		}

		public boolean hasUsed() {
			return isNonNegative(used);
		}

		/**
		 * Shows as full when the item is unavailable or left is unset. Only an available item with
		 * a limit goes through computeLevel.
		 */
		public int getUsageLevel() {
			int usageLevel;
			if (!isAvailable()) {
				usageLevel = UsageLevel.LEVEL_FULL.getPercent();
			} else {
				usageLevel = hasLimit() ?
					UsageLevel.computeLevel(total, left) :
					UsageLevel.LEVEL_FULL.getPercent();
			}
			return usageLevel;
		}

		public QuotaItem copy() {
			return new QuotaItem(name, total, used, left, days, type, visible, extra);
		}

		@Override
		public Object clone() {
			return copy();
		}

		public JSONObject toJson() {
			JSONObject obj = new JSONObject();
			final String NAME = "name";
			final String TOTAL = "total";
			final String USED = "used";
			final String LEFT = "left";
			final String DAYS = "days";
			final String TYPE = "type";
			final String VISIBLE = "visible";
			final String EXTRA = "extra";

			try {
				obj.put(NAME, name);
				obj.put(TOTAL, total);
				obj.put(USED, used);
				obj.put(LEFT, left);
				obj.put(DAYS, days);
				// Stored as an ordinal, which fromJson reads back through fromIndex.
				obj.put(TYPE, type.ordinal());
				obj.put(VISIBLE, visible);
				obj.put(EXTRA, extra);
			} catch (JSONException e) {
			}

			return obj;
		}

		public void fromJson(JSONObject object) {
			if (object == null) {
				return;
			}

			final String NAME = "name";
			final String TOTAL = "total";
			final String USED = "used";
			final String LEFT = "left";
			final String DAYS = "days";
			final String TYPE = "type";
			final String VISIBLE = "visible";
			final String EXTRA = "extra";

			name = object.optString(NAME, "");
			// optInt returns 0 for missing keys, so absent numbers read back as 0 rather than the
			// MIN_VALUE sentinel.
			total = object.optInt(TOTAL);
			used = object.optInt(USED);
			left = object.optInt(LEFT);
			days = object.optInt(DAYS);
			// A missing type reads as 0, which is SUM.
			type = ItemType.fromIndex(object.optInt(TYPE));
			// A missing flag reads as false, so the item becomes hidden and is dropped by the next
			// toJson.
			visible = object.optBoolean(VISIBLE);
			extra = object.optJSONObject(EXTRA);
			// typeLabel is not serialized, so it is rebuilt from the parsed type.
			typeLabel = ItemType.typeName(type);
		}

		@Override
		public String toString() {
			return ObjectDumper.dump(this);
		}
	}
}

/*
 * Keeps per-app network traffic counters and a history of network states in SQLite, across four
 * traffic tables plus a states table and an imsi table. Traffic tables are split two ways:
 * compressed versus uncompressed, and free_ versus plain. Writes pick the free_ tables for every
 * carrier except CARRIER_CELLULAR. recordTraffic goes through ensureRecord, which uses the
 * in-memory recordCache and a lookup query to decide whether a bucket row must be inserted or can
 * be increased with an UPDATE. The reads (getAppTraffic, getTrafficTotals, getTrafficRecords)
 * split a TrafficFilter into two carrier sets and query each matching table through
 * buildWhereClause. The imsiId chosen by selectImsi stamps every written row and scopes each
 * lookup.
 */
package com.opera.max.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.NetworkTypes.CarrierType;
import com.opera.max.web.NetworkTypes.NetworkState;
import com.opera.max.web.NetworkTypes.RoamingState;
import com.opera.max.web.NetworkTypes.TriState;
import com.opera.max.web.WebMonitors.ProcessState;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.TrafficRecord;
import com.opera.max.web.WebMonitors.TrafficTotals;
import com.opera.max.web.WebMonitors.UidTraffic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrafficDatabase extends DatabaseManager {

	/**
	 * Compressed tables keep an original byte count, and uncompressed tables keep a savings bit
	 * instead; getTableName is the only place that maps the two flags to one of these four names.
	 */
	private static final String TRAFFIC_TABLE_COMPRESSED = "traffic_compressed";
	private static final String TRAFFIC_TABLE_UNCOMPRESSED = "traffic_uncompressed";
	private static final String TRAFFIC_TABLE_FREE_COMPRESSED = "free_traffic_compressed";
	private static final String TRAFFIC_TABLE_FREE_UNCOMPRESSED = "free_traffic_uncompressed";
	private static final String STATES_TABLE = "states";
	private static final String IMSI_TABLE = "imsi";

	/**
	 * Cache entry for one (appId, compressed, savings) triple, holding the last bucket key that is
	 * known to have a row in the database; ensureRecord keeps at most one entry per triple and
	 * updates it in place.
	 */
	private static class RecordKey {
		public int appId;
		public CarrierType carrier;
		public RoamingState roaming;
		public boolean foreground;
		public boolean compressed;
		public boolean savings;
		/**
		 * Bucket start time the caller passed to recordTraffic, matched against the time column of
		 * the row.
		 */
		public long time;

		public RecordKey(int appId, CarrierType carrier, RoamingState roaming, boolean foreground, boolean compressed, boolean savings, long time) {
			this.appId = appId;
			this.carrier = carrier;
			this.roaming = roaming;
			this.foreground = foreground;
			this.compressed = compressed;
			this.savings = savings;
			this.time = time;
		}
	}

	/**
	 * Application context, kept so that getStates can reach CobrandingManager without holding on
	 * to a shorter-lived context.
	 */
	private Context context;
	/**
	 * RecordKey entries for rows that are already in the database, so repeat writes to the same
	 * bucket can skip the SELECT. The entries carry no imsi, so the list must be cleared whenever
	 * imsiId changes or rows are deleted.
	 */
	private List recordCache = new ArrayList();
	/**
	 * Written into the imsi column of every inserted row and used in every lookup and UPDATE
	 * WHERE; it starts at 0, which is also the column default that addImsiColumns gives to rows
	 * that already exist.
	 */
	private int imsiId = 0;

	/**
	 * optimized picks the compressed tables and free picks the free_ tables, e.g. (false, true)
	 * gives free_traffic_uncompressed.
	 */
	public static String getTableName(boolean optimized, boolean free) {
		if (optimized) {
			return free ? TRAFFIC_TABLE_FREE_COMPRESSED : TRAFFIC_TABLE_COMPRESSED;
		} else {
			return free ? TRAFFIC_TABLE_FREE_UNCOMPRESSED : TRAFFIC_TABLE_UNCOMPRESSED;
		}
	}

	/**
	 * Replaces every %TABLE% placeholder, so one schema string can be reused for tables that share
	 * a layout.
	 */
	private static String fillTableName(String query, String tableName) {
		return query.replace("%TABLE%", tableName);
	}

	/**
	 * The savings column holds the bit flags built by savingsFlags, not a boolean; cobranding
	 * holds a branding hash string.
	 */
	private static void createStatesTable(SQLiteDatabase database) {
		database.execSQL("create table states ( _id integer primary key autoincrement, time integer not null, carrier integer not null, " +
				"roaming integer not null, savings integer not null, cobranding text);");
		database.execSQL("create index time_states_index on states ( time ) ");
	}

	private static void createImsiTable(SQLiteDatabase database) {
		database.execSQL("create table imsi ( _id integer primary key autoincrement, imsi text not null);");
	}

	/**
	 * Builds the full current schema: the states and imsi tables, then the four traffic tables,
	 * each with an index on time, because every read filters or groups by time ranges.
	 */
	public static void createTables(SQLiteDatabase database) {
		createStatesTable(database);
		createImsiTable(database);

		// Compressed layout: has original for pre-compression bytes and no savings column, so
		// queries on it must never mention savings.
		database.execSQL(fillTableName("create table %TABLE% " +
				"( _id integer primary key autoincrement, " +
				"appid integer not null, " +
				"time integer not null, " +
				"fu_time integer not null, " +
				"lu_time integer not null, " +
				"carrier integer, roaming integer default 0, fg integer default 0, " +
				"received integer default 0, original integer default 0, sent integer default 0, " +
				"imsi integer default 0);", getTableName(true, false)));
		database.execSQL("create index time_compressed_index on traffic_compressed ( time ) ");

		// Uncompressed layout: has savings as a 0/1 bit and no original column.
		database.execSQL(fillTableName("create table %TABLE% (_id integer primary key autoincrement, " +
				"appid integer not null, " +
				"time integer not null, " +
				"fu_time integer not null, " +
				"lu_time integer not null, " +
				"carrier integer, roaming integer default 0, fg integer default 0, " +
				"savings integer default 0, received integer default 0, sent integer default 0, " +
				"imsi integer default 0);", getTableName(false, false)));
		database.execSQL("create index time_uncompressed_index on traffic_uncompressed ( time ) ");

		database.execSQL(fillTableName("create table %TABLE% " +
				"( _id integer primary key autoincrement, " +
				"appid integer not null, " +
				"time integer not null, " +
				"fu_time integer not null, " +
				"lu_time integer not null, " +
				"carrier integer, roaming integer default 0, fg integer default 0, " +
				"received integer default 0, original integer default 0, sent integer default 0, " +
				"imsi integer default 0);", getTableName(true, true)));
		database.execSQL("create index time_free_compressed_index on free_traffic_compressed ( time ) ");

		database.execSQL(fillTableName("create table %TABLE% (_id integer primary key autoincrement, " +
				"appid integer not null, " +
				"time integer not null, " +
				"fu_time integer not null, " +
				"lu_time integer not null, " +
				"carrier integer, roaming integer default 0, fg integer default 0, " +
				"savings integer default 0, received integer default 0, sent integer default 0, " +
				"imsi integer default 0);", getTableName(false, true)));
		database.execSQL("create index time_free_uncompressed_index on free_traffic_uncompressed ( time ) ");
	}

	/**
	 * Adds imsi to all four existing traffic tables; rows that are already there get 0.
	 */
	public static void addImsiColumns(SQLiteDatabase database) {
		database.execSQL(fillTableName("alter table %TABLE% add column imsi integer default 0", getTableName(true, false)));
		database.execSQL(fillTableName("alter table %TABLE% add column imsi integer default 0", getTableName(false, false)));
		database.execSQL(fillTableName("alter table %TABLE% add column imsi integer default 0", getTableName(true, true)));
		database.execSQL(fillTableName("alter table %TABLE% add column imsi integer default 0", getTableName(false, true)));
	}

	/**
	 * Existing states rows get the cobranding hash '0'.
	 */
	public static void addCobrandingColumn(SQLiteDatabase database) {
		database.execSQL("ALTER TABLE states add column cobranding text;");
		database.execSQL("UPDATE states set cobranding='0';");

		// Reset the savings value of the free uncompressed records.
		String updatedSavings = Integer.toString(boolToBit(false));
		database.execSQL("UPDATE " + getTableName(false, true) + " set savings=" + updatedSavings + ";");
	}

	/**
	 * Runs schema migrations. From version 8 or lower, it drops and recreates every table, losing
	 * the stored traffic and states. From a later version, it applies one step per version in
	 * order, e.g. 10 to 12 runs step 11 (imsi table and columns) and then step 12 (cobranding
	 * column).
	 */
	public static void upgradeTables(SQLiteDatabase database, int currentVersion, int newVersion) {
		if (currentVersion <= 6) {
			database.execSQL("DROP TABLE IF EXISTS apps_usage");
			database.execSQL("DROP TABLE IF EXISTS apps_usage_uncompressed");
		}

		// Also covers currentVersion 6 or lower, after the old apps_usage tables are dropped
		// above.
		if (currentVersion <= 8) {
			database.execSQL("DROP TABLE IF EXISTS states");
			database.execSQL("DROP TABLE IF EXISTS " + getTableName(false, false));
			database.execSQL("DROP TABLE IF EXISTS " + getTableName(true, false));
			database.execSQL("DROP TABLE IF EXISTS " + getTableName(false, true));
			database.execSQL("DROP TABLE IF EXISTS " + getTableName(true, true));
			TrafficDatabase.createTables(database);
		} else {
			// Only steps 11 and 12 are handled; any other intermediate version throws, which
			// aborts the upgrade.
			for (int version = currentVersion + 1; version <= newVersion; version++) {
				switch (version) {
					case 11:
						createImsiTable(database);
						addImsiColumns(database);
						break;
					case 12:
						addCobrandingColumn(database);
						break;
					default:
						throw new RuntimeException("upgradeTables error, unhandled version:" + version);
				}
			}
		}
	}

	/**
	 * Only the application context is kept, so the object can outlive the caller's context.
	 */
	public TrafficDatabase(Context context) {
		super(context);
		this.context = context.getApplicationContext();
	}

	@Override
	public void open() {
		super.open();
	}

	/**
	 * Thin wrappers over the writable database: call beginTransaction, then
	 * setTransactionSuccessful, then endTransaction. Ending without marking success rolls back the
	 * writes made in between.
	 */
	public void beginTransaction() {
		SQLiteDatabase database = getWritable();
		database.beginTransaction();
	}

	public void endTransaction() {
		SQLiteDatabase database = getWritable();
		database.endTransaction();
	}

	public void setTransactionSuccessful() {
		SQLiteDatabase database = getWritable();
		database.setTransactionSuccessful();
	}

	/**
	 * WIFI and OTHER both count as non-cellular, so both go to the free_ tables.
	 */
	private static boolean isNonCellular(CarrierType carrier) {
		switch (carrier) {
			case CARRIER_CELLULAR:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Appends one network-state change; getStates later rebuilds the timeline from these rows.
	 */
	public void insertState(NetworkState state) {
		ContentValues values = new ContentValues();
		values.put("time", state.timestamp);
		values.put("carrier", carrierToInt(state.carrier));
		values.put("roaming", roamingToInt(state.roaming));
		// screenOn sets bit 1 and backgroundAllowed sets bit 8, e.g. true/true stores 9 and
		// true/false stores 1; getStates decodes these with hasCompressedFlag and hasSavingsFlag.
		values.put("savings", savingsFlags(state.screenOn, state.backgroundAllowed));
		values.put("cobranding", state.account.getHash());

		// Insert failures are only printed, so a lost state row does not stop the caller.
		try {
			getWritable().insert(STATES_TABLE, null, values);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public int getImsiId() {
		return imsiId;
	}

	/**
	 * Looks up the id of an imsi string and inserts it if it is missing; -2 means the lookup found
	 * nothing and the insert threw. On any other id the id becomes current, and the cache is
	 * dropped if the id changed.
	 */
	public int selectImsi(String imsi) {
		int id = queryImsiId(imsi);
		if (id == -2) {
			id = insertImsi(imsi);
		}
		if (id != -2) {
			// Cache entries name rows of the previous imsi; keeping them would make an exact cache
			// hit skip the insert, and the UPDATE would then miss, since it filters on the new
			// imsi.
			if (id != imsiId) {
				recordCache.clear();
			}
			imsiId = id;
		}
		return id;
	}

	/**
	 * Returns -2 for an empty or null imsi, when no row matches, or on any query error, which is
	 * swallowed.
	 */
	public int queryImsiId(String imsi) {
		int id = -2;
		if (TextUtils.isEmpty(imsi))
			return id;
		Cursor cursor = null;
		try {
			cursor = getReadable().rawQuery("SELECT _id FROM " + IMSI_TABLE + " WHERE imsi = ?", new String[] {imsi});
			if (cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex("_id"));
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return id;
	}

	/**
	 * Returns the new row id, or -2 only if an SQLException escapes; SQLiteDatabase.insert itself
	 * reports a failed insert as -1.
	 */
	public int insertImsi(String imsi) {
		int id = -2;
		try {
			ContentValues values = new ContentValues();
			values.put("imsi", imsi);

			id = (int)getWritable().insert(IMSI_TABLE, null, values);
		} catch (SQLException e) {
		}
		return id;
	}

	/**
	 * Empties all four traffic tables but keeps states and imsi. The cache must go too, or exact
	 * hits would send UPDATEs to rows that no longer exist.
	 */
	public void deleteTraffic() {
		for (String table : new String[] {TRAFFIC_TABLE_COMPRESSED, TRAFFIC_TABLE_UNCOMPRESSED, TRAFFIC_TABLE_FREE_COMPRESSED, TRAFFIC_TABLE_FREE_UNCOMPRESSED}) {
			getWritable().delete(table, null, null);
		}
		recordCache.clear();
	}

	/**
	 * time is the bucket start the row is keyed on, while the record carries its own start and end
	 * use times.
	 */
	public boolean recordTraffic(long time, TrafficRecord record) {
		boolean compressed = record.key.isCompressed();
		if (compressed) {
			return updateCompressedTraffic(time, record);
		} else {
			return updateUncompressedTraffic(time, record);
		}
	}

	/**
	 * Adds a compressed record to its bucket row. If ensureRecord has just inserted the row with
	 * these counts, it stops there. Otherwise it increases the existing row. It returns false if
	 * either step throws SQLException.
	 */
	private boolean updateCompressedTraffic(long time, TrafficRecord record) {
		try {
			boolean newEntry = ensureRecord(time, record);
			if (newEntry) {
				return true;
			}
		} catch (SQLException e) {
			return false;
		}

		// The carrier alone decides between the plain and free_ table, matching the table that
		// ensureRecord looked in.
		String tableName = getTableName(true, isNonCellular(record.key.getCarrier()));

		try {
			// Use times are clamped to no earlier than the bucket time before merging, e.g. time
			// 1000 with start 900 and end 1500 gives fu_time MIN(fu_time, 1000) and lu_time
			// MAX(lu_time, 1500); the byte counts are added.
			String query = "UPDATE " + tableName + " SET " +
					"fu_time = MIN(fu_time, ?), " +
					"lu_time = MAX(lu_time, ?), " +
					"received = received + ?, " +
					"original = original + ?, " +
					"sent = sent + ? WHERE " +
					"appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ? AND imsi = ?";

			getWritable().execSQL(query,
					new String[]{
							Long.toString(Math.max(time, record.getStart())),
							Long.toString(Math.max(time, record.getEnd())),
							Long.toString(record.key.getReceived()),
							Long.toString(record.key.getOriginal()),
							Long.toString(record.key.getSent()),
							Integer.toString(record.key.getAppId()),
							Long.toString(time),
							Integer.toString(carrierToInt(record.key.getCarrier())),
							Integer.toString(roamingToInt(record.key.getRoaming())),
							Integer.toString(boolToInt(record.key.isForeground())),
							Integer.toString(imsiId)
					}
			);
		} catch (SQLException e) {
			return false;
		}
		return true;
	}

	/**
	 * Same as the compressed path, but it has no original column, and savings is part of the row
	 * key.
	 */
	private boolean updateUncompressedTraffic(long time, TrafficRecord record) {
		try {
			boolean newEntry = ensureRecord(time, record);
			if (newEntry) {
				return true;
			}
		} catch (SQLException e) {
			return false;
		}

		String tableName = getTableName(false, isNonCellular(record.key.getCarrier()));

		try {
			// savings is in the WHERE because uncompressed rows with savings on and off are kept
			// as separate rows in the same bucket.
			String query = "UPDATE " + tableName + " SET " +
					"fu_time = MIN(fu_time, ?), " +
					"lu_time = MAX(lu_time, ?), " +
					"received = received + ?, " +
					"sent = sent + ? " +
					"WHERE appid = ? AND time = ? " +
					"AND carrier = ? AND roaming = ? AND fg = ? AND savings = ? AND imsi = ?";

			getWritable().execSQL(query,
					new String[]{
							Long.toString(Math.max(time, record.getStart())),
							Long.toString(Math.max(time, record.getEnd())),
							Long.toString(record.key.getReceived()),
							Long.toString(record.key.getSent()),
							Integer.toString(record.key.getAppId()),
							Long.toString(time),
							Integer.toString(carrierToInt(record.key.getCarrier())),
							Integer.toString(roamingToInt(record.key.getRoaming())),
							Integer.toString(boolToInt(record.key.isForeground())),
							Integer.toString(boolToBit(record.key.isSavingsOn())),
							Integer.toString(imsiId)
					}
			);
		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * Makes sure a row exists for the record's bucket key and returns true only if it inserted one
	 * now. In that case the counts are already stored and the caller must not add them again.
	 * false means the row was there before, or the insert failed.
	 */
	private boolean ensureRecord(long time, TrafficRecord record) {

		int appId = record.key.getAppId();
		CarrierType carrier = record.key.getCarrier();
		RoamingState roaming = record.key.getRoaming();
		boolean foreground = record.key.isForeground();
		boolean compressed = record.key.isCompressed();
		boolean savings = record.key.isSavingsOn();

		RecordKey entry = null;
		// An exact match implies a partial match, and new entries are added only when no partial
		// match exists, so the first match found is the only entry for its triple.
		for (Iterator it = recordCache.iterator(); it.hasNext(); ) {
			RecordKey rk = (RecordKey)it.next();

			// an exact match is when all fields are equal
			if (rk.appId == appId && rk.compressed == compressed && rk.savings == savings &&
					rk.time == time && rk.carrier == carrier && rk.roaming == roaming && rk.foreground == foreground) {
				return false;
			}

			// an incomplete match is when only a part of the fields are equal
			if (rk.appId == appId && rk.compressed == compressed && rk.savings == savings) {
				entry = rk;
				break;
			}
		}

		// No exact cache hit: ask the database whether the bucket row exists under the current
		// imsiId.
		boolean findNewEntry = false;
		String tableName = getTableName(compressed, isNonCellular(carrier));
		int carrierInt = carrierToInt(carrier);
		int roamingInt = roamingToInt(roaming);
		int fg = boolToInt(foreground);
		Cursor cursor;

		// The compressed tables have no savings column, so the savings flag is left out of the key
		// here.
		if (compressed) {

			String query = "SELECT _id FROM " + tableName + " WHERE appid = ? AND " +
					"time = ? AND " +
					"carrier = ? AND roaming = ? AND fg = ? AND imsi = ?";

			cursor = getReadable().rawQuery(query, new String[] {
					Integer.toString(appId),
					Long.toString(time),
					Integer.toString(carrierInt),
					Integer.toString(roamingInt),
					Integer.toString(fg),
					Integer.toString(imsiId)});
		} else {
			String query = "SELECT _id FROM " + tableName + " WHERE appid = ? AND " +
					"time = ? AND " +
					"carrier = ? AND roaming = ? AND fg = ? AND savings = ? AND imsi = ?";

			int intSavings = boolToBit(savings);

			cursor = getReadable().rawQuery(query, new String[] {
					Integer.toString(appId),
					Long.toString(time),
					Integer.toString(carrierInt),
					Integer.toString(roamingInt),
					Integer.toString(fg),
					Integer.toString(intSavings),
					Integer.toString(imsiId)});
		}

		if (cursor.getCount() > 0) {
			findNewEntry = true;
		}
		cursor.close();

		// Insert only when no row was found; findNewEntry then reports whether the row now exists
		// either way.
		boolean inserted = false;
		if (!findNewEntry) {
			findNewEntry = inserted = insertTraffic(time, record);
		}
		// When a row exists, the cache is pointed at this bucket, by rewriting the triple's entry
		// or adding a new one, so the next record for the same key is an exact hit. Example: app
		// 10 writes bucket T1 (insert, entry added), writes T1 again (exact hit), then writes T2
		// (partial hit, lookup, insert, entry moved to T2).
		if (findNewEntry) {
			if (entry != null) {
				entry.time = time;
				entry.carrier = carrier;
				entry.roaming = roaming;
				entry.foreground = foreground;
			} else {
				recordCache.add(new RecordKey(appId, carrier, roaming, foreground, compressed, savings, time));
			}
		}

		// A row found by the SELECT returns false, so the caller still adds this record's bytes
		// with an UPDATE.
		return inserted;
	}

	/**
	 * Writes a new bucket row that starts with this record's counts and unclamped use times,
	 * tagged with the current imsiId.
	 */
	private boolean insertTraffic(long time, TrafficRecord record) {
		boolean inserted = true;
		int carrierInt = carrierToInt(record.key.getCarrier());
		int roamingInt = roamingToInt(record.key.getRoaming());
		int fg = boolToInt(record.key.isForeground());

		ContentValues values = new ContentValues();
		values.put("appid", record.key.getAppId());
		values.put("time", time);
		values.put("fu_time", record.getStart());
		values.put("lu_time", record.getEnd());
		values.put("carrier", carrierInt);
		values.put("roaming", roamingInt);
		values.put("fg", fg);
		values.put("received", record.key.getReceived());
		// Only the compressed layout has original, and only the uncompressed layout has savings;
		// putting the other column would make the insert fail.
		if (record.key.isCompressed()) {
			values.put("original", record.key.getOriginal());
		} else {
			values.put("savings", boolToBit(record.key.isSavingsOn()));
		}
		values.put("sent", record.key.getSent());
		values.put("imsi", imsiId);

		String tableName = getTableName(record.key.isCompressed(), isNonCellular(record.key.getCarrier()));
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, and that is turned into
		// false here.
		if (getWritable().insert(tableName, null, values) == -1) {
			inserted = false;
		}

		return inserted;
	}

	/**
	 * Half-open range [start, end); it must be paired with timeRangeArgs so the two placeholders
	 * get their two arguments.
	 */
	private String whereTimeClause(TimeRange range) {
		return range != null ? " WHERE time >= ? AND time < ?" : "";
	}

	/**
	 * Returns null with a null range, to match the empty clause from whereTimeClause.
	 */
	private String[] timeRangeArgs(TimeRange range) {
		return range != null ? new String[] {Long.toString(range.getStart()), Long.toString(range.getEnd())} : null;
	}

	/**
	 * Sums received, original and sent per app over one table and adds them into appTraffic, so
	 * calls for several tables build up one result per app.
	 */
	private void loadAppTraffic(SparseArray appTraffic,
								Set appIds,
								TimeRange range,
								boolean compressed,
								boolean metered,
								Set carriers,
								Set roamings,
								ProcessState processState,
								TriState screenOnState,
								int imsiId) {


		String where = buildWhereClause(appIds, range, carriers, roamings, processState, compressed, screenOnState, imsiId);

		// compressed and metered go straight into getTableName, so metered true reads a free_
		// table.
		String query = fillTableName(compressed
								? "SELECT appid, SUM(received) AS received, SUM(original) AS original, SUM(sent) AS sent FROM %TABLE%"
								: "SELECT appid, SUM(received) AS received, SUM(sent) AS sent FROM %TABLE%"
						, getTableName(compressed, metered))
				+ where
				+ " GROUP BY appid";
		Cursor cursor = getReadable().rawQuery(query, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					int appId = cursor.getInt(cursor.getColumnIndex("appid"));
					long received = cursor.getLong(cursor.getColumnIndex("received"));
					// Uncompressed rows have no original column, so original is taken to equal
					// received.
					long original = received;
					if (compressed)
						original = cursor.getLong(cursor.getColumnIndex("original"));
					long sent = cursor.getLong(cursor.getColumnIndex("sent"));
					// An app already loaded from an earlier table has its totals added to, instead
					// of being replaced.
					UidTraffic uidTraffic = (UidTraffic)appTraffic.get(appId);
					if (uidTraffic == null) {
						appTraffic.append(appId, new UidTraffic(appId, received, original, sent));
					} else {
						uidTraffic.add(received, original, sent);
					}

				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Per-app traffic for a range and filter, gathered from up to four tables. An error in any
	 * query clears all results, so callers get either a complete result or an empty one.
	 */
	public SparseArray getAppTraffic(TimeRange range, TrafficFilter filter) {
		SparseArray appTraffic = new SparseArray();

		Set appIds = TrafficFilter.getUids(filter);
		boolean allowsMetered = TrafficFilter.allowsMetered(filter);
		boolean allowsUnmetered = TrafficFilter.allowsUnmetered(filter);
		TriState screenState = TrafficFilter.getScreenState(filter);
		CarrierType[] carriers = TrafficFilter.getBearers(filter);
		RoamingState[] roamings = TrafficFilter.getCarriers(filter);
		ProcessState processState = TrafficFilter.getProcessState(filter);
		int profileId = TrafficFilter.getProfileId(filter);

		// The assert runs only when assertions are enabled, and the if below skips all queries
		// when neither flag is set.
		assert (allowsMetered || allowsUnmetered);
		if (allowsMetered || allowsUnmetered) {
			// carrierSet with true keeps the carriers that isNonCellular accepts, e.g. bearers
			// {WIFI, CELLULAR} give cellular = {2} and noncellular = {1}.
			Set cellular = carrierSet(carriers, true);
			Set noncellular = carrierSet(carriers, false);
			Set roaming = roamingSet(roamings);

			try {
				// A null or empty bearer array runs the block with a null set, which adds no
				// carrier filter. Otherwise the block runs only if its set is non-null, e.g.
				// bearers {CELLULAR} skip this first block, which reads the free_ tables.
				if ((carriers == null) || (cellular != null && !cellular.isEmpty()) || (carriers != null && carriers.length == 0)) {
					// allowsMetered gates the compressed-table query and allowsUnmetered the
					// uncompressed one.
					if (allowsMetered)
						loadAppTraffic(appTraffic, appIds, range, true, true, cellular, roaming, processState, screenState, profileId);
					if (allowsUnmetered)
						loadAppTraffic(appTraffic, appIds, range, false, true, cellular, roaming, processState, screenState, profileId);
				}

				if ((carriers == null) || (noncellular != null && !noncellular.isEmpty()) || (carriers != null && carriers.length == 0)) {
					if (allowsMetered)
						loadAppTraffic(appTraffic, appIds, range, true, false, noncellular, roaming, processState, screenState, profileId);
					if (allowsUnmetered)
						loadAppTraffic(appTraffic, appIds, range, false, false, noncellular, roaming, processState, screenState, profileId);
				}
			} catch (RuntimeException e) {
				// Results from tables that were already read are dropped, so no partial sums are
				// returned.
				appTraffic.clear();
				e.printStackTrace();
			}
		}
		return appTraffic;
	}

	/**
	 * These codes are stored in the carrier columns and used in buildWhereClause, so changing them
	 * would misread existing rows.
	 */
	private static int carrierToInt(CarrierType carrier) {
		int carrierInt = 0;
		switch (carrier) {
			case CARRIER_OTHER:
				carrierInt = 0;
				break;
			case CARRIER_CELLULAR:
				carrierInt = 1;
				break;
			case CARRIER_WIFI:
				carrierInt = 2;
				break;
			default:
				assert false;
		}
		return carrierInt;
	}

	/**
	 * Any stored value other than 0, 1 or 2 decodes to CARRIER_OTHER once past the assert.
	 */
	private static CarrierType intToCarrier(int value) {
		switch (value) {
			case 0:
				return CarrierType.CARRIER_OTHER;
			case 1:
				return CarrierType.CARRIER_CELLULAR;
			case 2:
				return CarrierType.CARRIER_WIFI;
		}
		assert false;
		return CarrierType.CARRIER_OTHER;
	}

	/**
	 * Stored roaming codes: UNKNOWN 0, HOME 1, ABROAD 2; intToRoaming must stay in step.
	 */
	private static int roamingToInt(RoamingState roaming) {
		int roamingInt = 0;
		switch (roaming) {
			case ROAMING_UNKNOWN:
				roamingInt = 0;
				break;
			case ROAMING_HOME:
				roamingInt = 1;
				break;
			case ROAMING_ABROAD:
				roamingInt = 2;
				break;
			default:
				assert false;
		}
		return roamingInt;
	}

	/**
	 * Unknown codes fall back to ROAMING_UNKNOWN.
	 */
	private static RoamingState intToRoaming(int value) {
		switch (value) {
			case 0:
				return RoamingState.ROAMING_UNKNOWN;
			case 1:
				return RoamingState.ROAMING_HOME;
			case 2:
				return RoamingState.ROAMING_ABROAD;
		}
		assert false;
		return RoamingState.ROAMING_UNKNOWN;
	}

	private static int boolToInt(boolean bool) {
		return bool ? 1 : 0;
	}

	/**
	 * Used for fg, where anything other than 1 counts as background.
	 */
	private static boolean intIsTrue(int intValue) {
		return intValue == 1;
	}

	/**
	 * Packs two flags for the states table: bit value 1 for the first argument and 8 for the
	 * second.
	 */
	private static int savingsFlags(boolean compressed, boolean savingsOn) {
		int flags = compressed ? 1 : 0;
		if (savingsOn) {
			flags |= 8;
		}
		return flags;
	}

	private static int boolToBit(boolean flag) {
		return flag ? 1 : 0;
	}

	/**
	 * These tests read the bits written by savingsFlags; other bits are ignored.
	 */
	private static boolean hasCompressedFlag(int flags) {
		return (flags & 1) != 0;
	}

	private static boolean hasSavingsFlag(int flags) {
		return (flags & 8) != 0;
	}

	/**
	 * Used for the savings bit; values other than 0 and 1 fail the assert when assertions are
	 * enabled, and otherwise read as false.
	 */
	private static boolean intToBool(int intValue) {
		assert (intValue == 1 || intValue == 0);
		return intValue == 1;
	}

	/**
	 * Builds a literal WHERE clause with values inlined instead of bound, ANDing one group per
	 * active filter. Example: apps {5}, range [100, 200), carriers {1}, imsi 3 gives " WHERE
	 * (appid = 5) AND (time >= 100 AND time < 200) AND (carrier = 1) AND (imsi = 3)". With no
	 * filters it returns "".
	 */
	private String buildWhereClause(Set appIds, TimeRange range, Set carriers, Set roamings, ProcessState processState, boolean compressed, TriState savingsOn, int imsiId) {
		List ands = new ArrayList(4);
		String where = "";
		// A null appIds means all apps; each id becomes one OR term.
		if (appIds != null) {
			List ors = new ArrayList(appIds.size());
			for (Iterator iterator = appIds.iterator(); iterator.hasNext(); ) {
				ors.add("appid = " + Integer.toString((Integer)iterator.next()));
			}
			String ors_string = "(" + TextUtils.join(" OR ", ors) + ")";
			ands.add(ors_string);
		}

		// Same half-open interval as whereTimeClause.
		if (range != null) {
			String time_start = Long.toString(range.getStart());
			String time_end = Long.toString(range.getEnd());
			String timeRangeWhere = "(time >= " + time_start + " AND time < " + time_end + ")";
			ands.add(timeRangeWhere);
		}

		if (carriers != null && !carriers.isEmpty()) {
			where = "(";
			for (Iterator iterator = carriers.iterator(); iterator.hasNext(); ) {
				where = where + "carrier = " + ((Integer)iterator.next()).toString();
				if (iterator.hasNext()) {
					where = where + " OR ";
				}
			}
			where = where + ")";
			ands.add(where);
		}

		if (roamings != null && !roamings.isEmpty()) {
			where = "(";
			for (Iterator iterator = roamings.iterator(); iterator.hasNext(); ) {
				where = where + "roaming = " + ((Integer)iterator.next()).toString();
				if (iterator.hasNext()) {
					where = where + " OR ";
				}
			}
			where = where + ")";
			ands.add(where);
		}

		if (processState != null && processState != ProcessState.ANY) {
			String stateVal = String.valueOf(processState == ProcessState.FOREGROUND ? 1 : 0);
			String fgWhere = "(fg = " + stateVal + ")";
			ands.add(fgWhere);
		}


		// Compressed tables have no savings column, so this filter is applied only to uncompressed
		// tables; ON gives savings = 1, and any other state except IGNORE gives 0.
		if (savingsOn != TriState.IGNORE && !compressed) {
			String savingsWhere;
			if (savingsOn == TriState.ON) {
				savingsWhere = "(savings = 1)";
			} else {
				savingsWhere = "(savings = 0)";
			}
			ands.add(savingsWhere);
		}

		// -1 means rows from every imsi; any other value, including 0, limits results to that id.
		if (imsiId != -1) {
			where = "(imsi = " + Integer.toString(imsiId) + ")";
			ands.add(where);
		}

		where = "";
		// The leading space lets the clause be appended straight after the table name.
		if (!ands.isEmpty()) {
			where = " WHERE ";
			for (int i = 0; i < ands.size(); i++) {
				where = where + (String)ands.get(i);
				if (i + 1 < ands.size()) {
					where = where + " AND ";
				}
			}
		}

		return where;
	}

	/**
	 * true collects the codes of carriers that isNonCellular accepts, and false collects cellular
	 * ones. A null array gives null, meaning no filter.
	 */
	private static final Set carrierSet(CarrierType[] carriers, boolean cellular) {
		Set set = null;
		if (carriers != null) {
			set = new HashSet();
			for (CarrierType curCarrier : carriers) {
				boolean notCellular = isNonCellular(curCarrier);
				if ((cellular && notCellular) || (!cellular && !notCellular))
					set.add(carrierToInt(curCarrier));
			}
		}
		// An empty result turns into null, which callers read as "no carriers on this side", e.g.
		// only CELLULAR asked with true.
		return (set == null || !set.isEmpty()) ? set : null;
	}

	/**
	 * Converts the roaming filter to stored codes; a null or empty array gives null, which means
	 * no roaming filter.
	 */
	private final Set roamingSet(RoamingState[] roamings) {
		Set set = null;
		if (roamings != null) {
			set = new HashSet();
			for (RoamingState roaming : roamings)
				set.add(roamingToInt(roaming));
		}
		return (set == null || !set.isEmpty()) ? set : null;
	}

	/**
	 * Totals over one table for the given filters; the column choice and original = received rule
	 * are the same as in loadAppTraffic.
	 */
	private TrafficTotals sumTraffic(Set appIds,
									  TimeRange range,
									  boolean compressed,
									  boolean metered,
									  Set carriers,
									  Set roamings,
									  ProcessState processState,
									  TriState savingsOn,
									  int imsiId) {

		String where = buildWhereClause(appIds, range, carriers, roamings, processState, compressed, savingsOn, imsiId);

		String query = fillTableName(compressed
						? "SELECT SUM(received) AS received, SUM(original) AS original, SUM(sent) AS sent FROM %TABLE%"
						: "SELECT SUM(received) AS received, SUM(sent) AS sent FROM %TABLE%",
						getTableName(compressed, metered))
				+ where;
		Cursor cursor = getReadable().rawQuery(query, null);
		long received = 0;
		long original = 0;
		long sent = 0;
		try {
			// An aggregate query without GROUP BY gives one row, and the zeros set above are kept
			// only if the cursor has none.
			if (cursor.moveToFirst()) {
				received = cursor.getLong(cursor.getColumnIndex("received"));
				original = received;
				if (compressed) {
					original = cursor.getLong(cursor.getColumnIndex("original"));
				}
				sent = cursor.getLong(cursor.getColumnIndex("sent"));
			}
		} finally {
			cursor.close();
		}
		return new TrafficTotals(received, original, sent);
	}

	/**
	 * Same table fan-out as getAppTraffic, but sums everything into one TrafficTotals.
	 */
	public TrafficTotals getTrafficTotals(TimeRange range, TrafficFilter filter) {
		TrafficTotals trafficTotals = new TrafficTotals(0, 0, 0);
		Set appIds = TrafficFilter.getUids(filter);
		boolean allowsMetered = TrafficFilter.allowsMetered(filter);
		boolean allowsUnmetered = TrafficFilter.allowsUnmetered(filter);
		TriState screenState = TrafficFilter.getScreenState(filter);
		CarrierType[] carriers = TrafficFilter.getBearers(filter);
		RoamingState[] roamings = TrafficFilter.getCarriers(filter);
		ProcessState processState = TrafficFilter.getProcessState(filter);

		int profileId = TrafficFilter.getProfileId(filter);
		assert (allowsMetered || allowsUnmetered);
		if (allowsMetered || allowsUnmetered) {
			Set cellular = carrierSet(carriers, true);
			Set noncellular = carrierSet(carriers, false);
			Set roaming = roamingSet(roamings);

			try {
				if ((carriers == null) || (cellular != null && !cellular.isEmpty()) || (carriers != null && carriers.length == 0)) {
					if (allowsMetered)
						trafficTotals.addTotals(sumTraffic(appIds, range, true, true, cellular, roaming, processState, screenState, profileId));
					if (allowsUnmetered)
						trafficTotals.addTotals(sumTraffic(appIds, range, false, true, cellular, roaming, processState, screenState, profileId));
				}

				if ((carriers == null) || (noncellular != null && !noncellular.isEmpty()) || (carriers != null && carriers.length == 0)) {

					if (allowsMetered)
						trafficTotals.addTotals(sumTraffic(appIds, range, true, false, noncellular, roaming, processState, screenState, profileId));
					if (allowsUnmetered)
						trafficTotals.addTotals(sumTraffic(appIds, range, false, false, noncellular, roaming, processState, screenState, profileId));
				}
			} catch (RuntimeException e) {
				// On any query error the totals go back to zero, so a partial sum is never
				// returned.
				trafficTotals.set(0, 0, 0);
				e.printStackTrace();
			}
		}
		return trafficTotals;
	}

	/**
	 * Turns each row of one table into a TrafficRecord and adds it to map under its bucket time.
	 */
	private void loadTrafficRecords(Map map,
									Set appIds,
									TimeRange range,
									boolean compressed,
									boolean metered,
									Set carriers,
									Set roamings,
									ProcessState processState,
									TriState screenOn,
									int imsiId) {

		String where = buildWhereClause(appIds, range, carriers, roamings, processState, compressed, screenOn, imsiId);

		String query = fillTableName(compressed
						? "SELECT appid, time, fu_time, lu_time, carrier, roaming, fg, received, original, sent FROM %TABLE%"
						: "SELECT appid, time, fu_time, lu_time, carrier, roaming, fg, savings, received, sent FROM %TABLE%"
						, getTableName(compressed, metered))
				+ where;
		Cursor cursor = getReadable().rawQuery(query, null);

		try {
			if (cursor.moveToFirst()) {
				do {

					long time = cursor.getLong(cursor.getColumnIndex("time"));
					long firstTime = cursor.getLong(cursor.getColumnIndex("fu_time"));
					long lastTime = cursor.getLong(cursor.getColumnIndex("lu_time"));

					// Use times are clamped into [start, end - 1], e.g. range [1000, 2000) turns
					// fu_time 900 into 1000 and lu_time 2500 into 1999.
					if (range != null) {
						firstTime = Math.max(Math.min(firstTime, range.getEnd() - 1), range.getStart());
						lastTime = Math.max(Math.min(lastTime, range.getEnd() - 1), range.getStart());
					}

					long received = cursor.getLong(cursor.getColumnIndex("received"));
					long original = received;
					if (compressed) {
						original = cursor.getLong(cursor.getColumnIndex("original"));
					}
					long sent = cursor.getLong(cursor.getColumnIndex("sent"));

					boolean savingsOn = true;
					if (!compressed) {
						savingsOn = intToBool(cursor.getInt(cursor.getColumnIndex("savings")));
					}

					// Compressed rows get the fixed savings code 3; for uncompressed rows the
					// stored bit is converted with RecordKey.toInt.
					int savings = compressed ? 3 : WebMonitors.RecordKey.toInt(savingsOn);
					WebMonitors.RecordKey key = new WebMonitors.RecordKey(
							cursor.getInt(cursor.getColumnIndex("appid")),
							intToCarrier(cursor.getInt(cursor.getColumnIndex("carrier"))),
							intToRoaming(cursor.getInt(cursor.getColumnIndex("roaming"))),
							intIsTrue(cursor.getInt(cursor.getColumnIndex("fg"))),
							savings,
							received,
							original,
							sent);

					// addTo decides how records with the same key and time are merged into map.
					new TrafficRecord(firstTime, lastTime, key, false).addTo(map, time, false);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Raw per-bucket records for a range and filter, built from the same four-way table fan-out as
	 * getAppTraffic; any error returns an empty map.
	 */
	public Map getTrafficRecords(TimeRange range, TrafficFilter filter) {
		Map map = new HashMap();
		Set appIds = TrafficFilter.getUids(filter);
		boolean allowsMetered = TrafficFilter.allowsMetered(filter);
		boolean allowsUnmetered = TrafficFilter.allowsUnmetered(filter);
		TriState screenState = TrafficFilter.getScreenState(filter);
		CarrierType[] carriers = TrafficFilter.getBearers(filter);
		RoamingState[] roamings = TrafficFilter.getCarriers(filter);
		ProcessState processState = TrafficFilter.getProcessState(filter);
		int profileId = TrafficFilter.getProfileId(filter);

		assert (allowsMetered || allowsUnmetered);
		if (allowsMetered || allowsUnmetered) {
			Set cellular = carrierSet(carriers, true);
			Set noncellular = carrierSet(carriers, false);
			Set roaming = roamingSet(roamings);
			try {
				if ((carriers == null) || (cellular != null && !cellular.isEmpty()) || (carriers != null && carriers.length == 0)) {
					if (allowsMetered) {
						loadTrafficRecords(map, appIds, range, true, true, cellular, roaming, processState, screenState, profileId);
					}
					if (allowsUnmetered) {
						loadTrafficRecords(map, appIds, range, false, true, cellular, roaming, processState, screenState, profileId);
					}
				}

				if ((carriers == null) || (noncellular != null && !noncellular.isEmpty()) || (carriers != null && carriers.length == 0)) {
					if (allowsMetered) {
						loadTrafficRecords(map, appIds, range, true, false, noncellular, roaming, processState, screenState, profileId);
					}
					if (allowsUnmetered) {
						loadTrafficRecords(map, appIds, range, false, false, noncellular, roaming, processState, screenState, profileId);
					}
				}
			} catch (RuntimeException e) {
				map.clear();
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Rebuilds the network-state timeline for a range. It is sorted, it begins at the range start
	 * with the state in force then, and if no earlier state exists it begins with a default one.
	 * An empty list stays empty unless a state from before the range is found.
	 */
	public List getStates(TimeRange range) {
		List states = new ArrayList();
		Cursor cursor = null;

		CobrandingManager coBrandingManager = CobrandingManager.getInstance(context);
		OperatorBranding loadedBranding = null;

		try {
			String query = "SELECT time, carrier, roaming, savings, cobranding FROM " +
					STATES_TABLE + whereTimeClause(range);
			cursor = getReadable().rawQuery(query, timeRangeArgs(range));
			if (cursor.moveToFirst()) {
				do {
					int savings = cursor.getInt(cursor.getColumnIndex("savings"));
					String couHash = cursor.getString(cursor.getColumnIndex("cobranding"));
					// The branding is looked up again only when the hash differs from the previous
					// row's, so runs of equal hashes share one lookup.
					if ( (loadedBranding == null) || !StringUtils.equalsNullSafe(loadedBranding.getHash(), couHash) )
						loadedBranding = coBrandingManager.getCoBranding(couHash);
					states.add(new NetworkState(cursor.getLong(cursor.getColumnIndex("time")),
							intToCarrier(cursor.getInt(cursor.getColumnIndex("carrier"))),
							intToRoaming(cursor.getInt(cursor.getColumnIndex("roaming"))),
							loadedBranding,
							hasCompressedFlag(savings),
							hasSavingsFlag(savings)));
				} while (cursor.moveToNext());
			}
		} catch (RuntimeException e) {
			states.clear();
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}


		// Sorting happens before the prepends below; they carry times at or before every row from
		// the query, since those rows have time >= range start.
		Collections.sort(states, NetworkTypes.STATE_COMPARATOR);

		// If the current state was changed before the range started, it wont
		// be picked up by the above query. So fetch the value before the range.
		boolean insertFirstState = true;
		if (range != null) {
			try {
				// The last inserted state before the range, by _id rather than time, is moved
				// forward to the range start.
				String query = "SELECT time, carrier, roaming, savings, cobranding FROM " +
						STATES_TABLE + " WHERE time < ? ORDER BY _id DESC LIMIT 1";
				cursor = getReadable().rawQuery(query, new String[] {Long.toString(range.getStart())});
				if (cursor.moveToFirst()) {
					int savings = cursor.getInt(cursor.getColumnIndex("savings"));
					String couHash = cursor.getString(cursor.getColumnIndex("cobranding"));

					states.add(0, new NetworkState(range.getStart(),
							intToCarrier(cursor.getInt(cursor.getColumnIndex("carrier"))),
							intToRoaming(cursor.getInt(cursor.getColumnIndex("roaming"))),
							coBrandingManager.getCoBranding(couHash),
							hasCompressedFlag(savings),
							hasSavingsFlag(savings)));
					insertFirstState = false;
				}
			} catch (RuntimeException e) {
				// A failure here also throws away the states already read, so the method returns
				// an empty list.
				states.clear();
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Default first state: OTHER carrier, HOME roaming, default branding, both flags off, at
		// the range start or at the first state's own time.
		if (insertFirstState && !states.isEmpty()) {
			// Default state at start time.
			states.add(0, new NetworkState((range != null) ? range.getStart() : ((NetworkState)states.get(0)).timestamp,
					CarrierType.CARRIER_OTHER, RoamingState.ROAMING_HOME,
					CobrandingManager.defaultCoBranding(),
					false, false));
		}
		return states;
	}

	/**
	 * Returns the cobranding hash of the latest state at or before dateTime, by time; null if none
	 * exists or the query fails.
	 */
	public String getCobrandingAt(long dateTime) {
		Cursor cursor = null;
		try {
			String query = "SELECT cobranding FROM " + STATES_TABLE +
					" WHERE time <= ? ORDER BY time DESC LIMIT 1";

			cursor = getReadable().rawQuery(query, new String[]{Long.toString(dateTime)});
			if (cursor.moveToFirst())
				return cursor.getString(0);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Foreground seconds per app between fromTime and toTime, both inclusive, over all four
	 * tables.
	 */
	public SparseIntArray getForegroundSeconds(long fromTime, long toTime) {
		Map map = new HashMap();
		collectForeground(map, TRAFFIC_TABLE_FREE_COMPRESSED, fromTime, toTime);
		collectForeground(map, TRAFFIC_TABLE_FREE_UNCOMPRESSED, fromTime, toTime);
		collectForeground(map, TRAFFIC_TABLE_COMPRESSED, fromTime, toTime);
		collectForeground(map, TRAFFIC_TABLE_UNCOMPRESSED, fromTime, toTime);

		SparseIntArray array = new SparseIntArray();
		for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry pair = (Map.Entry)it.next();
			int appId = (Integer)((Pair)pair.getKey()).first;
			TimeSpan span = (TimeSpan)pair.getValue();
			// Each (app, bucket) span counts once, even if rows for it sit in several tables, and
			// is truncated to whole seconds before adding, e.g. spans 5000 to 40000 ms and 0 to
			// 1999 ms give 35 + 1 = 36.
			array.put(appId, (int)(((Long)span.lastUse - (Long)span.firstUse) / 1000) + array.get(appId));
		}
		return array;
	}

	/**
	 * Merges foreground rows of one table into map, widening each (appId, bucket time) span to the
	 * earliest fu_time and latest lu_time.
	 */
	public void collectForeground(Map map, String tableName, long fromTime, long toTime) {
		String query = fillTableName("SELECT appid, time, fu_time, lu_time " +
				"FROM %TABLE% WHERE fg = 1 AND ? <= time AND time <= ?", tableName);
		String[] args = new String[] {Long.toString(fromTime), Long.toString(toTime)};
		Cursor cursor = null;
		try {
			cursor = getReadable().rawQuery(query, args);
			while (cursor.moveToNext()) {
				int appId = cursor.getInt(cursor.getColumnIndex("appid"));
				long time = cursor.getLong(cursor.getColumnIndex("time"));
				long firstTime = cursor.getLong(cursor.getColumnIndex("fu_time"));
				long lastTime = cursor.getLong(cursor.getColumnIndex("lu_time"));
				// Pair compares first and second with equals, so rows with the same app and bucket
				// from different tables land on the same entry.
				Pair key = new Pair(appId, time);
				TimeSpan entry = (TimeSpan)map.get(key);
				if (entry == null) {
					map.put(key, new TimeSpan(firstTime, lastTime));
				} else {
					entry.firstUse = Math.min((Long)entry.firstUse, firstTime);
					entry.lastUse = Math.max((Long)entry.lastUse, lastTime);
				}
			}
		} catch (Exception e) {
			// Any error ends this table early, keeping the spans already merged, and
			// getForegroundSeconds carries on with the next table.
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Mutable span of boxed Long values in milliseconds, widened in place as more rows are merged.
	 */
	private static class TimeSpan {
		public Object firstUse;
		public Object lastUse;

		public TimeSpan(Object firstUse, Object lastUse) {
			this.firstUse = firstUse;
			this.lastUse = lastUse;
		}
	}
}

/*
 * Opens boost.db through SQLiteOpenHelper and hands table creation and migration to
 * TrafficDatabase.
 */
package com.opera.max.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BoostDatabaseHelper extends SQLiteOpenHelper {

	private static final String DatabaseName = "boost.db";
	/**
	 * Raising this number makes the next open call onUpgrade, with the stored version as
	 * oldVersion.
	 */
	private static final int DatabaseVersion = 12;

	public BoostDatabaseHelper(Context context) {
		super(context, DatabaseName, null, DatabaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TrafficDatabase.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		TrafficDatabase.upgradeTables(db, oldVersion, newVersion);
	}
}

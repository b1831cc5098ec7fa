/*
 * Holds the open helper and two database handles, which stay null until open() runs.
 */
package com.opera.max.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.opera.max.util.EventBus;

public class DatabaseManager {

	private BoostDatabaseHelper helper;
	private SQLiteDatabase writableDb;
	private SQLiteDatabase readableDb;

	protected DatabaseManager(Context context) {
		this.helper = new BoostDatabaseHelper(context);
	}

	protected void open() {
		this.writableDb = helper.getWritableDatabase();
		this.readableDb = helper.getReadableDatabase();

		// Posted only after both handles are assigned, so subscribers can call getWritable and
		// getReadable.
		EventBus.post(new PostOpenTask());
	}

	protected SQLiteDatabase getWritable() {
		return writableDb;
	}

	protected SQLiteDatabase getReadable() {
		return readableDb;
	}
}

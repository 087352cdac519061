/*
 * Opens, or on first use creates, the miretra.db SQLite database at version 1, and creates the
 * FESTIVAL_INFO table the first time.
 */
package com.miretra.async;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: FESTIVAL_INFO holds the heading and description of the child choice of
 * each parent app, by its APP_ID.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "miretra.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE FESTIVAL_INFO (ID INTEGER PRIMARY KEY, CHILD_SELECT_HEADING TEXT, CHILD_SELECT_DESC TEXT)");
	}

	/**
	 * Left empty: because the version is fixed at 1, an existing database keeps the table as it
	 * was first created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

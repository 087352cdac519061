/*
 * Reads the FESTIVAL_INFO row whose ID equals the "id" entry of the given values and passes the
 * open cursor to the callback. run() does this synchronously on whichever thread calls it, and the
 * action argument is not kept.
 */
package com.miretra.async;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Runs one query on the app's database and hands its result to the callback, on the calling
 * thread.
 */
public class AsyncCRUD implements Runnable {

	public enum CRUD_ACTION { QUERY }

	public enum QUERY_ID { GET_FESTIVAL_INFO }

	private final Context			context;
	private final AsyncCRUDCallback	callback;
	private final QUERY_ID			queryId;
	private final ContentValues		values;

	public AsyncCRUD(Context context, AsyncCRUDCallback callback, CRUD_ACTION action, QUERY_ID queryId,
			ContentValues values) {
		this.context = context;
		this.callback = callback;
		this.queryId = queryId;
		this.values = values;
	}

	@Override
	public void run() {
		// A new helper is made on each run and is closed at the end, together with the cursor.
		DBHelper helper = new DBHelper(context);
		// GET_FESTIVAL_INFO is the one query: the festival info row of the app whose ID is "id".
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT CHILD_SELECT_HEADING, CHILD_SELECT_DESC FROM FESTIVAL_INFO WHERE ID = ?",
				new String[] { values.getAsString("id") });
		// The cursor is closed as soon as the callback returns, so the callback must read its
		// columns before it returns.
		callback.doAsyncCRUDCallback(queryId, cursor, values);
		cursor.close();
		helper.close();
	}
}

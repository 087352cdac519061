/*
 * Receives a finished query's id, its open cursor and its input values.
 */
package com.miretra.async;

import android.content.ContentValues;
import android.database.Cursor;

public interface AsyncCRUDCallback {

	void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv);
}

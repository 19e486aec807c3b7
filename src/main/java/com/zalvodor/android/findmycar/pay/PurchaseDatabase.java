/*
 * Local SQLite record of billing results, one row per order id holding its product, state, time
 * and payload. ResponseHandler writes each answer here through updatePurchase, and
 * hasPurchasedAnyItem tells whether any order is currently PURCHASED.
 */
package com.zalvodor.android.findmycar.pay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own record of purchases: one row an order with its product and state.
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";

	private static final String HISTORY_ORDER_ID_COL = "_id";
	private static final String HISTORY_STATE_COL = "state";
	private static final String HISTORY_PRODUCT_ID_COL = "productId";
	private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

	private final DatabaseHelper mDatabaseHelper;
	/**
	 * Opened in the constructor, which creates the file and the table on first use; close releases
	 * it through the helper.
	 */
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Stores the order, replacing an earlier row of the same order id.
	 */
	public synchronized void updatePurchase(String orderId, String productId,
			Consts.PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_ORDER_ID_COL, orderId);
		values.put(HISTORY_PRODUCT_ID_COL, productId);
		// The state is stored as the enum's ordinal (PURCHASED 0, CANCELED 1, REFUNDED 2), so
		// reordering PurchaseState would change what stored rows mean.
		values.put(HISTORY_STATE_COL, state.ordinal());
		values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		// The order id is the primary key, so replace overwrites an earlier row of the same order.
		// A refund of order "order1" turns its PURCHASED row into REFUNDED.
		mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
	}

	/**
	 * True while any order is in the state PURCHASED.
	 */
	public boolean hasPurchasedAnyItem() {
		// It compares against the ordinal as a string, and only the count of rows is needed.
		Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, null, HISTORY_STATE_COL + " = ?",
				new String[] { String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) }, null, null, null);
		boolean any = cursor.getCount() > 0;
		cursor.close();
		return any;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet.
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "(" + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
					+ HISTORY_STATE_COL + " INTEGER, " + HISTORY_PRODUCT_ID_COL + " TEXT, "
					+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " + HISTORY_PURCHASE_TIME_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}

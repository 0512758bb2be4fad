/*
 * Opens the expense database through SQLiteOpenHelper, which calls onCreate to build the
 * categories and expenses tables on first open, and onUpgrade when the stored version is below
 * DB_VERSION.
 */
package com.weltetra.android.expenses.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ExpenseDatabase extends SQLiteOpenHelper {

	private static final String LOG_TAG = "Expense.ExpenseDatabase";

	public static final String DB_NAME = "expense.db";
	/**
	 * Raising this value makes the helper run onUpgrade, which drops all stored data.
	 */
	public static final int DB_VERSION = 1;

	public ExpenseDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		context.getResources();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(LOG_TAG, "onCreate");

		db.execSQL("CREATE TABLE " + Categories.TABLE_NAME + " ("
				+ Categories._ID + " INTEGER PRIMARY KEY, "
				+ Categories.NAME + " TEXT, "
				+ Categories.COLOR + " INTEGER)");
		Log.i(LOG_TAG, "Table " + Categories.TABLE_NAME + " created");

		// No foreign key is declared, so SQLite does not check _category_id values against the
		// categories table.
		db.execSQL("CREATE TABLE " + Expenses.TABLE_NAME + " ("
				+ Expenses._ID + " INTEGER PRIMARY KEY, "
				+ Expenses._CATEGORY_ID + " LONG, "
				+ Expenses.ITEM + " TEXT, "
				+ Expenses.PRICE + " DOUBLE, "
				+ Expenses.TIME + " LONG)");
		Log.i(LOG_TAG, "Table " + Expenses.TABLE_NAME + " created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(LOG_TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// Drops both tables, losing every stored row, then rebuilds the current schema through
		// onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + Categories.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + Expenses.TABLE_NAME);
		onCreate(db);
	}
}

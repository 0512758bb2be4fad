/*
 * Constants naming the expenses table and its columns, which ExpenseDatabase uses to build that
 * table; _ID comes from BaseColumns.
 */
package com.weltetra.android.expenses.db;

import android.provider.BaseColumns;

public class Expenses implements BaseColumns {

	public static final String TABLE_NAME = "expenses";
	public static final String _CATEGORY_ID = "_category_id";
	public static final String ITEM = "item";
	public static final String PRICE = "price";
	public static final String TIME = "time";
	
	public static final int NONE = 0;
}

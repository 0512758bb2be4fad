/*
 * Constants naming the categories table and its name and color columns, with the _ID key column
 * inherited from BaseColumns.
 */
package com.weltetra.android.expenses.db;

import android.provider.BaseColumns;

public class Categories implements BaseColumns {

	public static final String TABLE_NAME = "categories";
	public static final String NAME = "name";
	public static final String COLOR = "color";
	public static final int UNCATEGORIZED = 0;
	public static final int NONE = 1;

}

/*
 * String constants used as preference keys, plus the choices offered for the sort option.
 */
package com.weltetra.android.expenses;

/**
 * key values for preferences
 */
public class Prefs {
	
	public static String KEY_TUTORIAL = "Prefs.KEY_TUTORIAL";
	public static String KEY_SORT_OPTION = "Prefs.KEY_SORT_OPTION";
	public static String KEY_SHOW_DECIMAL_PLACES = "Prefs.KEY_SHOW_DECIMAL";
	public static String KEY_EXPORT = "Prefs.KEY_EXPORT";
	public static String KEY_IMPORT = "Prefs.KEY_IMPORT";
	public static String KEY_EXPORT_CSV = "Prefs.KEY_EXPORT_CSV";
	
	public static String VALUE_BY_SUBMIT_ORDER_DESC = "Prefs.VALUE_BY_SUBMIT_ORDER_DESC";
	public static String VALUE_BY_SUBMIT_ORDER_ASC = "Prefs.VALUE_BY_SUBMIT_ORDER_ASC";
	public static String VALUE_BY_PRICE_ASC = "Prefs.VALUE_BY_PRICE_ASC";
	public static String VALUE_BY_PRICE_DESC = "Prefs.VALUE_BY_PRICE_DESC";
	public static String VALUE_BY_CATEGORY = "Prefs.VALUE_BY_CATEGORY";
	
}

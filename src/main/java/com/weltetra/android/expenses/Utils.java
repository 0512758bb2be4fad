/*
 * Static helpers used across the screens: shake and vibrate feedback, calendar-day checks, date
 * and currency formatting, seeding default categories, a category list adapter and the
 * demo-version dialog. Money formatting and parsing both read the process-wide sShowDecimal flag
 * that setShowDecimalPlaces sets, so every screen sees one display mode.
 */
package com.weltetra.android.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SimpleCursorAdapter;

import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;

public class Utils {
	private static final String LOG_TAG = "Expense.Utils";

	private static final boolean IS_DEMO = false;

	/**
	 * Process-wide and false until setShowDecimalPlaces is called, so amounts show whole units
	 * until then.
	 */
	private static boolean sShowDecimal = false;

	public static void performShake(Context context, View v) {
		performShake(context, v, null);
	}

	public static void performShake(Context context, View v,
			Animation.AnimationListener listener) {
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		if (listener != null) {
			shake.setAnimationListener(listener);
		}
		v.startAnimation(shake);
	}

	public static void performVibrate(Activity activity) {
		((Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25); // 25ms
	}

	/**
	 * Compares day of year and year only, so any two moments on the same calendar date match.
	 */
	public static boolean isToday(Calendar date) {
		Calendar today = Calendar.getInstance();

		return today.get(Calendar.DAY_OF_YEAR) == date
				.get(Calendar.DAY_OF_YEAR)
				&& today.get(Calendar.YEAR) == date.get(Calendar.YEAR);
	}

	/**
	 * The new date keeps the current time of day, so today's date is not in the future while
	 * tomorrow's is; monthOfYear is zero-based as in Calendar.
	 */
	public static boolean isFuture(int year, int monthOfYear, int dayOfMonth) {
		Calendar today = Calendar.getInstance();

		Calendar newDate = (Calendar) today.clone();
		newDate.set(year, monthOfYear, dayOfMonth);

		return newDate.compareTo(today) > 0;
	}

	public static String getLongDate(Context context, Calendar cal) {
		java.text.DateFormat df = DateFormat.getLongDateFormat(context);
		return df.format(cal.getTime());
	}

	public static CharSequence getYear(Context context, Calendar cal) {
		final CharSequence yearFormat = "yyyy";
		return DateFormat.format(yearFormat, cal);
	}

	public static CharSequence getMonth(Context context, Calendar cal) {
		final CharSequence monthFormat = "MMMM, yyyy";
		return DateFormat.format(monthFormat, cal);
	}

	/**
	 * Uses the default locale's currency; with decimals off the fraction digits drop to zero, so
	 * 12.6 shows as 13 in whole units.
	 */
	public static CharSequence numberToMoney(double number) {
		NumberFormat formater = NumberFormat.getCurrencyInstance();

		if (!sShowDecimal) {
			formater.setMaximumFractionDigits(0);
		}

		return formater.format(number);
	}

	/**
	 * Throws ParseException when the start of the string does not match the locale's currency
	 * format.
	 */
	public static double moneyToNumber(String money) throws ParseException {
		NumberFormat formater = NumberFormat.getCurrencyInstance();

		if (!sShowDecimal) {
			formater.setMaximumFractionDigits(0);
		}

		return formater.parse(money).doubleValue();
	}

	/**
	 * The percent format scales by 100, e.g. 0.25 becomes 25%.
	 */
	public static CharSequence numberToPercent(double number) {
		NumberFormat formater = NumberFormat.getPercentInstance();

		return formater.format(number);
	}

	public static void setShowDecimalPlaces(boolean show) {
		sShowDecimal = show;
	}

	/**
	 * Seeds the categories table only when the query finds no rows. Names and colors come from
	 * parallel resource arrays, and a name with no color at its index gets category_none; for
	 * example three names and two colors give the third category the default color.
	 */
	public static void loadDefautCategoriesIfNeed(final Context context,
			final ExpenseDatabase dbHelper) {
		Log.d(LOG_TAG, "loadDefautCategoriesIfNeed");
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor c = db.query("categories",
				new String[] { "_id" }, null, null, null,
				null, null);

		if (c != null && c.getCount() > 0) {
			c.close();

			return;
		}

		c.close();

		Log.d(LOG_TAG, "No categories, laod default...");
		Resources res = context.getResources();

		String[] categories = res.getStringArray(R.array.default_categories);
		TypedArray colors = res.obtainTypedArray(R.array.default_category_colors);
		int defaultColor = res.getColor(R.color.category_none);

		Log.d(LOG_TAG, "categories: " + categories.length + ", colors: "
				+ colors.length());

		int count = categories.length;
		for (int i = 0; i < count; i++) {
			String category = categories[i];
			int color;

			if (i < colors.length()) {
				color = colors.getColor(i, defaultColor);
			} else {
				color = defaultColor;
			}

			ContentValues values = new ContentValues();
			values.put("name", category);
			values.put("color", color);

			long id = db.insert("categories",
					"_id", values);

			Log.d(LOG_TAG, "insert category: " + id + ", values: " + values
					+ ", color: #" + Integer.toHexString(color));
		}
		// Returns the TypedArray to the resources for reuse; it must not be read after this.
		colors.recycle();

	}

	/**
	 * Binds the color and name columns to the two views in that order; the cursor needs both
	 * columns plus _id, which SimpleCursorAdapter requires, and CategoryListBinder does the
	 * binding of each value.
	 */
	public static SimpleCursorAdapter createCategoryAdapter(Context context,
			Cursor cursor, int layout) {
		final String[] from = { "color",
				"name" };

		final int[] to = { R.id.category_color, R.id.category_name };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, layout,
				cursor, from, to);

		adapter.setViewBinder(new CategoryListBinder());

		return adapter;
	}

	/**
	 * IS_DEMO is a constant false, so this always returns false.
	 */
	public static boolean isDemoVersion() {
		return IS_DEMO;
	}

	/**
	 * The negative button opens the market_link string with ACTION_VIEW from the given context;
	 * the positive button only closes the dialog.
	 */
	public static AlertDialog getDemoDialog(final Context context) {

		AlertDialog dialog = new AlertDialog.Builder(context).setIcon(
				android.R.drawable.ic_dialog_info).setTitle(
				R.string.information).setMessage(R.string.demo_version)
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(
						R.string.get_full_version,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent();
								i.setAction(Intent.ACTION_VIEW);
								i.setData(Uri.parse(context
										.getString(R.string.market_link)));
								context.startActivity(i);
							}
						}).create();

		return dialog;
	}

}

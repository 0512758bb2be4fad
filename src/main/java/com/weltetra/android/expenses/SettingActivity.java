/*
 * Settings screen that binds the decimal-places checkbox and the sort-order list to shared
 * preferences, opens the tutorial, and exports or imports expense data on external storage once it
 * is mounted. Export and import each set the shared title and message strings, show a spinner
 * dialog and start a worker thread that holds its own database reference. The worker's completion
 * callback posts a delayed message to mHandler, which dismisses the spinner and shows the success
 * or fail dialog built from those strings. Dialogs go through showDialog ids: onCreateDialog
 * builds each one and onPrepareDialog refreshes its text when a cached one is reused.
 */
package com.weltetra.android.expenses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private static final String LOG_TAG = "Expense.SettingActivity";

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog both switch on them, so each
	 * must stay distinct.
	 */
	static final int SD_CARD_DIALOG_ID = 0;
	static final int PROGRESS_DIALOG_ID = 1;
	static final int SUCCESS_DIALOG_ID = 2;
	static final int FAIL_DIALOG_ID = 3;
	static final int LIST_DIALOG_ID = 4;
	static final int NO_FILE_FOUND_DIALOG_ID = 5;

	/**
	 * Import lists only names ending in this suffix, so files written by the CSV export are never
	 * offered for import.
	 */
	private static final String XML_FILE_EXTENSION = ".expenses";
	private static final String CSV_FILE_EXTENSION = ".csv";

	/**
	 * exportFile treats any value other than FORMAT_XML as CSV, both for the extension and for the
	 * worker thread.
	 */
	private static final int FORMAT_XML = 0;
	private static final int FORMAT_CSV = 1;

	/**
	 * Message codes posted by the worker callbacks and handled by mHandler.
	 */
	private static final int MSG_DISMISS_PROGRESS_SUCCESS = 0;
	private static final int MSG_DISMISS_PROGRESS_FAIL = 1;

	/**
	 * Shared dialog text: it is assigned before showDialog and read when the dialog is built or
	 * prepared, so setting it after showDialog would show stale text.
	 */
	private String mProgressTitle = "";
	private String mProgressMessage = "";
	private String mSuccessMessage = "";
	private String mFailMessage = "";

	/**
	 * Rows of the import list dialog; its click handler indexes this array by the chosen row.
	 */
	private String[] mFileList;

	/**
	 * Kept from onCreateDialog so mHandler can dismiss the spinner from outside the dialog code.
	 */
	private ProgressDialog mProgress;

	private ExpenseDatabase mDbHelper;

	/**
	 * Created on the main thread, so results posted from worker threads are handled on the UI
	 * thread, where dialogs may be touched.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// a result that arrives after onDestroy, which clears mDbHelper, has no screen to show on
			if (mDbHelper == null)
				return;

			switch (msg.what) {
			case MSG_DISMISS_PROGRESS_SUCCESS:
				// The spinner may already be gone, so it is dismissed only while showing; the
				// result dialog then uses the messages prepared before the work started.
				if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();

				showDialog(SUCCESS_DIALOG_ID);
				break;
			case MSG_DISMISS_PROGRESS_FAIL:
				if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();

				showDialog(FAIL_DIALOG_ID);
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		final SharedPreferences prefs = getPreferenceManager()
				.getSharedPreferences();

		CheckBoxPreference displayCheckBox = (CheckBoxPreference) findPreference(Prefs.KEY_SHOW_DECIMAL_PLACES);
		displayCheckBox.setOnPreferenceChangeListener(this);

		// With no stored value, decimals count as shown.
		final boolean checked = prefs.getBoolean(
				Prefs.KEY_SHOW_DECIMAL_PLACES, true);
		displayCheckBox.setChecked(checked);

		final ListPreference sortOption = (ListPreference) findPreference(Prefs.KEY_SORT_OPTION);

		displayCheckBox.setOnPreferenceChangeListener(this);

		// With no stored value, sorting defaults to submit order descending; the summary shows the
		// readable entry for the value.
		final String sortValue = prefs.getString(Prefs.KEY_SORT_OPTION,
				Prefs.VALUE_BY_SUBMIT_ORDER_DESC);
		sortOption.setValue(sortValue);
		sortOption.setSummary(getSortSummary(sortValue));
		sortOption.setOnPreferenceChangeListener(this);

		Preference viewTutorial = findPreference(Prefs.KEY_TUTORIAL);
		viewTutorial
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent(SettingActivity.this,
								TutorialActivity.class);
						startActivity(i);
						// finish removes settings from the back stack, so leaving the tutorial
						// does not come back here.
						finish();

						return true;
					}
				});

		Preference exportPrefs = findPreference(Prefs.KEY_EXPORT);
		exportPrefs
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						exportFile(FORMAT_XML);
						return true;
					}
				});

		Preference importPrefs = findPreference(Prefs.KEY_IMPORT);
		importPrefs
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						selectImportXML();
						return true;
					}
				});

		Preference exportCSV = findPreference(Prefs.KEY_EXPORT_CSV);
		exportCSV
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						exportFile(FORMAT_CSV);
						return true;
					}
				});


		// prepareDatabase also seeds default categories when the table is empty, so opening this
		// screen can write to the database.
		prepareDatabase();
	}

	@Override
	protected void onDestroy() {
		// Clearing mDbHelper here is what makes mHandler drop late results; worker threads still
		// hold their own database reference.
		cleanUpDatabase();

		super.onDestroy();
	}

	/**
	 * Returns true only for the two keys handled, which lets the framework store the new value;
	 * any other key is rejected unsaved. Each accepted change sets RESULT_OK so the caller learns
	 * a setting changed.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = false;
		if (Prefs.KEY_SHOW_DECIMAL_PLACES.equals(preference.getKey())) {
			CheckBoxPreference checkPrefs = (CheckBoxPreference) preference;
			Boolean show = (Boolean) newValue;
			checkPrefs.setChecked(show);

			setResult(RESULT_OK);
			ret = true;
		} else if (Prefs.KEY_SORT_OPTION.equals(preference.getKey())) {
			ListPreference sortPrefs = (ListPreference) preference;
			String value = (String) newValue;
			sortPrefs.setValue(value);

			sortPrefs.setSummary(getSortSummary(value));

			setResult(RESULT_OK);
			ret = true;
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id returns null.
		Dialog dialog = null;

		switch (id) {
		case SD_CARD_DIALOG_ID:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_warning)
					.setMessage(R.string.msg_sd_card)
					.setNegativeButton(android.R.string.ok, null).create();

			break;
		case PROGRESS_DIALOG_ID:
			ProgressDialog progress = new ProgressDialog(this);
			// Not cancelable, so it stays until mHandler dismisses it after the worker reports
			// back.
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setIndeterminate(true);
			progress.setTitle(mProgressTitle);
			progress.setMessage(mProgressMessage);
			progress
					.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

						public void onDismiss(DialogInterface dialog) {
							// Removing on dismiss drops the cached dialog, so the next showDialog
							// builds a new one and stores it in mProgress.
							removeDialog(PROGRESS_DIALOG_ID);
						}
					});

			mProgress = progress;
			dialog = progress;
			break;
		case SUCCESS_DIALOG_ID:
			dialog = new AlertDialog.Builder(this)
					.setTitle(mProgressTitle).setMessage(mSuccessMessage)
					.setNegativeButton(android.R.string.ok, null).create();

			break;
		case FAIL_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setTitle(
					mProgressTitle).setMessage(mFailMessage).setNegativeButton(
					android.R.string.ok, null).create();

			break;
		case LIST_DIALOG_ID:
			AlertDialog listDialg = new AlertDialog.Builder(this).setTitle(
					mProgressTitle).setItems(mFileList,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// For setItems the second argument is the row index, so it maps
							// straight into mFileList; choosing a row closes the list, and its
							// dismiss listener removes it so the next import rebuilds it with a
							// fresh file list.
							final String file = mFileList[whichButton];
							Log.d(LOG_TAG, "import " + file);

							doImportXML(file);
						}
					}).setNegativeButton(android.R.string.cancel, null)
					.create();

			listDialg
					.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

						public void onDismiss(DialogInterface dialog) {
							removeDialog(LIST_DIALOG_ID);
						}
					});

			dialog = listDialg;
			break;
		case NO_FILE_FOUND_DIALOG_ID:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_warning).setMessage(
							R.string.msg_no_file).setNegativeButton(
							android.R.string.ok, null).create();

			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case PROGRESS_DIALOG_ID:
			ProgressDialog progress = (ProgressDialog) dialog;
			progress.setTitle(mProgressTitle);
			progress.setMessage(mProgressMessage);
			break;
		case SUCCESS_DIALOG_ID:
			AlertDialog successDlg = (AlertDialog) dialog;
			successDlg.setTitle(mProgressTitle);
			successDlg.setMessage(mSuccessMessage);

			break;
		case FAIL_DIALOG_ID:
			AlertDialog failDlg = (AlertDialog) dialog;
			failDlg.setTitle(mProgressTitle);
			failDlg.setMessage(mFailMessage);
			break;
		}

		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Maps a stored value to its label by position in two parallel arrays, e.g. the value at index
	 * 2 of sort_values gives entry 2 of sort_entries; a value not found gives an empty summary.
	 */
	private CharSequence getSortSummary(final CharSequence value) {
		final CharSequence[] values = getResources().getTextArray(
				R.array.sort_values);
		final CharSequence[] entries = getResources().getTextArray(
				R.array.sort_entries);

		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return entries[i];
			}
		}
		return "";
	}

	/**
	 * When storage is not mounted, only the warning dialog appears and no export starts.
	 */
	private void exportFile(final int fileType) {
		if (checkSDCard()) {
			String extension;
			if (fileType == FORMAT_XML) {
				extension = XML_FILE_EXTENSION;
			} else {
				extension = CSV_FILE_EXTENSION;
			}

			// The name is the current time down to the second plus the extension, so names sort in
			// export order.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String now = df.format(Calendar.getInstance().getTime());
			String fileName = now + extension;

			mProgressTitle = getString(R.string.title_export);
			mProgressMessage = getString(R.string.msg_exporting);
			// The file name fills the placeholder in the success text.
			mSuccessMessage = String.format(
					getString(R.string.msg_export_success), fileName);
			mFailMessage = getString(R.string.msg_export_fail);

			showDialog(PROGRESS_DIALOG_ID);

			// the thread holds its own reference, so that onDestroy doesn't close the database under it
			final SQLiteDatabase db = mDbHelper.getReadableDatabase();
			db.acquireReference();
			ImportExportUtil.OnCompleteListener listener = new ImportExportUtil.OnCompleteListener() {

				// Runs on the worker thread, so it only releases the reference and posts to
				// mHandler; the one-second delay keeps the spinner up at least that long after the
				// work ends.
				public void onComplete(boolean ok, String message) {
					db.releaseReference();
					if (ok) {
						mHandler.sendEmptyMessageDelayed(
								MSG_DISMISS_PROGRESS_SUCCESS, 1000);
					} else {
						mHandler.sendEmptyMessageDelayed(
								MSG_DISMISS_PROGRESS_FAIL, 1000);
					}
				}
			};

			Thread exportThread;
			if (fileType == FORMAT_XML) {
				exportThread = new ImportExportUtil.ExportXMLThread(this, db,
						fileName, listener);
			} else {
				exportThread = new ImportExportUtil.ExportCSVThread(this, db,
						fileName, listener);
			}

			exportThread.start();
		}
	}

	/**
	 * A null list, from a missing folder or no matching files, shows the no-file warning instead
	 * of an empty list.
	 */
	private void selectImportXML() {
		if (checkSDCard()) {

			final String[] fileList = getImportList();
			if (fileList == null) {
				showDialog(NO_FILE_FOUND_DIALOG_ID);
			} else {
				// doImportXML does not set a title, so its progress and result dialogs reuse this
				// import title.
				mProgressTitle = getString(R.string.title_import);

				mFileList = fileList;
				showDialog(LIST_DIALOG_ID);
			}
		}
	}

	private void doImportXML(final String fileName) {
		mSuccessMessage = getString(R.string.msg_import_success);
		mFailMessage = getString(R.string.msg_import_fail);
		mProgressMessage = getString(R.string.msg_importing);

		// the imported rows change the day view, which reloads on RESULT_OK
		setResult(RESULT_OK);
		showDialog(PROGRESS_DIALOG_ID);

		// the thread holds its own reference, so that onDestroy doesn't close the database under it
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.acquireReference();
		Thread importThread = new ImportExportUtil.ImportThread(db,
				fileName, new ImportExportUtil.OnCompleteListener() {

					public void onComplete(boolean ok, String message) {
						db.releaseReference();
						if (ok) {
							mHandler.sendEmptyMessageDelayed(
									MSG_DISMISS_PROGRESS_SUCCESS, 1000);
						} else {
							// A format error swaps in a more specific fail text before the message
							// is posted, so the fail dialog reads it.
							if (ImportExportUtil.FORMAT_ERROR.equals(message)) {
								mFailMessage = getString(R.string.msg_import_fail_format);
							}
							mHandler.sendEmptyMessageDelayed(
									MSG_DISMISS_PROGRESS_FAIL, 1000);
						}
					}
				});

		importThread.start();
	}

	/**
	 * Only the mounted state passes; any other state, read-only included, shows the warning and
	 * returns false.
	 */
	private boolean checkSDCard() {
		boolean ret = true;

		final String sdState = Environment.getExternalStorageState();
		Log.d(LOG_TAG, "sd state: " + sdState);
		if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
			showDialog(SD_CARD_DIALOG_ID);
			ret = false;
		}

		return ret;
	}

	private void prepareDatabase() {
		mDbHelper = new ExpenseDatabase(this);

		Utils.loadDefautCategoriesIfNeed(this, mDbHelper);
	}

	private void cleanUpDatabase() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Scans only the top level of external storage, matching by name suffix, and returns bare
	 * names that doImportXML passes on as they are.
	 */
	private String[] getImportList() {
		File exportFolder = Environment.getExternalStorageDirectory();

		if (!exportFolder.exists())
			return null;

		FileFilter filter = new FileFilter() {

			public boolean accept(File pathname) {
				return pathname.getName().endsWith(XML_FILE_EXTENSION);
			}
		};

		File[] files = exportFolder.listFiles(filter);
		if (files == null || files.length == 0) {
			return null;
		}

		int len = files.length;
		String[] fileNames = new String[len];
		for (int i = 0; i < len; i++) {
			fileNames[i] = files[i].getName();
		}

		return fileNames;
	}
}

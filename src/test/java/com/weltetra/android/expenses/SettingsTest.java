/*
 * Robolectric tests for the settings screen opened from the day view: hiding decimals, the sort
 * options, the tutorial, and XML and CSV export and import on external storage. openSettings and
 * closeSettings share the dayView and settings fields, and clickPreference taps the list row
 * holding the Preference found by key. finishWork waits for threads whose classes are nested in
 * ImportExportUtil and then returns the message of the latest dialog. files and expenses read the
 * storage directory and the expenses joined to categories, so tests check what was really written.
 */
package com.weltetra.android.expenses;

import static com.weltetra.android.expenses.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<Activity> dayView;
    private ActivityController<SettingActivity> settings;

    @Before
    public void mountTheSdCard() {
        // Runs before each test, since export and import need mounted storage; the last test
        // unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private SettingActivity openSettings() throws Exception {
        if (dayView == null) {
            dayView = launchDayView();
        }
        menu(dayView.get(), R.string.menu_settings);
        settings = open(dayView, SettingActivity.class);
        return settings.get();
    }

    private void closeSettings() {
        settings.get().onBackPressed();
        back(dayView, settings);
    }

    static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Compared by identity with the Preference object; fail is reached only when no row
            // holds it.
            if (list.getItemAtPosition(i) == activity.findPreference(key)) {
                tapRow(list, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Waits for the export or import thread, then for the dialog that it ends with. */
    static String finishWork() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose class is declared inside ImportExportUtil and joins each;
            // other threads are left running.
            if (thread.getClass().getEnclosingClass() == ImportExportUtil.class) {
                thread.join();
            }
        }
        // Runs queued work after the joins so that dialog() sees the dialog the work ends with.
        idle();
        return shadowOf(dialog()).getMessage().toString();
    }

    static File[] files(String extension) {
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(extension));
        // listFiles returns null when the directory can't be listed, and an empty array lets
        // callers index or count it.
        return files == null ? new File[0] : files;
    }

    static List<String> expenses() {
        ExpenseDatabase db = new ExpenseDatabase(context());
        Cursor c = db.getReadableDatabase().rawQuery("SELECT e.item, e.price, e.time, c.name, c.color FROM expenses e"
                + " JOIN categories c ON c._id = e._category_id ORDER BY e.time", null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // One string per expense as item|price|time|category name|colour, ordered by time,
            // e.g. Coffee|3.5|...|Food|....
            rows.add(c.getString(0) + "|" + c.getDouble(1) + "|" + c.getLong(2) + "|" + c.getString(3) + "|" + c.getInt(4));
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void hidingDecimalsShowsWholeAmountsOnTheDayView() throws Exception {
        addExpense("Lunch", 12.25, day(0, 0), 2);
        SettingActivity s = openSettings();
        clickPreference(s, Prefs.KEY_SHOW_DECIMAL_PLACES);
        closeSettings();

        // 12.25 is shown as $12, on the row and in the total.
        assertEquals(Arrays.asList("Lunch $12"), rows(dayView.get()));
        assertEquals("$12", shownTotal(dayView.get()));
    }

    @Test
    public void eachSortOptionOrdersTheDay() throws Exception {
        addExpense("A", 5, day(0, 1), 3);
        addExpense("B", 1, day(0, 2), 2);
        addExpense("C", 3, day(0, 3), 1);
        // Each string gives the shown order of first letters for the option at that index; the
        // three expenses differ in time, price and category so the options can be told apart.
        String[] orders = { "C B A", "A B C", "B C A", "A C B", "C B A" };
        for (int i = 0; i < orders.length; i++) {
            SettingActivity s = openSettings();
            clickPreference(s, Prefs.KEY_SORT_OPTION);
            shadowOf(dialog()).clickOnItem(i);
            idle();
            closeSettings();
            List<String> items = new ArrayList<String>();
            for (String row : rows(dayView.get())) {
                items.add(row.substring(0, 1));
            }
            assertEquals("option " + i, orders[i], String.join(" ", items));
        }
    }

    @Test
    public void viewTutorialOpensIt_andAKeyClosesIt() throws Exception {
        SettingActivity s = openSettings();
        clickPreference(s, Prefs.KEY_TUTORIAL);
        ActivityController<TutorialActivity> tutorial = open(settings, TutorialActivity.class);
        assertTrue(s.isFinishing());
        tutorial.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertTrue(tutorial.get().isFinishing());
    }

    @Test
    public void exportsXmlAndCsv_andImportBringsTheExpensesBack() throws Exception {
        addExpense("Coffee", 3.5, day(0, 8), 2);
        addExpense("Say \"hi\"", 12.25, day(0, 9), 3);
        SettingActivity s = openSettings();

        clickPreference(s, Prefs.KEY_EXPORT);
        File xml = files(".expenses")[0];
        // Named by four digits and then two-digit groups joined by dashes and an underscore,
        // ending in .expenses.
        assertTrue(xml.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.expenses"));
        assertEquals(s.getString(R.string.msg_export_success, xml.getName()), finishWork());
        String exported = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("item=\"Coffee\""));

        clickPreference(s, Prefs.KEY_EXPORT_CSV);
        File csvFile = files(".csv")[0];
        assertEquals(s.getString(R.string.msg_export_success, csvFile.getName()), finishWork());
        List<String> csv = Files.readAllLines(csvFile.toPath());
        // Every CSV field is quoted and fields are split by semicolons; inner quotes are doubled,
        // so Say "hi" becomes "Say ""hi""", and times are written as long dates.
        assertEquals(Arrays.asList("\"Category\";\"Item\";\"Price\";\"Time\"",
                "\"Food\";\"Coffee\";\"3.5\";\"" + Utils.getLongDate(s, day(0, 8)) + "\"",
                "\"Transport\";\"Say \"\"hi\"\"\";\"12.25\";\"" + Utils.getLongDate(s, day(0, 9)) + "\""), csv);
        closeSettings();

        // Long-clicking the first row and confirming deletes Coffee before the import.
        shownList(dayView.get()).getChildAt(0).performLongClick();
        idle();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Say \"hi\" $12.25"), rows(dayView.get()));

        s = openSettings();
        clickPreference(s, Prefs.KEY_IMPORT);
        // The import list offers only the one .expenses file, not the CSV.
        assertEquals(1, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(s.getString(R.string.msg_import_success), finishWork());
        closeSettings();
        // Coffee comes back, the other expense is not doubled, and 12.25 + 3.5 gives $15.75.
        assertEquals(Arrays.asList("Say \"hi\" $12.25", "Coffee $3.50"), rows(dayView.get()));
        assertEquals("$15.75", shownTotal(dayView.get()));
    }

    @Test
    public void leavingDuringAnExportStillWritesTheFile_andShowsNoDialogOnTheClosedScreen() throws Exception {
        addExpense("Coffee", 3.5, day(0, 8), 2);
        SettingActivity s = openSettings();
        // a tap on Export, with the user leaving before any time passes
        Preference export = s.findPreference(Prefs.KEY_EXPORT);
        // The listener is called directly and the screen closed at once, so no time passes before
        // leaving.
        export.getOnPreferenceClickListener().onPreferenceClick(export);
        closeSettings();

        // The latest dialog is still the exporting message, so no result dialog opened on the
        // closed screen.
        assertEquals(s.getString(R.string.msg_exporting), finishWork());
        String exported = new String(Files.readAllBytes(files(".expenses")[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("item=\"Coffee\""));
    }

    @Test
    public void anExportImportedIntoAnEmptyDatabaseGivesTheSameRows_andASecondImportAddsNothing() throws Exception {
        addExpense("Coffee", 3.5, day(0, 8), 2);
        // Calendar months start at 0, so this is January.
        addExpense("Rent", 500, date(2024, 0, 1, 9, 0, 0, 0), 5);
        SettingActivity s = openSettings();
        clickPreference(s, Prefs.KEY_EXPORT);
        finishWork();
        List<String> before = expenses();
        s.finish();
        // The database is deleted after the export, so the import fills an empty one.
        context().deleteDatabase(ExpenseDatabase.DB_NAME);

        // The same file is imported twice and both times the rows must equal the exported ones, so
        // the second import adds no duplicates.
        for (int i = 0; i < 2; i++) {
            s = openSettings();
            clickPreference(s, Prefs.KEY_IMPORT);
            shadowOf(dialog()).clickOnItem(0);
            assertEquals(s.getString(R.string.msg_import_success), finishWork());
            assertEquals(before, expenses());
            closeSettings();
        }
    }

    @Test
    public void importReportsAMissingFile_aFileWithoutCategories_andAnUnmountedCard() throws Exception {
        SettingActivity s = openSettings();
        clickPreference(s, Prefs.KEY_IMPORT);
        // With no file on storage the import reports it straight away.
        assertEquals(s.getString(R.string.msg_no_file), shadowOf(dialog()).getMessage().toString());

        // This file has an expense but no categories section; the import fails and no rows are
        // stored.
        FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "bad.expenses"));
        writer.write("<expenses_data><expenses><expense id=\"1\" item=\"x\" price=\"1\" time=\"1\" category_id=\"1\"/>"
                + "</expenses></expenses_data>");
        writer.close();
        clickPreference(s, Prefs.KEY_IMPORT);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(s.getString(R.string.msg_import_fail_format), finishWork());
        assertEquals(new ArrayList<String>(), expenses());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        clickPreference(s, Prefs.KEY_EXPORT);
        assertEquals(s.getString(R.string.msg_sd_card), shadowOf(dialog()).getMessage().toString());
        // With storage unmounted the export only reports it, and bad.expenses stays the only
        // .expenses file.
        assertEquals(1, files(".expenses").length);
    }
}

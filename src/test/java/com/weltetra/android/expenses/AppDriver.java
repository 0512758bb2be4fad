/*
 * Static helpers that let Robolectric tests use the app as its user would. They start the launcher
 * activity from the manifest, open child screens and return from them, pick menu items, fling,
 * press dialog buttons and read the day view's rows. Every action ends with idle(), which runs the
 * main looper so posted work and animations finish before a test asserts. REQUEST_CODES is the
 * only shared state: open records each child's request code and back takes it out, so back only
 * delivers a result for a child that open started. The database helpers each open their own
 * ExpenseDatabase and close it again.
 */
package com.weltetra.android.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as its user does: started from the manifest, by taps, typing and flings. */
final class AppDriver {
    /**
     * Keyed by the child activity instance. An entry lives from open until back removes it.
     */
    private static final Map<Activity, Integer> REQUEST_CODES = new HashMap<Activity, Integer>();

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names, as the device's launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws ClassNotFoundException {
        // The intent is resolved the way the device's launcher resolves it, limited to this
        // package. The resulting class name is then loaded and built with Robolectric.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(launcher, intent).setup();
        idle();
        return controller;
    }

    /** Starts the day view of a user who has already seen the tutorial. */
    static ActivityController<Activity> launchDayView() throws ClassNotFoundException {
        // The preference is committed before launching, so the day view sees the tutorial as
        // already seen and starts no tutorial. Plain launch() leaves the preference unset.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(Prefs.KEY_TUTORIAL, false).commit();
        return launch();
    }

    static void idle() {
        // Advances the main looper's clock by two seconds, running everything posted or delayed
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Opens the screen that the parent started last, with the parent stopped behind it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(ActivityController<?> parent, Class<T> expected) {
        // Each call takes the intent from its own queue of started activities. Comparing them
        // checks that the start was for a result, and leaves neither queue holding it for later
        // assertions.
        ShadowActivity.IntentForResult started = shadowOf(parent.get()).getNextStartedActivityForResult();
        assertEquals(started.intent, shadowOf(parent.get()).getNextStartedActivity());
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        // The parent is paused before the child is created and stopped after it, in the same order
        // the system uses when a screen opens over another.
        parent.pause();
        ActivityController<T> child = Robolectric.buildActivity(expected, started.intent).setup();
        parent.stop();
        REQUEST_CODES.put(child.get(), started.requestCode);
        idle();
        return child;
    }

    /** Returns from a finished child to its parent, delivering its result as the system does. */
    static void back(ActivityController<?> parent, ActivityController<?> child) {
        Activity done = child.get();
        // The child must already have called finish; a screen still open fails here.
        assertTrue("the screen is still open", done.isFinishing());
        child.pause();
        parent.restart();
        Integer request = REQUEST_CODES.remove(done);
        // Only a child started with a request code of zero or more gets its result, since a
        // negative code means no result is expected.
        if (request != null && request >= 0) {
            shadowOf(parent.get()).callOnActivityResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        // Restart, result and resume run in that order, so the parent handles the result before it
        // resumes. The child is destroyed only afterwards.
        parent.resume();
        child.stop().destroy();
        idle();
    }

    /** Picks an options-menu item by its title, as a tap on it does. */
    static void menu(Activity activity, int title) {
        // Each call builds a fresh menu and runs both create and prepare on it, as the framework
        // does before showing it. Items are matched by title text, and the test fails if the item
        // is missing or disabled.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(title).equals(item.getTitle().toString())) {
                assertTrue(item.getTitle() + " is disabled", item.isEnabled());
                activity.onOptionsItemSelected(item);
                idle();
                return;
            }
        }
        fail("no menu item " + activity.getString(title));
    }

    /** A horizontal fling across the view: toward the left (next) or the right (previous). */
    static void fling(View view, boolean toLeft) {
        long t = SystemClock.uptimeMillis();
        // The fling is three events 40 ms apart in total, covering 200 px sideways and only 4 px
        // down, so it reads as a fast, mostly horizontal swipe.
        float from = toLeft ? 250 : 50, to = toLeft ? 50 : 250;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 152, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 154, 0));
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Taps the view that opens a date picker, sets the date, if one is given, and presses a button. */
    static void pickDate(View opener, Calendar date, int button) {
        opener.performClick();
        idle();
        // The tap is expected to have opened a DatePickerDialog; a null date leaves the picker on
        // whatever day it opened with.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        if (date != null) {
            picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        press(picker, button);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The day view's page on screen. */
    static View shownDay(Activity dayView) {
        return ((ViewFlipper) dayView.findViewById(R.id.content_flipper)).getCurrentView();
    }

    static ListView shownList(Activity dayView) {
        return (ListView) shownDay(dayView).findViewById(R.id.expense_list);
    }

    static String shownTotal(Activity dayView) {
        return ((TextView) shownDay(dayView).findViewById(R.id.total)).getText().toString();
    }

    static String shownDate(Activity dayView) {
        return ((TextView) ((ViewFlipper) dayView.findViewById(R.id.date_flipper)).getCurrentView()).getText().toString();
    }

    /** Each row of the shown day as "item price". */
    static List<String> rows(Activity dayView) {
        ListView list = shownList(dayView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.item)).getText() + " "
                    + ((TextView) row.findViewById(R.id.price)).getText());
        }
        return rows;
    }

    /** The colour that a category swatch is painted with. */
    static int color(View view) {
        // The swatch's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static View row(Activity dayView, int position) {
        return shownList(dayView).getChildAt(position);
    }

    /** Taps a row of a list that is laid out, as a finger does. */
    static void tapRow(ListView list, int position) {
        // The click carries the adapter's id for that position, as a real tap would. Only rows
        // that are laid out have a child view.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Writes straight into the database, skipping the UI, and returns the new row's id. Screens
     * opened afterwards load the row.
     */
    static long addExpense(String item, double price, Calendar time, long category) {
        ContentValues values = new ContentValues();
        values.put("item", item);
        values.put("price", price);
        values.put("time", time.getTimeInMillis());
        values.put("_category_id", category);
        ExpenseDatabase db = new ExpenseDatabase(context());
        try {
            return db.getWritableDatabase().insert("expenses", null, values);
        } finally {
            db.close();
        }
    }

    static int count(String table) {
        ExpenseDatabase db = new ExpenseDatabase(context());
        try {
            Cursor c = db.getReadableDatabase().query(table, null, null, null, null, null, null);
            int count = c.getCount();
            c.close();
            return count;
        } finally {
            db.close();
        }
    }

    /** Today, moved by the given days, at the given hour. */
    static Calendar day(int offset, int hour) {
        // The day offset is added before the hour is set, and minutes, seconds and milliseconds
        // are zeroed. For example, day(-1, 18) is yesterday at 18:00:00.000.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, offset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    static Calendar date(int year, int month, int dayOfMonth, int hour, int minute, int second, int millis) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time, so only the given fields count. Months are Calendar's
        // zero-based values, such as Calendar.JANUARY.
        cal.clear();
        cal.set(year, month, dayOfMonth, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal;
    }

    private AppDriver() {
    }
}

/*
 * Robolectric tests of the screen the app launches into, the day view. Expenses are seeded with
 * AppDriver and the screen is read back through its shown date, rows, total and today marker. The
 * tests cover which day an expense belongs to, flinging between days, the date picker and long
 * press returning to today, and that no move passes today. They also cover deleting a row after
 * confirmation, the default categories loaded on first start, and the tutorial that opens only the
 * first time.
 */
package com.weltetra.android.expenses;

import static com.weltetra.android.expenses.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;

import com.weltetra.android.expenses.db.Categories;
import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DayViewTest {

    @Test
    public void opensOnTodayWithItsExpensesAndTotal_andFlingsBetweenDays() throws Exception {
        // Both of today's expenses are listed by time, and their total is 3.50 + 12.25 = 15.75.
        // The taxi from yesterday shows only after flinging back.
        addExpense("Coffee", 3.5, day(0, 8), 2);
        addExpense("Lunch", 12.25, day(0, 13), 3);
        addExpense("Taxi", 20, day(-1, 18), 3);
        Activity dayView = launchDayView().get();
        // The count of cursors the activity manages is taken before any flip. The test checks at
        // the end that flipping away and back leaves it unchanged.
        int managed = managedCursors(dayView);

        assertEquals(Utils.getLongDate(dayView, Calendar.getInstance()), shownDate(dayView));
        assertEquals(Arrays.asList("Coffee $3.50", "Lunch $12.25"), rows(dayView));
        assertEquals("$15.75", shownTotal(dayView));
        // The today marker is visible only while today is shown. The previous day sets it to
        // INVISIBLE.
        assertEquals(View.VISIBLE, dayView.findViewById(R.id.today).getVisibility());

        fling(shownList(dayView), false);
        assertEquals(Utils.getLongDate(dayView, day(-1, 0)), shownDate(dayView));
        assertEquals(Arrays.asList("Taxi $20.00"), rows(dayView));
        assertEquals("$20.00", shownTotal(dayView));
        assertEquals(View.INVISIBLE, dayView.findViewById(R.id.today).getVisibility());

        fling(shownList(dayView), true);
        assertEquals("$15.75", shownTotal(dayView));
        assertEquals(View.VISIBLE, dayView.findViewById(R.id.today).getVisibility());
        // a page's old cursor, closed by the flip, is no longer one that a restart requeries
        assertEquals(managed, managedCursors(dayView));
    }

    private static int managedCursors(Activity activity) {
        // Reads the framework Activity's own private list of managed cursors by reflection.
        return ((List<?>) ReflectionHelpers.getField(activity, "mManagedCursors")).size();
    }

    @Test
    public void firstStartLoadsTheDefaultCategories_noneFirst() throws Exception {
        Activity dayView = launchDayView().get();
        ExpenseDatabase db = new ExpenseDatabase(dayView);
        // Ordered by _id, so the first row is the lowest id, which must be Categories.NONE with
        // the uncategorised name. The total row count must equal the length of the default names
        // array.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT _id, name FROM categories ORDER BY _id", null);
        String[] names = dayView.getResources().getStringArray(R.array.default_categories);
        assertEquals(names.length, c.getCount());
        c.moveToFirst();
        assertEquals(Categories.NONE, c.getInt(0));
        assertEquals(dayView.getString(R.string.uncategoried), c.getString(1));
        c.close();
        db.close();

        // a second start finds them and adds none
        launchDayView();
        assertEquals(names.length, count("categories"));
    }

    @Test
    public void dayIsTheHalfOpenRangeFromMidnightToNextMidnight() throws Exception {
        // Midnight today counts as today, one millisecond earlier counts as yesterday, and
        // midnight tomorrow is not today. The single 1.00 row and total show the range includes
        // its start and excludes its end.
        addExpense("First", 1, day(0, 0), 1);
        Calendar lastOfYesterday = day(0, 0);
        lastOfYesterday.add(Calendar.MILLISECOND, -1);
        addExpense("Late", 2, lastOfYesterday, 1);
        addExpense("Tomorrow", 4, day(1, 0), 1);
        Activity dayView = launchDayView().get();

        assertEquals(Arrays.asList("First $1.00"), rows(dayView));
        assertEquals("$1.00", shownTotal(dayView));
        fling(shownList(dayView), false);
        assertEquals(Arrays.asList("Late $2.00"), rows(dayView));
    }

    @Test
    public void noMovePassesToday() throws Exception {
        Activity dayView = launchDayView().get();
        String today = shownDate(dayView);

        // A fling toward the left from today stays on today, and with no expenses the page shows
        // its empty view.
        fling(shownList(dayView), true);
        assertEquals(today, shownDate(dayView));
        assertTrue(shownDay(dayView).findViewById(R.id.empty).isShown());

        pickDate(dayView.findViewById(R.id.date_flipper), day(1, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(today, shownDate(dayView));
    }

    @Test
    public void datePickerShowsThePickedDay_longPressAndTodayComeBack() throws Exception {
        // A leap day with category 5, checking that the picker reaches a date that exists only in
        // some years.
        addExpense("Rent", 500, date(2024, Calendar.FEBRUARY, 29, 9, 0, 0, 0), 5);
        Activity dayView = launchDayView().get();
        String today = shownDate(dayView);

        pickDate(dayView.findViewById(R.id.date_flipper), date(2024, Calendar.FEBRUARY, 29, 0, 0, 0, 0), DialogInterface.BUTTON_POSITIVE);
        // The picker confirms with a button labelled by R.string.view.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(dayView.getString(R.string.view), picker.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(Arrays.asList("Rent $500.00"), rows(dayView));
        assertEquals(View.INVISIBLE, dayView.findViewById(R.id.today).getVisibility());

        dayView.findViewById(R.id.date_flipper).performLongClick();
        idle();
        assertEquals(today, shownDate(dayView));
        assertEquals(View.VISIBLE, dayView.findViewById(R.id.today).getVisibility());

        // From yesterday, the picker's neutral button returns to today without any date being
        // chosen.
        fling(shownList(dayView), false);
        pickDate(dayView.findViewById(R.id.date_flipper), null, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(today, shownDate(dayView));
    }

    @Test
    public void longPressAndConfirmDeletesTheRow() throws Exception {
        addExpense("Coffee", 3.5, day(0, 8), 2);
        addExpense("Lunch", 12.25, day(0, 13), 3);
        Activity dayView = launchDayView().get();

        // Coffee is the first row. Confirming the delete leaves only Lunch, and the total falls to
        // 12.25.
        row(dayView, 0).performLongClick();
        idle();
        AlertDialog confirm = dialog();
        assertEquals(dayView.getString(R.string.delete_confirm), shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Lunch $12.25"), rows(dayView));
        assertEquals("$12.25", shownTotal(dayView));
    }

    @Test
    public void tutorialOpensOnFirstStart_closesOnATouch_andDoesNotComeBack() throws Exception {
        // Without the tutorial preference set, the first start opens TutorialActivity for a
        // result. One touch finishes it, and back returns its result to the day view.
        ActivityController<Activity> dayView = launch();
        ActivityController<TutorialActivity> tutorial = open(dayView, TutorialActivity.class);
        tutorial.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        back(dayView, tutorial);

        // No further activity start is recorded after the tutorial closes, nor after the app is
        // launched again.
        assertNull(shadowOf(dayView.get()).getNextStartedActivity());
        launch();
        assertNull(shadowOf(dayView.get()).getNextStartedActivity());
    }
}

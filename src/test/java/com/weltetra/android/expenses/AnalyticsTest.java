/*
 * Robolectric tests that drive the analytics screen the way a user reaches it, from the day view's
 * menu. Expenses are first written straight into the database with AppDriver.addExpense. The
 * helpers then read the shown period label, the total, the category grid rows and the sweep angles
 * the pie draws. The tests cover grouping and percentage shares for a day, month and year, the
 * exact boundaries of months and years, navigation by flings, the date picker and long press, and
 * the handling of empty and future periods.
 */
package com.weltetra.android.expenses;

import static com.weltetra.android.expenses.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * open checks that the day view started AnalyticsActivity, and runs it while the day view is
     * stopped behind it.
     */
    private static Activity openAnalytics() throws Exception {
        ActivityController<Activity> dayView = launchDayView();
        menu(dayView.get(), R.string.menu_analytics);
        return open(dayView, AnalyticsActivity.class).get();
    }

    /**
     * Each ViewAnimator shows one child at a time. The helpers always read the one currently
     * displayed, so they follow period changes.
     */
    private static View shown(Activity analytics, int animator) {
        return ((ViewAnimator) analytics.findViewById(animator)).getCurrentView();
    }

    private static String period(Activity analytics) {
        return ((TextView) shown(analytics, R.id.period_animator)).getText().toString();
    }

    private static String total(Activity analytics) {
        View total = shown(analytics, R.id.data_animator).findViewById(R.id.total);
        // A total that is not visible is reported as "hidden", so an empty period can be checked
        // with the same string comparison as a real amount.
        return total.getVisibility() == View.VISIBLE ? ((TextView) total).getText().toString() : "hidden";
    }

    /** Each grid row as "name: amount (share)", sorted. */
    private static List<String> grid(Activity analytics) {
        GridView grid = (GridView) shown(analytics, R.id.data_animator).findViewById(R.id.data);
        // The grid only creates its child rows once it is laid out. The 320x1000 size must be tall
        // enough to hold every row a test expects.
        grid.layout(0, 0, 320, 1000);
        // The TreeSet sorts rows so the order on screen does not matter. It would also merge two
        // identical rows into one.
        TreeSet<String> rows = new TreeSet<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.category_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.amount)).getText());
        }
        return Arrays.asList(rows.toArray(new String[0]));
    }

    /** The sweep of each slice that the pie on screen draws. */
    private static TreeSet<Float> slices(Activity analytics) {
        // The pie is the first child of the chart animator's current page. It is laid out at
        // 200x200 and drawn onto a bitmap canvas, whose Robolectric shadow records each arc.
        View pie = ((ViewGroup) shown(analytics, R.id.chart_animator)).getChildAt(0);
        pie.layout(0, 0, 200, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        pie.draw(canvas);
        // Equal sweeps collapse in the set: two slices of 180 each would read as just {180}.
        TreeSet<Float> sweeps = new TreeSet<Float>();
        for (int i = 0; i < shadowOf(canvas).getArcPaintHistoryCount(); i++) {
            sweeps.add(shadowOf(canvas).getDrawnArc(i).sweepAngle);
        }
        return sweeps;
    }

    private static void pick(Activity analytics, int year, int month, int dayOfMonth) {
        // The chosen day is passed at midnight and confirmed with the positive button of the
        // period's date picker.
        pickDate(analytics.findViewById(R.id.period_animator), date(year, month, dayOfMonth, 0, 0, 0, 0), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void showsTheDayByCategory_thenTheMonthAndTheYear() throws Exception {
        // Category 2 shows as Food and category 3 as Transport. Today's 20 splits 15 and 5, so 75%
        // and 25%, which the pie draws as 270 and 90 degrees. The 2020 expense falls in none of
        // today's periods.
        addExpense("Lunch", 15, day(0, 0), 2);
        addExpense("Bus", 3, day(0, 0), 3);
        addExpense("Taxi", 2, day(0, 0), 3);
        addExpense("Old", 99, date(2020, Calendar.MAY, 5, 12, 0, 0, 0), 2);
        Activity analytics = openAnalytics();

        assertEquals(Utils.getLongDate(analytics, Calendar.getInstance()), period(analytics));
        assertEquals(Arrays.asList("Food: $15.00 (75%)", "Transport: $5.00 (25%)"), grid(analytics));
        assertEquals("$20.00", total(analytics));
        assertEquals(new TreeSet<Float>(Arrays.asList(90f, 270f)), slices(analytics));

        menu(analytics, R.string.menu_monthly);
        assertEquals(Utils.getMonth(analytics, Calendar.getInstance()).toString(), period(analytics));
        assertEquals("$20.00", total(analytics));
        menu(analytics, R.string.menu_yearly);
        assertEquals(Utils.getYear(analytics, Calendar.getInstance()).toString(), period(analytics));
        assertEquals(Arrays.asList("Food: $15.00 (75%)", "Transport: $5.00 (25%)"), grid(analytics));

        // A fling toward the right goes to the previous period, here last year.
        fling(analytics.getWindow().getDecorView(), false);
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - 1), period(analytics));
        // July 1 in yearly mode selects all of 2020. The single 99 expense is 100%, a full
        // 360-degree slice.
        pick(analytics, 2020, Calendar.JULY, 1);
        assertEquals("2020", period(analytics));
        assertEquals(Arrays.asList("Food: $99.00 (100%)"), grid(analytics));
        assertEquals(new TreeSet<Float>(Arrays.asList(360f)), slices(analytics));

        // A long press on the period returns to the current one and stays in yearly mode.
        analytics.findViewById(R.id.period_animator).performLongClick();
        idle();
        assertEquals(Utils.getYear(analytics, Calendar.getInstance()).toString(), period(analytics));
    }

    @Test
    public void monthAndYearTakeTheirFirstDayIn_andTheNextPeriodsFirstDayOut() throws Exception {
        addExpense("a", 1, date(2019, Calendar.DECEMBER, 31, 23, 59, 59, 999), 1);
        addExpense("b", 2, date(2020, Calendar.JANUARY, 1, 0, 0, 0, 0), 1);
        addExpense("c", 4, date(2020, Calendar.JANUARY, 31, 23, 59, 59, 999), 1);
        addExpense("d", 8, date(2020, Calendar.FEBRUARY, 1, 0, 0, 0, 0), 1);
        addExpense("e", 16, date(2020, Calendar.FEBRUARY, 29, 23, 59, 59, 999), 1);
        addExpense("f", 32, date(2020, Calendar.MARCH, 1, 0, 0, 0, 0), 1);
        addExpense("g", 64, date(2020, Calendar.DECEMBER, 31, 23, 59, 59, 999), 1);
        addExpense("h", 128, date(2021, Calendar.JANUARY, 1, 0, 0, 0, 0), 1);
        Activity analytics = openAnalytics();

        pick(analytics, 2020, Calendar.FEBRUARY, 29);
        assertEquals("$16.00", total(analytics));

        menu(analytics, R.string.menu_monthly);
        pick(analytics, 2020, Calendar.FEBRUARY, 10);
        assertEquals("$24.00", total(analytics));
        fling(analytics.getWindow().getDecorView(), false);
        assertEquals("$6.00", total(analytics));

        menu(analytics, R.string.menu_yearly);
        pick(analytics, 2020, Calendar.JUNE, 1);
        assertEquals("$126.00", total(analytics));
        fling(analytics.getWindow().getDecorView(), true);
        assertEquals("$128.00", total(analytics));
    }

    @Test
    public void noFuturePeriod_andAnEmptyPeriodSaysSo() throws Exception {
        Activity analytics = openAnalytics();
        String today = period(analytics);
        // With no expenses, the total is hidden, the empty view is shown and no arc is drawn.
        assertEquals("hidden", total(analytics));
        assertTrue(shown(analytics, R.id.data_animator).findViewById(R.id.empty).isShown());
        assertEquals(new TreeSet<Float>(), slices(analytics));

        // A fling toward the left from today, or picking tomorrow, both leave the shown period on
        // today.
        fling(analytics.getWindow().getDecorView(), true);
        assertEquals(today, period(analytics));
        Calendar tomorrow = day(1, 0);
        pick(analytics, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        assertEquals(today, period(analytics));

        menu(analytics, R.string.menu_monthly);
        String month = period(analytics);
        // In monthly mode, moving forward from the current month is refused, while moving back
        // changes the label.
        fling(analytics.getWindow().getDecorView(), true);
        assertEquals(month, period(analytics));
        fling(analytics.getWindow().getDecorView(), false);
        assertFalse(month.equals(period(analytics)));
    }
}

/*
 * Launches the app's starting activity under Robolectric through AppDriver, then prints its shown
 * date, total and each row, and the empty-state text only when that view is visible.
 */
package com.weltetra.android.expenses;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the app's launcher activity under Robolectric and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity dayView = AppDriver.launch().get();

        System.out.println("== " + AppDriver.shownDate(dayView) + " ==");
        System.out.println("Total: " + AppDriver.shownTotal(dayView));
        for (String row : AppDriver.rows(dayView)) {
            System.out.println("  " + row);
        }
        // The empty view is looked up within the day view AppDriver returns, and is cast to
        // TextView only once it is visible.
        View empty = AppDriver.shownDay(dayView).findViewById(R.id.empty);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) empty).getText());
        }
    }
}

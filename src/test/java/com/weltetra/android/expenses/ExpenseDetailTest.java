/*
 * Robolectric tests cover the expense detail screen, whose ViewFlipper R.id.dialog shows a
 * read-only view as child 0 and an edit form as child 1. type sets a field and then moves focus
 * away, and stored reads a row straight from the expenses table by id, so tests check both what is
 * shown and what was saved. The cases are adding, the date a new form starts with, refusing a
 * blank item or a future date, editing and cancelling with Back, reaching the category editor from
 * the picker and seeing its changes on return, and price rounding with decimals hidden.
 */
package com.weltetra.android.expenses;

import static com.weltetra.android.expenses.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.util.Arrays;
import java.util.Calendar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpenseDetailTest {

    static void type(Activity detail, int id, String text) {
        EditText edit = (EditText) detail.findViewById(id);
        // Focus is taken first so that moving it away below is a real focus change.
        edit.requestFocus();
        edit.setText(text);
        // leaving the field is what makes the price read its text
        detail.findViewById(id == R.id.item_edit ? R.id.price_edit : R.id.item_edit).requestFocus();
    }

    /**
     * Returns item, price, time and _category_id as strings in that order, or null when no row has
     * the id; callers index it directly.
     */
    static String[] stored(long id) {
        // Opens its own helper and closes it after the read, separate from the activities'
        // connections.
        ExpenseDatabase db = new ExpenseDatabase(context());
        Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT item, price, time, _category_id FROM expenses WHERE _id = ?", new String[] { Long.toString(id) });
        String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
        c.close();
        db.close();
        return row;
    }

    @Test
    public void addButtonAddsAnExpenseWithItsPriceAndCategory() throws Exception {
        ActivityController<Activity> dayView = launchDayView();
        dayView.get().findViewById(R.id.add).performClick();
        ActivityController<ExpenseDetailActivity> detail = open(dayView, ExpenseDetailActivity.class);
        Activity d = detail.get();
        // A new expense opens straight on the edit form.
        assertEquals(1, ((ViewFlipper) d.findViewById(R.id.dialog)).getDisplayedChild());
        assertEquals(d.getString(R.string.button_add), text(d, R.id.submit_button));
        assertEquals(Utils.getLongDate(d, Calendar.getInstance()), text(d, R.id.date_button));
        assertEquals(d.getString(R.string.uncategoried), text(d, R.id.category_button));

        type(d, R.id.item_edit, "Coffee");
        type(d, R.id.price_edit, "3.50");
        // Typed "3.50" is shown reformatted as "$3.50" once focus left the field.
        assertEquals("$3.50", text(d, R.id.price_edit));

        d.findViewById(R.id.category_button).performClick();
        idle();
        AlertDialog categories = dialog();
        ListView list = categories.getListView();
        String[] names = d.getResources().getStringArray(R.array.default_categories);
        // The picker has one entry for each item in the default_categories resource array.
        assertEquals(names.length, list.getCount());
        assertEquals("Food", ((TextView) list.getChildAt(1).findViewById(R.id.category_name)).getText().toString());
        int food = color(list.getChildAt(1).findViewById(R.id.category_color));
        shadowOf(categories).clickOnItem(1);
        idle();
        assertEquals("Food", text(d, R.id.category_button));
        assertEquals(food, color(d.findViewById(R.id.category_edit)));

        d.findViewById(R.id.submit_button).performClick();
        // The saved row's id comes back in EXTRA_ID on the result intent, with 0 if it is missing.
        long id = shadowOf(d).getResultIntent().getLongExtra(ExpenseDetailActivity.EXTRA_ID, 0);
        assertEquals("Coffee", stored(id)[0]);
        assertEquals(3.5, Double.parseDouble(stored(id)[1]), 0);
        // Picking row 1, "Food", is expected to store category id "2".
        assertEquals("2", stored(id)[3]);
        back(dayView, detail);

        assertEquals(Arrays.asList("Coffee $3.50"), rows(dayView.get()));
        assertEquals("$3.50", shownTotal(dayView.get()));
        // The day view row uses the same colour as the picker's swatch.
        assertEquals(food, color(row(dayView.get(), 0).findViewById(R.id.category)));
    }

    @Test
    public void emptyTextAndMenuAddOnTheShownDay() throws Exception {
        ActivityController<Activity> dayView = launchDayView();
        // After this fling the test expects the day view to show the previous day, day(-1, 0).
        fling(shownList(dayView.get()), false);
        String yesterday = Utils.getLongDate(dayView.get(), day(-1, 0));

        menu(dayView.get(), R.string.menu_add_expense);
        ActivityController<ExpenseDetailActivity> detail = open(dayView, ExpenseDetailActivity.class);
        // The form starts on the day the day view shows, not on today.
        assertEquals(yesterday, text(detail.get(), R.id.date_button));
        detail.get().onBackPressed();
        back(dayView, detail);

        // Tapping the shown day's empty view also opens a new form, and the expense is saved to
        // that day.
        shownDay(dayView.get()).findViewById(R.id.empty).performClick();
        detail = open(dayView, ExpenseDetailActivity.class);
        type(detail.get(), R.id.item_edit, "Lunch");
        type(detail.get(), R.id.price_edit, "12.25");
        detail.get().findViewById(R.id.submit_button).performClick();
        back(dayView, detail);

        // The day view stays on yesterday after returning.
        assertEquals(yesterday, shownDate(dayView.get()));
        assertEquals(Arrays.asList("Lunch $12.25"), rows(dayView.get()));
    }

    @Test
    public void blankItemAndFutureDateAreRefused() throws Exception {
        ActivityController<Activity> dayView = launchDayView();
        menu(dayView.get(), R.string.menu_add_expense);
        Activity d = open(dayView, ExpenseDetailActivity.class).get();
        String today = text(d, R.id.date_button);

        type(d, R.id.item_edit, "   ");
        d.findViewById(R.id.submit_button).performClick();
        assertEquals(d.getString(R.string.msg_no_item_title), ShadowToast.getTextOfLatestToast());
        // A refused submit leaves the form open.
        assertFalse(d.isFinishing());

        // Tomorrow is refused with a toast and the date button keeps today.
        pickDate(d.findViewById(R.id.date_button), day(1, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(d.getString(R.string.msg_invalid_date_future), ShadowToast.getTextOfLatestToast());
        assertEquals(today, text(d, R.id.date_button));

        Calendar past = date(2024, Calendar.MARCH, 3, 0, 0, 0, 0);
        pickDate(d.findViewById(R.id.date_button), past, DialogInterface.BUTTON_POSITIVE);
        type(d, R.id.item_edit, "Gift");
        d.findViewById(R.id.submit_button).performClick();
        long id = shadowOf(d).getResultIntent().getLongExtra(ExpenseDetailActivity.EXTRA_ID, 0);
        // The time column holds the picked Calendar's epoch millis; count 1 shows the blank submit
        // stored nothing.
        assertEquals(Long.toString(past.getTimeInMillis()), stored(id)[2]);
        assertEquals(1, count("expenses"));
    }

    @Test
    public void tapOnARowViewsIt_editChangesIt_backWhileEditingSavesNothing() throws Exception {
        long id = addExpense("Lunch", 12.25, day(0, 0), 2);
        ActivityController<Activity> dayView = launchDayView();
        int food = color(row(dayView.get(), 0).findViewById(R.id.category));
        tapRow(shownList(dayView.get()), 0);
        ActivityController<ExpenseDetailActivity> detail = open(dayView, ExpenseDetailActivity.class);
        Activity d = detail.get();
        // Tapping an existing row opens the read-only view.
        assertEquals(0, ((ViewFlipper) d.findViewById(R.id.dialog)).getDisplayedChild());
        assertEquals("Lunch", text(d, R.id.item_text));
        assertEquals("$12.25", text(d, R.id.price_text));
        assertEquals(Utils.getLongDate(d, Calendar.getInstance()), text(d, R.id.date_text));
        assertEquals("Food", text(d, R.id.category_text));
        assertEquals(food, color(d.findViewById(R.id.category_view)));

        d.findViewById(R.id.edit_button).performClick();
        assertEquals(1, ((ViewFlipper) d.findViewById(R.id.dialog)).getDisplayedChild());
        type(d, R.id.item_edit, "Snack");
        // Back while editing returns to the view, neither finishing the screen nor saving "Snack".
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(d.isFinishing());
        assertEquals(0, ((ViewFlipper) d.findViewById(R.id.dialog)).getDisplayedChild());
        assertEquals("Lunch", stored(id)[0]);

        d.findViewById(R.id.edit_button).performClick();
        // When editing an existing expense the submit button reads Done instead of Add.
        assertEquals(d.getString(R.string.button_done), text(d, R.id.submit_button));
        type(d, R.id.item_edit, "Dinner");
        // "20" is shown as "$20.00" in the day view.
        type(d, R.id.price_edit, "20");
        d.findViewById(R.id.submit_button).performClick();
        back(dayView, detail);

        assertEquals(Arrays.asList("Dinner $20.00"), rows(dayView.get()));
        assertEquals("$20.00", shownTotal(dayView.get()));

        // a second visit, after the day was refreshed
        tapRow(shownList(dayView.get()), 0);
        detail = open(dayView, ExpenseDetailActivity.class);
        // The second visit reads the edited data.
        assertEquals("Dinner", text(detail.get(), R.id.item_text));
        detail.get().onBackPressed();
        back(dayView, detail);
        assertEquals(Arrays.asList("Dinner $20.00"), rows(dayView.get()));
    }

    @Test
    public void pickCategoryDialogOpensTheEditor_andTheCategoryIsReadAgain() throws Exception {
        addExpense("Bus", 2, day(0, 0), 3);
        ActivityController<Activity> dayView = launchDayView();
        tapRow(shownList(dayView.get()), 0);
        ActivityController<ExpenseDetailActivity> detail = open(dayView, ExpenseDetailActivity.class);
        detail.get().findViewById(R.id.edit_button).performClick();
        type(detail.get(), R.id.item_edit, "Taxi");
        detail.get().findViewById(R.id.category_button).performClick();
        idle();
        // The picker's neutral button opens the category editor from the detail screen, so back
        // takes detail and editor.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);

        ActivityController<EditCategoryActivity> editor = open(detail, EditCategoryActivity.class);
        ListView categories = editor.get().getListView();
        tapRow(categories, 2);
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.name)).setText("Travel");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        editor.get().onBackPressed();
        back(detail, editor);

        // The renamed category shows in both the view and the form, and the unsaved item text
        // "Taxi" survives the round trip.
        assertEquals("Travel", text(detail.get(), R.id.category_text));
        assertEquals("Travel", text(detail.get(), R.id.category_button));
        assertEquals("Taxi", text(detail.get(), R.id.item_edit));
        detail.get().findViewById(R.id.category_button).performClick();
        idle();
        assertEquals("Travel", ((TextView) dialog().getListView().getChildAt(2).findViewById(R.id.category_name)).getText().toString());
        dialog().dismiss();
        detail.get().onBackPressed();
        // The first Back leaves edit mode and the second closes, so the unsubmitted "Taxi" never
        // reaches the day view.
        detail.get().onBackPressed();
        back(dayView, detail);
        assertEquals(Arrays.asList("Bus $2.00"), rows(dayView.get()));
    }

    @Test
    public void aPickedCategoryDeletedInTheEditorFallsBackToNone_andTheFormIsKept() throws Exception {
        ActivityController<Activity> dayView = launchDayView();
        dayView.get().findViewById(R.id.add).performClick();
        ActivityController<ExpenseDetailActivity> detail = open(dayView, ExpenseDetailActivity.class);
        Activity d = detail.get();
        type(d, R.id.item_edit, "Bus");
        d.findViewById(R.id.category_button).performClick();
        idle();
        // Pick row 2 first, then reopen the picker to reach the editor.
        shadowOf(dialog()).clickOnItem(2);
        d.findViewById(R.id.category_button).performClick();
        idle();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);

        ActivityController<EditCategoryActivity> editor = open(detail, EditCategoryActivity.class);
        // Deletes the very category the form had picked.
        editor.get().getListView().getChildAt(2).performLongClick();
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        editor.get().onBackPressed();
        back(detail, editor);

        assertEquals(d.getString(R.string.uncategoried), text(d, R.id.category_button));
        assertEquals("Bus", text(d, R.id.item_edit));
        d.findViewById(R.id.submit_button).performClick();
        long id = shadowOf(d).getResultIntent().getLongExtra(ExpenseDetailActivity.EXTRA_ID, 0);
        // The form falls back to the uncategorised entry, stored as id "1".
        assertEquals("1", stored(id)[3]);
    }

    @Test
    public void pricesRoundTripWithDecimals_andAreRoundedWithoutThem() throws Exception {
        Utils.setShowDecimalPlaces(true);
        // With decimals shown, 12.25 survives formatting and parsing unchanged.
        assertEquals(12.25, Utils.moneyToNumber(Utils.numberToMoney(12.25).toString()), 0);

        // Written before the day view starts, so the new form runs with decimals hidden.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(Prefs.KEY_SHOW_DECIMAL_PLACES, false).commit();
        ActivityController<Activity> dayView = launchDayView();
        dayView.get().findViewById(R.id.add).performClick();
        ActivityController<ExpenseDetailActivity> detail = open(dayView, ExpenseDetailActivity.class);
        type(detail.get(), R.id.item_edit, "Tea");
        type(detail.get(), R.id.price_edit, "3.4");
        // "3.4" is shown as "$3" and saved as 3.0.
        assertEquals("$3", text(detail.get(), R.id.price_edit));
        detail.get().findViewById(R.id.submit_button).performClick();
        long id = shadowOf(detail.get()).getResultIntent().getLongExtra(ExpenseDetailActivity.EXTRA_ID, 0);
        assertEquals(3.0, Double.parseDouble(stored(id)[1]), 0);
    }
}

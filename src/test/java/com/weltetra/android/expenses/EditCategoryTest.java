/*
 * Robolectric tests drive the category editor from the day view: adding a category, renaming and
 * recolouring one, deleting one together with its expenses, and refusing a blank name or deletion
 * of the first row. openEditor reuses the day view in dayView, or launches it, opens the editor
 * from its menu and keeps that controller in editor, so a test can later pass both to back to
 * return. listed lays out the editor's list before reading names from its child rows, and fill
 * types into the category dialog and steps the colour picker with D-pad presses. Colours read from
 * views are compared with the dialog's preview before and after saving.
 */
package com.weltetra.android.expenses;

import static com.weltetra.android.expenses.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditCategoryTest {
    /**
     * Created by openEditor only when still null, so a test that adds expenses first can launch
     * the day view itself and still open the editor from that same screen.
     */
    private ActivityController<Activity> dayView;
    /**
     * Replaced on each openEditor call; tests pass it with dayView to back to get back to the day
     * view.
     */
    private ActivityController<EditCategoryActivity> editor;

    private EditCategoryActivity openEditor() throws Exception {
        if (dayView == null) {
            dayView = launchDayView();
        }
        menu(dayView.get(), R.string.menu_categories);
        editor = open(dayView, EditCategoryActivity.class);
        return editor.get();
    }

    private static List<String> listed(EditCategoryActivity editor) {
        ListView list = editor.getListView();
        // Laying the list out in a 320 by 2000 box makes it create the child rows that getChildAt
        // reads, which is why tests call listed before tapping or long-clicking a row.
        list.layout(0, 0, 320, 2000);
        List<String> names = new ArrayList<String>();
        // Only rows created by the layout above are read, so the result holds what fits in the
        // 2000-pixel height.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.category_name)).getText().toString());
        }
        return names;
    }

    /** Fills the open category dialog: the name, and the picker moved by the given key presses. */
    private static void fill(AlertDialog dialog, String name, int steps) {
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        // With zero steps the picker keeps the colour the dialog opened with, which the
        // rename-only check relies on.
        for (int i = 0; i < steps; i++) {
            dialog.findViewById(R.id.color_picker).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    @Test
    public void addsACategory_thatANewExpenseCanPick() throws Exception {
        EditCategoryActivity e = openEditor();
        // The new category is expected at index before, the end of the list, and the picker later
        // offers before + 1 entries.
        int before = listed(e).size();

        menu(e, R.string.menu_add_category);
        AlertDialog dialog = dialog();
        assertEquals(e.getString(R.string.title_new_category), shadowOf(dialog).getTitle().toString());
        fill(dialog, "Travel", 3);
        // Read after the picker has moved, so it is the colour the new row's swatch must show once
        // saved.
        int chosen = color(dialog.findViewById(R.id.color_preview));
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        List<String> names = listed(e);
        assertEquals(before + 1, names.size());
        assertEquals("Travel", names.get(before));
        assertEquals(chosen, color(e.getListView().getChildAt(before).findViewById(R.id.category_color)));
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // the dialog is made once, and each opening fills it again
        menu(e, R.string.menu_add_category);
        // Empty even though "Travel" was typed at the last opening.
        assertEquals("", ((EditText) dialog().findViewById(R.id.name)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        e.onBackPressed();
        back(dayView, editor);

        dayView.get().findViewById(R.id.add).performClick();
        Activity detail = open(dayView, ExpenseDetailActivity.class).get();
        detail.findViewById(R.id.category_button).performClick();
        // Called before dialog() so that work queued by the click has run first.
        idle();
        ListView picks = dialog().getListView();
        assertEquals(before + 1, picks.getCount());
        shadowOf(dialog()).clickOnItem(before);
        assertEquals("Travel", text(detail, R.id.category_button));
    }

    @Test
    public void renamesAndRecolours_andTheDayViewShowsTheNewColour() throws Exception {
        addExpense("Apples", 4, day(0, 0), 2);
        dayView = launchDayView();
        // Kept to prove below that the day view's colour actually changed.
        int old = color(row(dayView.get(), 0).findViewById(R.id.category));
        EditCategoryActivity e = openEditor();

        // Opening and cancelling the add dialog first means the edit dialog follows it, so the
        // title and name checks show the dialog is refilled for editing.
        menu(e, R.string.menu_add_category);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        ListView list = e.getListView();
        listed(e);
        tapRow(list, 1);
        AlertDialog dialog = dialog();
        assertEquals(e.getString(R.string.title_edit_category), shadowOf(dialog).getTitle().toString());
        assertEquals("Food", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        fill(dialog, "Groceries", 5);
        int chosen = color(dialog.findViewById(R.id.color_preview));
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Groceries", listed(e).get(1));
        e.onBackPressed();
        back(dayView, editor);
        int shown = color(row(dayView.get(), 0).findViewById(R.id.category));
        assertEquals(chosen, shown);
        // Five picker steps are expected to give a colour different from the one the row had.
        assertEquals(false, shown == old);

        // a rename alone keeps the colour
        menu(dayView.get(), R.string.menu_categories);
        editor = open(dayView, EditCategoryActivity.class);
        list = editor.get().getListView();
        listed(editor.get());
        tapRow(list, 1);
        // Zero steps leave the colour alone while the name goes back to "Food".
        fill(dialog(), "Food", 0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Food", listed(editor.get()).get(1));
        assertEquals(chosen, color(list.getChildAt(1).findViewById(R.id.category_color)));
    }

    @Test
    public void deletesACategoryWithItsExpenses() throws Exception {
        addExpense("Apples", 4, day(0, 8), 2);
        addExpense("Bus", 2.5, day(0, 9), 3);
        EditCategoryActivity e = openEditor();
        // The two expenses, 4 and 2.5, give $6.50.
        assertEquals("$6.50", shownTotal(dayView.get()));

        listed(e);
        // Row 2 is "Transport", as the contains check below confirms; a long click asks for
        // confirmation first.
        e.getListView().getChildAt(2).performLongClick();
        idle();
        AlertDialog confirm = dialog();
        assertEquals(e.getString(R.string.msg_delete_item_under_category), shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(false, listed(e).contains("Transport"));

        e.onBackPressed();
        back(dayView, editor);
        // Only Apples remains and the total falls from $6.50 to $4.00, so Bus went with its
        // category.
        assertEquals(Arrays.asList("Apples $4.00"), rows(dayView.get()));
        assertEquals("$4.00", shownTotal(dayView.get()));
    }

    @Test
    public void blankNameIsRefused_andNoneIsNotDeleted() throws Exception {
        EditCategoryActivity e = openEditor();
        int before = count("categories");

        menu(e, R.string.menu_add_category);
        fill(dialog(), "  ", 2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(e.getString(R.string.msg_no_category_name), ShadowToast.getTextOfLatestToast());
        assertEquals(before, count("categories"));

        listed(e);
        // Remembered so that an equal dialog() after the long click shows no confirmation was
        // opened for row 0.
        AlertDialog last = dialog();
        e.getListView().getChildAt(0).performLongClick();
        idle();
        assertEquals(last, dialog());
        assertEquals(before, count("categories"));
        // Row 0 is still the uncategorised entry.
        assertEquals(e.getString(R.string.uncategoried), listed(e).get(0));
    }
}

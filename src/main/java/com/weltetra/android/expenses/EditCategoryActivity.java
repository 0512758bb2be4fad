/*
 * Lists the categories with their colours and names. The menu's "Add category" and a tap on a row
 * open one dialog (name, hue picker and preview) that inserts or updates the row; a long press asks
 * to delete the category together with its expenses. Categories.NONE, which new expenses default
 * to, is never deleted. Any change sets RESULT_OK, so that the callers reload their categories.
 */
package com.weltetra.android.expenses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.weltetra.android.expenses.db.Categories;
import com.weltetra.android.expenses.db.ExpenseDatabase;

/**
 * Edit state moves in one order: editCategory fills mEditId, mEditName and mEditColor, then calls
 * showDialog. onPrepareDialog copies that state into the dialog's views. The OK button passes the
 * typed name to saveCategory. The delete dialog only reads mDeleteId, which the long-press
 * listener sets just before it shows the dialog.
 */
public class EditCategoryActivity extends ListActivity {
    private static final String LOG_TAG = "Expense.EditCategoryActivity";

    /**
     * The id given to the "Add category" item; onOptionsItemSelected matches on it.
     */
    private static final int MENU_ADD_CATEGORY = Menu.FIRST;

    /**
     * Both ids go to showDialog. The activity builds each dialog once through onCreateDialog,
     * keeps it, and runs onPrepareDialog every time it is shown again.
     */
    static final int EDIT_DIALOG_ID = 0;
    static final int DELETE_DIALOG_ID = 1;

    /**
     * Opened in onCreate and closed in onDestroy; it is set to null there so a second close is
     * skipped.
     */
    private ExpenseDatabase mDbHelper;
    /**
     * Holds every category row. onListItemClick moves it to the tapped position to read that row's
     * name and colour, and onCategoriesChanged requeries it after each write.
     */
    private Cursor mCursor;

    /**
     * The category that the edit dialog shows: mEditId 0 means a new one. mEditColor follows the
     * picker while the dialog is open.
     */
    private long mEditId;
    /**
     * Put into the name field by onPrepareDialog. saveCategory reads the field, not this value.
     */
    private String mEditName;
    private int mEditColor;

    /**
     * Set by the long-press listener just before the delete dialog is shown.
     */
    private long mDeleteId;

    /**
     * These three are null until the edit dialog is first built in onCreateDialog. onPrepareDialog
     * and the picker listener rely on them afterwards.
     */
    private EditText mNameEdit;
    private SeekBar mColorPicker;
    private View mColorPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_editor);

        mDbHelper = new ExpenseDatabase(this);

        // No selection or order is given, so the list shows every category in the order the
        // database returns them. The "_id" column is there because a CursorAdapter needs it for
        // row ids.
        mCursor = mDbHelper.getReadableDatabase().query("categories", new String[] {
                "_id", "name", "color"
        }, null, null, null, null, null);
        // The activity takes the cursor through its lifecycle, deactivating, requerying and
        // closing it along with itself.
        startManagingCursor(mCursor);

        setListAdapter(Utils.createCategoryAdapter(this, mCursor, R.layout.edit_category_item));

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Categories.NONE cannot be deleted. Its row shakes instead of opening the
                // confirmation.
                if (id == Categories.NONE) {
                    Utils.performShake(EditCategoryActivity.this, view);
                } else {
                    mDeleteId = id;
                    showDialog(DELETE_DIALOG_ID);
                }
                // Returning true marks the long press as handled.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD_CATEGORY, Menu.NONE, R.string.menu_add_category)
                .setIcon(R.drawable.ic_menu_add);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_CATEGORY) {
            // An id of 0 marks a new category, so saveCategory inserts a row. It starts with an
            // empty name and the colour resource used for the uncategorised entry.
            editCategory(0, "", getResources().getColor(R.color.category_none));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The id argument already comes from the row's _id. The cursor is moved only to read that
        // same row's name and colour.
        mCursor.moveToPosition(position);
        editCategory(id, mCursor.getString(mCursor.getColumnIndex("name")),
                mCursor.getInt(mCursor.getColumnIndex("color")));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case EDIT_DIALOG_ID:
                // This inflation runs once, because the dialog is kept. The views are stored in
                // fields so that each later onPrepareDialog can refill them.
                final View content = getLayoutInflater().inflate(R.layout.edit_category, null);
                mNameEdit = (EditText) content.findViewById(R.id.name);
                mColorPreview = content.findViewById(R.id.color_preview);
                mColorPicker = (SeekBar) content.findViewById(R.id.color_picker);
                mColorPicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // the picker runs through the hues; setting it from code keeps the colour
                        if (fromUser) {
                            // The progress value becomes the hue, with saturation and value fixed
                            // at 0.8. Dragging therefore also replaces the saturation and value of
                            // the colour being edited, not only its hue.
                            mEditColor = Color.HSVToColor(new float[] {
                                    progress, 0.8f, 0.8f
                            });
                            mColorPreview.setBackgroundColor(mEditColor);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // This title only applies until the first show; onPrepareDialog resets it for new
                // or edited rows each time.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.title_new_category)
                        .setView(content)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The name is trimmed first, so a name of only spaces reaches
                                // saveCategory as "" and is rejected there.
                                saveCategory(mNameEdit.getText().toString().trim());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

            case DELETE_DIALOG_ID:
                // mDeleteId is read when the button is pressed, so the cached dialog deletes the
                // latest long-pressed row
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_category_confirm)
                        .setMessage(R.string.msg_delete_item_under_category)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCategory(mDeleteId);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create();
        }

        // Any other id goes to the framework.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == EDIT_DIALOG_ID) {
            dialog.setTitle(mEditId == 0 ? R.string.title_new_category : R.string.title_edit_category);
            mNameEdit.setText(mEditName);

            // Only the hue is taken, truncated to an int; a hue of 200.7 puts the picker at 200.
            // Setting the progress from code reports fromUser false, so mEditColor keeps the exact
            // stored colour unless the user drags.
            float[] hsv = new float[3];
            Color.colorToHSV(mEditColor, hsv);
            mColorPicker.setProgress((int) hsv[0]);
            mColorPreview.setBackgroundColor(mEditColor);
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * The fields must be set before showDialog, because onPrepareDialog reads them during that
     * call.
     */
    private void editCategory(long id, String name, int color) {
        mEditId = id;
        mEditName = name;
        mEditColor = color;

        showDialog(EDIT_DIALOG_ID);
    }

    private void saveCategory(String name) {
        // An empty name shows a toast and writes nothing, so no category is ever stored without a
        // name.
        if ("".equals(name)) {
            Toast.makeText(this, R.string.msg_no_category_name, Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", mEditColor);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mEditId == 0) {
            // insert returns the new row's id, which replaces the 0 that marked a new row. The log
            // line then shows the real id.
            mEditId = db.insert("categories", "_id", values);
        } else {
            // For an existing row, both name and colour are overwritten in the row matching
            // mEditId.
            db.update("categories", values, "_id = ?", new String[] {
                    Long.toString(mEditId)
            });
        }
        Log.d(LOG_TAG, "saved category " + mEditId + ": " + values);

        onCategoriesChanged();
    }

    private void deleteCategory(long id) {
        // the expenses go first, so that none is left pointing at a missing category
        final String[] args = new String[] {
                Long.toString(id)
        };
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Both deletes use the same id argument. Expenses are matched by their _category_id, the
        // category by its _id.
        db.delete("expenses", "_category_id = ?", args);
        db.delete("categories", "_id = ?", args);
        Log.d(LOG_TAG, "deleted category " + id);

        onCategoriesChanged();
    }

    private void onCategoriesChanged() {
        // Requery refreshes the list in place. RESULT_OK tells the caller that categories changed,
        // and it stays set for every later change too.
        mCursor.requery();
        setResult(RESULT_OK);
    }
}

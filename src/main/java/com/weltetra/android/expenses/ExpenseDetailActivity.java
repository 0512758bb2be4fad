/*
 * Shows, edits or creates a single expense, with the intent action choosing the mode, and a
 * ViewFlipper switches between the page showing the values and the page editing them. onCreate
 * reads the action and id, setupViews looks up and wires the widgets, and init opens the database,
 * builds the category adapter, loads any existing row and copies the working values into both
 * pages through refreshUI. mItem, mPrice, mDate and mCategoryId hold the working values that the
 * dialogs, focus listeners and storeExpense all share. On submit, fetchInput validates the form,
 * storeExpense inserts or updates the row, a result is set and the activity finishes. The database
 * helper is closed in onDestroy.
 */
package com.weltetra.android.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weltetra.android.expenses.db.Categories;
import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.text.ParseException;
import java.util.Calendar;

public class ExpenseDetailActivity extends Activity
{
    private static final String LOG_TAG = "Expense.ExpenseDetailActivity";
    
    /**
     * EXTRA_DATE carries epoch milliseconds that preset a new expense's date. EXTRA_ID carries the
     * row id to view or edit, and it is also returned in the result after an insert.
     */
    public static final String EXTRA_DATE    = "com.weltetra.android.expense.EXTRA_DATE";
    public static final String ACTION_VIEW 	 = "com.weltetra.android.expense.ACTION_VIEW";
    public static final String ACTION_EDIT 	 = "com.weltetra.android.expense.ACTION_EDIT";
    public static final String ACTION_NEW  	 = "com.weltetra.android.expense.ACTION_NEW";
    public static final String EXTRA_ID    	 = "com.weltetra.android.expense.EXTRA_ID";
    
    /**
     * Request code for the category editor, which onActivityResult checks. It shares the value 0
     * with DATE_DIALOG_ID, but request codes and dialog ids are separate namespaces.
     */
    static final int REQUEST_EDIT_CATEGORY  = 0;
    
    /**
     * mIsAddNew is true only for ACTION_NEW, and it chooses insert over update. mIsEditing decides
     * whether the back key flips back to the view page instead of closing.
     */
    private boolean mIsAddNew = false;
    private boolean mIsEditing = false;
    
    private ExpenseDatabase mDbHelper;
    
    /**
     * Working copy of the expense, where these defaults apply to a new one. mId 0 means no row
     * yet, and storeExpense replaces it with the inserted row's id.
     */
    private long mId = 0L;
    private String mItem = "";
    private double mPrice = 0d;
    private long mCategoryId = Categories.NONE;
    
    /**
     * Set in every branch of onCreate that goes on to build the UI, so the date dialog and
     * refreshUI can rely on it.
     */
    private Calendar mDate;
    
    private ViewFlipper mDialog;
    
    private TextView mDateText;
    private TextView mItemText;
    private TextView mCategoryText;
    private TextView mPriceText;
    private Button mEditButton;
    private Button mSubmitButton;
    
    private Button mCategoryButton;
    private Button mDateButton;
    private EditText mEditItem;
    private EditText mEditPrice;
    private View mCategoryEdit;
    
    private View mCategoryView;
    
    private SimpleCursorAdapter mCategoryAdapter;
    
    static final int DATE_DIALOG_ID = 0;
    static final int CATEGORY_DIALOG_ID = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.detail_dialog);
        
        // fetch ID
        Intent intent = getIntent();
        // An unknown action finishes before any view or database is set up.
        final String action = intent.getAction();
        
        if (ACTION_NEW.equals(action))
        {
            mIsAddNew = true;
            mIsEditing = true;
            
            mDate = Calendar.getInstance();
            // -1 is the default when the extra is absent, and only a positive value overrides
            // today. Example: with no EXTRA_DATE, targetDate is -1 and mDate stays at the current
            // time.
            long targetDate = intent.getLongExtra(EXTRA_DATE, -1);
            
            // target date is specified
            if (targetDate > 0)
            {
                mDate.setTimeInMillis(targetDate);
            }
            
            mCategoryId = Categories.NONE;
        }
        else if (ACTION_EDIT.equals(action))
        {
            mId = intent.getLongExtra(EXTRA_ID, 0);
            Log.d(LOG_TAG, "edit id: " + mId);
            
            // 0 is the extra's default and is treated as missing. The return is needed because
            // finish() does not stop this method, and without it setupViews and init would run on
            // an invalid id.
            if (mId == 0L)
            {
                finish();
                return;
            }
            
            mDate = Calendar.getInstance();
            
            mIsEditing = true;
        }
        else if (ACTION_VIEW.equals(action))
        {
            mId = intent.getLongExtra(EXTRA_ID, 0);
            Log.d(LOG_TAG, "view id: " + mId);
            
            if (mId == 0L)
            {
                finish();
                return;
            }
            
            mDate = Calendar.getInstance();
        }
        else
        {
            Log.w(LOG_TAG, "unknown action: " + action);
            
            finish();
            return;
        }
        
        // setupViews must run before init, because init's refreshUI writes into the widgets looked
        // up there.
        setupViews();
        
        init();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than cancel counts as a change to categories. RESULT_OK is passed on so
        // the caller refreshes too, and the current category is re-read because its name or color
        // may have changed.
        if (requestCode == REQUEST_EDIT_CATEGORY && resultCode != RESULT_CANCELED)
        {
            setResult(RESULT_OK);
            
            refreshCategory();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        cleanUpDatabase();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DATE_DIALOG_ID:
            // The picker starts at mDate as it is when first created, and onPrepareDialog moves it
            // to the current mDate every later time it is shown.
            DatePickerDialog picker = 
            new DatePickerDialog(this, 
                    new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {                   
                    // A future date is refused with a toast, vibration and shake, and mDate keeps
                    // its old value.
                    if (Utils.isFuture(year, monthOfYear, dayOfMonth))
                    {
                        performInvalidInput(R.string.msg_invalid_date_future);
                    }
                    else
                    {
                        // clear() removes the time of day before the date is set, so the stored
                        // time becomes the start of the chosen day in the calendar's time zone.
                        mDate.clear();
                        mDate.set(year, monthOfYear, dayOfMonth);
                        
                        String localizedDate = Utils.getLongDate(ExpenseDetailActivity.this, mDate);
                        mDateButton.setText(localizedDate);
                    }
                }
            }
            , mDate.get(Calendar.YEAR)
            , mDate.get(Calendar.MONTH)
            , mDate.get(Calendar.DAY_OF_MONTH));
            
            picker.setTitle(R.string.edit_pick_date);
            
            return picker;
        case CATEGORY_DIALOG_ID:
            // The list shows the rows of mCategoryAdapter, and the tapped row's position goes to
            // pickCategoryAtPosition. The neutral button opens the category editor instead.
            return new AlertDialog.Builder(this)
            .setTitle(R.string.edit_pick_category)
            .setAdapter(mCategoryAdapter, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The 'which' argument contains the index position
                    // of the selected item
                    Log.d(LOG_TAG, "select: " + which);
                    
                    pickCategoryAtPosition(which);
                }
            })
            .setNeutralButton(getString(R.string.edit_category), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    editCategory();
                }
            })
            .create();
        }
        
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id)
        {
        // showDialog reuses the dialog created once, so the picker is moved back to mDate here
        // before each show.
        case DATE_DIALOG_ID:
            ((DatePickerDialog)dialog).updateDate(mDate.get(Calendar.YEAR)
                                                 ,mDate.get(Calendar.MONTH)
                                                 ,mDate.get(Calendar.DAY_OF_MONTH));
            ((DatePickerDialog)dialog).setTitle(R.string.edit_pick_date);
            return;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        // While an existing expense is being edited, back flips to the view page instead of
        // closing. In add mode or view mode back works as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && !mIsAddNew && mIsEditing)
        {
            enterEditMode(false);
            
            handled = true;
        }
        else
            handled = super.onKeyDown(keyCode, event);
        
        return handled;
    }

    protected void editCategory()
    {
        Intent intent = new Intent(this, EditCategoryActivity.class);
        
        startActivityForResult(intent, REQUEST_EDIT_CATEGORY);
    }
    
    /**
     * Runs the same unordered query as the adapter's cursor in init, so a position maps to the
     * same row that was tapped as long as the table has not changed. Example: tapping the third
     * entry gives position 2, and moveToPosition(2) reads that row.
     */
    private void pickCategoryAtPosition(int position)
    {
        Log.d(LOG_TAG, "pickCategoryAtIndex: " + position);
        
        // FIXME: AsyncTask
        Cursor cursor = mDbHelper.getReadableDatabase()
                                 .query("categories"
                                , new String[] { 
                                    "_id",
                                    "name",
                                    "color"}
                                , null, null, null, null, null);
        
        if (cursor != null)
        {
            if (cursor.moveToPosition(position))
            {
                updateCategoryWithCursor(cursor);
            }
            else
            {
                Log.e(LOG_TAG, "cursor.moveToPosition failed!");
            }
            
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "cursor == null!");
        }
    }
    
    /**
     * Looks up one category by id. If no row matches, it only logs and leaves mCategoryId and the
     * category widgets unchanged.
     */
    private void pickCategoryWithId(long id)
    {
        Log.d(LOG_TAG, "pickCategoryWithId: " + id);
        
        Cursor cursor = mDbHelper.getReadableDatabase()
                                 .query("categories"
                                , new String[] { 
                                    "_id",
                                    "name",
                                    "color"}
                                , "_id = ?", new String[] { Long.toString(id)}, null, null, null);
        
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                updateCategoryWithCursor(cursor);
            }
            else
            {
                Log.e(LOG_TAG, "cursor.moveToPosition failed!");
            }
            
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "cursor == null!");
        }
    }
    
    /**
     * Copies the category's id, name and color into the widgets on both pages, so either page
     * shows the current choice.
     */
    private void updateCategoryWithCursor(Cursor cursor)
    {
        long categoryId = cursor.getInt(cursor.getColumnIndex("_id"));
        int color = cursor.getInt(cursor.getColumnIndex("color"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        
        mCategoryId = categoryId;
        
        mCategoryText.setText(name);
        mCategoryButton.setText(name);
        
        mCategoryView.setBackgroundColor(color);
        mCategoryEdit.setBackgroundColor(color);
        Log.d(LOG_TAG, "new category. id: " + mCategoryId + ", name: " + name);
    }
    
    // re-load current category
    private void refreshCategory()
    {
        // Only the category is looked up again, so unsaved values in the form are kept. A picked
        // category that was deleted in the editor falls back to NONE, which is never deleted.
        long picked = mCategoryId;
        pickCategoryWithId(Categories.NONE);
        pickCategoryWithId(picked);
    }
    
    private void showToast(int stringId)
    {
        Toast.makeText(this, getString(stringId), Toast.LENGTH_SHORT).show();
    }
    
    private void blurBackground()
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Setting dimAmount to 0 together with the blur flag blurs the window behind instead of
        // darkening it.
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }
    
    private void setupViews()
    {
        mDialog = (ViewFlipper)findViewById(R.id.dialog);
        
        if (mIsEditing)
        {
            // A new or edited expense opens straight on flipper child 1, skipping the view page.
            mDialog.setDisplayedChild(1);
        }
        
        mCategoryView = findViewById(R.id.category_view);
        
        mCategoryText = (TextView)findViewById(R.id.category_text);
        mDateText = (TextView)findViewById(R.id.date_text);
        mItemText = (TextView)findViewById(R.id.item_text);
        mPriceText = (TextView)findViewById(R.id.price_text);
        mEditButton = (Button)findViewById(R.id.edit_button);
        
        mCategoryEdit = findViewById(R.id.category_edit);
        mCategoryButton = (Button)findViewById(R.id.category_button);
        mDateButton = (Button)findViewById(R.id.date_button);
        mEditItem = (EditText)findViewById(R.id.item_edit);
        mEditPrice = (EditText)findViewById(R.id.price_edit);
        mSubmitButton = (Button)findViewById(R.id.submit_button);
        
        mCategoryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickCategory();
            }
        });
        
        mDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickDate();
            }
        });
        
        //make the edit text select its contents upon focus
        mEditItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {   
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                mEditItem.selectAll();
            }
        });
        
        //make the edit text select its contents upon focus
        mEditPrice.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {   
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // On focus the field shows the raw number, for example 12.5 from
                    // Double.toString, ready for editing.
                    mEditPrice.setText(Double.toString(mPrice));
                    mEditPrice.selectAll();
                }
                else
                {
                    // On focus loss the text is parsed into mPrice and shown again as money. Empty
                    // text sets the price to 0, and text that fails to parse keeps the previous
                    // mPrice.
                    String priceText = mEditPrice.getText().toString().trim();                    
                    
                    if ("".equals(priceText))
                    {
                        mPrice = 0;
                    }
                    else
                    {
                        try
                        {
                            mPrice = Double.parseDouble(priceText);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                    mEditPrice.setText(Utils.numberToMoney(mPrice));
                }
            }
        });
        
        mSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The expense is stored only if fetchInput accepts the form. A new expense returns
                // its row id in EXTRA_ID so the caller can find it.
                if (fetchInput())
                {
                    storeExpense();
                    
                    if (mIsAddNew)
                    {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_ID, mId);
                        setResult(RESULT_OK, intent);
                    }
                    else
                        setResult(RESULT_OK);
                    
                    finish();
                }
            }
        });
        
        mEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In add mode the form is already showing, so the edit button does nothing.
                if (!mIsAddNew)
                {
                    enterEditMode(true);
                }
            }
        });
    }
    
    private void init()
    {
        // The helper must exist before the category query below and before loadExpense.
        prepareDatabase();
        
        // setup categories
        Cursor cursor = mDbHelper.getReadableDatabase()
                                 .query("categories"
                                , new String[] { 
                                    "_id",
                                    "name",
                                    "color"}
                                , null, null, null, null, null);
        
        // Ties the cursor's lifecycle to the activity, because the adapter keeps reading from it
        // for the dialog.
        startManagingCursor(cursor);
        
        mCategoryAdapter = Utils.createCategoryAdapter(
                this, cursor, R.layout.category_item);
        
        // A new expense has no row to load, so refreshUI shows the defaults set in onCreate.
        if (!mIsAddNew)
        {
            loadExpense();
        }
        
        refreshUI();
        
        mSubmitButton.setText(mIsAddNew ? R.string.button_add : R.string.button_done);
    }
    
    // load current expense from DB with given ID
    private void loadExpense()
    {
        Cursor cursor = mDbHelper.getReadableDatabase()
                                 .query("expenses"
                                , new String[] { 
                                    "_id",
                                    "_category_id",
                                    "item",
                                    "price",
                                    "time"}
                                , "_id = ?", new String[] { Long.toString(mId)}, null, null, null);

        // A null cursor or a missing row finishes the activity, for example when the id no longer
        // exists.
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                refreshDataWithCursor(cursor);
                refreshUI();
            }
            else
            {
                Log.e(LOG_TAG, "cursor.moveToFirst failed");
                
                finish();
            }
            
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "cursor != null");
            
            finish();
        }
    }
    
    private void refreshDataWithCursor(Cursor c)
    {
        String newItem = c.getString(c.getColumnIndex("item"));
        double newPrice = c.getDouble(c.getColumnIndex("price"));
        long newTimeInMs = c.getLong(c.getColumnIndex("time"));        
        Calendar newDate = Calendar.getInstance();
        
        // The time column holds epoch milliseconds, the same form that storeExpense writes with
        // getTimeInMillis.
        newDate.setTimeInMillis(newTimeInMs);
        
        long newCategoryId = c.getLong(c.getColumnIndex("_category_id"));
        
        mItem = newItem;
        mPrice = newPrice;
        mDate = newDate;
        mCategoryId = newCategoryId;
    }
    
    // sync variables to UI and screen
    private void refreshUI()
    {
        mItemText.setText(mItem);
        mEditItem.setText(mItem);
        
        CharSequence price = Utils.numberToMoney(mPrice);
        
        mPriceText.setText(price);
        mEditPrice.setText(price);
        
        String date = Utils.getLongDate(this, mDate);
        
        mDateText.setText(date);
        mDateButton.setText(date);
        
        // The category widgets are filled by a database lookup, so refreshUI needs mDbHelper to be
        // open.
        pickCategoryWithId(mCategoryId);
    }
    
    private void pickCategory()
    {
        showDialog(CATEGORY_DIALOG_ID);
    }
    
    private void pickDate()
    {
        showDialog(DATE_DIALOG_ID);
    }
    
    private void performInvalidInput(int msgStringId)
    {
        showToast(msgStringId);
        Utils.performVibrate(this);
        Utils.performShake(this, mDialog);
    }
    
    /**
     * Returns false only when the item text is blank after trimming. The price never rejects the
     * form, and if it cannot be parsed the last mPrice is kept.
     */
    private boolean fetchInput() {
        boolean result = true;
        
        mItem = mEditItem.getText().toString().trim();
        
        if ("".equals(mItem))
        {
            performInvalidInput(R.string.msg_no_item_title);
            result = false;
        }
        
        if (result)
        {
            // make sure that there is a price to avoid unecessary errors
            mEditPrice.clearFocus();
            // The field is rewritten from mPrice, so the parse below is a round trip. Example: an
            // mPrice of 12.5 is formatted as money and moneyToNumber reads it back as 12.5, with
            // Double.parseDouble as the fallback.
            mEditPrice.setText(Utils.numberToMoney(mPrice));
            
            String strPrice = mEditPrice.getText().toString();
            
            // check if price parses properly
            try{
                mPrice = Utils.moneyToNumber(strPrice);
            }catch(ParseException e){
                e.printStackTrace();
                
                try
                {
                    mPrice = Double.parseDouble(strPrice);
                }
                catch(Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        
        return result;
    }

    private void storeExpense()
    {
        Log.d(LOG_TAG, "new? " + mIsAddNew + 
                       "\nitem: " + mItem + 
                       "\nprice: " + mPrice + 
                       "\ndate: " + Utils.getLongDate(this, mDate) + 
                       "\ncategory: " + mCategoryId);
        
        // update database
        ContentValues values = new ContentValues();
        
        // All four columns are always written, so an update replaces the item, price, time and
        // category together.
        values.put("item", mItem);
        values.put("price", mPrice);
        values.put("time", mDate.getTimeInMillis());
        values.put("_category_id", mCategoryId);
        
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        
        try{
            if (mIsAddNew)
            {
                // "_id" is only used by insert when values is empty, which never happens here.
                // SQLiteDatabase.insert returns -1 on failure, and that value would then become
                // mId.
                long id = db.insert(
                        "expenses", 
                        "_id", 
                        values);
                
                Log.d(LOG_TAG, "New expense added: " + id);
                
                mId = id;
            }
            else
            {
                int ret = db.update(
                        "expenses",
                        values,
                        "_id = ?",
                        new String[] { Long.toString(mId) });
                
                Log.d(LOG_TAG, "row updated: " + ret);
                
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * showNext always moves to the next flipper child with a fade, whichever value is passed. The
     * argument only sets mIsEditing.
     */
    private void enterEditMode(boolean enterOrLeave)
    {
        mDialog.setInAnimation(this, R.anim.fade_in);
        mDialog.setOutAnimation(this, R.anim.fade_out);
        mDialog.showNext();
        
        mIsEditing = enterOrLeave;
    }

    private void cleanUpDatabase()
    {
        if (mDbHelper != null)
        {
            mDbHelper.close();
            // Setting the field to null makes a second call do nothing.
            mDbHelper = null;
        }
    }

    private void prepareDatabase()
    {
        mDbHelper = new ExpenseDatabase(this);
    }
}

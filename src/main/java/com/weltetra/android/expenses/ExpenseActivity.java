/*
 * Shows one day's expenses, with the day's total, and moves between days by horizontal fling, date
 * picker, long press or "today". Each flipper has two children: one is on screen while the hidden
 * one is filled by prepareNext for the target date, and then performFlip or performFade animates
 * the switch. mCurrDate and its derived range mRangeFrom/mRangeTo drive every query, so
 * setCurrDate must run before prepareNext. mTransitting is set by flings and refreshes and cleared
 * when an in-animation ends; taps and long presses are ignored while it is set. Child screens
 * started for a result trigger a refresh of categories and the current day.
 */
package com.weltetra.android.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.util.Calendar;

public class ExpenseActivity extends Activity {
    private static final String LOG_TAG = "Expense.ExpenseActivity";
    
    /**
     * Start offset, in milliseconds, that performFade applies to both fade animations after
     * returning from another screen or deleting an item.
     */
    static final int REFRESH_DELAY = 300;
    
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * what to reload.
     */
    static final int REQUEST_NEW = 0;
    static final int REQUEST_VIEWEDIT = 1;
    static final int REQUEST_EDIT_CATEGORIES = 2;
    static final int REQUEST_SETTING = 3;
    
    private static final int MENU_ADD_EXPENSE = 1;
    private static final int MENU_CATEGORIES = 2;
    private static final int MENU_ANALYTICS = 3;
    private static final int MENU_SETTINGS   = 4;
    
    private View mToday;
    
    private ViewFlipper mDateFlipper;
    private TextView mDate0;
    private TextView mDate1;

    private ViewFlipper mContentFlipper;
    private ViewGroup mExpenseContent0;
    private ViewGroup mExpenseContent1;
    private TextView mTotal0;
    private TextView mTotal1;
    private TextView mEmpty0;
    private TextView mEmpty1;
    private Button mAddButton;
    
    private ListView mExpenseList0;
    private ExpenseAdapter mAdapter0;
    
    private ListView mExpenseList1;
    private ExpenseAdapter mAdapter1;
    
    private ExpenseDatabase mDbHelper;
    
    /**
     * Sort preference key that getOrderBy maps to an ORDER BY clause; restorePreferences replaces
     * the default.
     */
    private String mSortOption = Prefs.VALUE_BY_SUBMIT_ORDER_ASC;
    
    private Calendar mCurrDate; // in range [mRangeFrom, mRangeTo)
    /**
     * Midnight at the start of mCurrDate's day. mRangeTo is the next day's midnight. Both are
     * clones, so changing mCurrDate leaves them untouched until setCurrDate runs again.
     */
    private Calendar mRangeFrom;
    private Calendar mRangeTo;
    /**
     * True while a flip, fade or shake is running. Click handlers check it so that a tap ending a
     * swipe does not open a screen.
     */
    private boolean mTransitting = false;
    
    static final int DATE_DIALOG_ID = 0;
    static final int DELETE_DIALOG_ID = 1;
    /**
     * Id of the row chosen by long press, read later by the delete dialog's positive button.
     */
    private long mDeleteId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

        // setupViews needs this layout. It also must run before init, because init writes into the
        // views and attaches adapters. restorePreferences must run before init so the first query
        // uses the saved sort order.
        setContentView(R.layout.main);
        
        setupViews();
        restorePreferences();
        
        init();
    }
    
    @Override
    protected void onResume() {
        // Runs on every resume, not just the first, so the tutorial keeps appearing until its
        // preference is set to false.
        showTutorialIfNeed();
        
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        // Closes the database helper opened in init and drops the reference.
        cleanUpDatabase();
        
        super.onDestroy();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        // Handles touches that reach the activity itself, outside the lists and empty views that
        // carry mGestureListener, so flings anywhere switch days.
        return mGestureDetector.onTouchEvent(me);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Dialogs created here are cached by the activity and reused. Per-show state goes in
        // onPrepareDialog.
        Dialog dialog = null;
        
        switch (id) {
        case DATE_DIALOG_ID:
            DatePickerDialog dpd = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
                {
                    Log.d(LOG_TAG, "onDateSet");
                    snapToDate(year, monthOfYear, dayOfMonth);
                }
            }, 
            mCurrDate.get(Calendar.YEAR), mCurrDate.get(Calendar.MONTH), mCurrDate.get(Calendar.DAY_OF_MONTH));
            dpd.setTitle(R.string.pick_date);
            // Passing the dialog as its own click listener makes the positive button commit the
            // picked date, which leads to onDateSet and snapToDate.
            dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.view), dpd);
            dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.view_today), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    snapToToday();
                }
            });
            
            dialog = dpd;
            break;
            
        case DELETE_DIALOG_ID:
            // Confirms a delete. mDeleteId is read when the button is pressed, not when the dialog
            // is built, so the cached dialog always deletes the latest long-pressed row.
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.delete_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int button) {
                        Log.d(LOG_TAG, "delete: " + mDeleteId);
                        deleteItem(mDeleteId);
                    }
                })
                .create();
            break;
        }
        
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id) {
        case DATE_DIALOG_ID:
            DatePickerDialog datePicker = (DatePickerDialog)dialog;
            // The cached dialog would otherwise show the date from its first opening. This resets
            // it to the day currently displayed.
            datePicker.updateDate(mCurrDate.get(Calendar.YEAR), mCurrDate.get(Calendar.MONTH), mCurrDate.get(Calendar.DAY_OF_MONTH));
            datePicker.setTitle(R.string.pick_date);
            break;
        }
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Canceled children change nothing, so no reload is done.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        
        switch (requestCode) {
        case REQUEST_NEW:
            if (data != null) {
                // A new expense only counts when the child returns a nonzero id. A missing extra
                // defaults to 0 and skips the refresh.
                long newId = data.getLongExtra(ExpenseDetailActivity.EXTRA_ID, 0);
                Log.d(LOG_TAG, "new added: " + newId);
                if (newId != 0) {
                    refreshCategories();
                    refreshCurrent(REFRESH_DELAY);
                }
            }
            break;
            
        case REQUEST_VIEWEDIT:
            // Viewing or editing may change an expense or its category, so both adapters reload
            // categories before the current day is rebuilt.
            refreshCategories();
            refreshCurrent(REFRESH_DELAY);
            break;
            
        case REQUEST_EDIT_CATEGORIES:
            refreshCategories();
            refreshCurrent(REFRESH_DELAY);
            break;
        
        case REQUEST_SETTING:
            // Reloads decimal display and sort order, then rebuilds the day so the new ordering
            // and formatting take effect.
            restorePreferences();
            refreshCurrent(REFRESH_DELAY);
            break;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // The add item is given order Menu.NONE (0), which places it before the items ordered 1 to
        // 3.
        menu.add(Menu.NONE, MENU_ADD_EXPENSE, Menu.NONE, R.string.menu_add_expense)
            .setIcon(R.drawable.ic_menu_add);
        
        menu.add(Menu.NONE, MENU_ANALYTICS, 1, R.string.menu_analytics)
            .setIcon(R.drawable.ic_menu_pie);
        
        menu.add(Menu.NONE, MENU_CATEGORIES, 2, R.string.menu_categories)
            .setIcon(R.drawable.ic_menu_categories);
        
        menu.add(Menu.NONE, MENU_SETTINGS, 3, R.string.menu_settings)
            .setIcon(R.drawable.ic_menu_preferences);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = true;
        
        switch (item.getItemId()) {
        case MENU_ADD_EXPENSE:
            showNewExpenseActivity();
            break;
        case MENU_ANALYTICS:
            showAnalyticsActivity();
            break;
            
        case MENU_CATEGORIES:
            showEditCategoriesActivity();
            break;
            
        case MENU_SETTINGS:
            showSettingsActivity();
            break;
            
        default:
            // Unknown ids fall back to the framework; handled ids report true.
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /*
     *
     *  private methods
     * 
     */
    private void setupViews()
    {
        mDateFlipper = (ViewFlipper) findViewById(R.id.date_flipper);
        
        mDate0 = (TextView) findViewById(R.id.date0);
        mDate1 = (TextView) findViewById(R.id.date1);
        
        // Tapping the date bar opens the picker, and a long press jumps straight to today.
        mDateFlipper.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        
        mDateFlipper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                snapToToday();
                return true;
            }
        });

        //
        // expense content
        //
        mContentFlipper = (ViewFlipper) findViewById(R.id.content_flipper);
        
        mExpenseContent0 = (ViewGroup) findViewById(R.id.expense_content_0);
        mExpenseContent1 = (ViewGroup) findViewById(R.id.expense_content_1);
        
        mTotal0 = (TextView) mExpenseContent0.findViewById(R.id.total);
        mTotal1 = (TextView) mExpenseContent1.findViewById(R.id.total);
        
        mEmpty0 = (TextView) mExpenseContent0.findViewById(R.id.empty);
        mEmpty1 = (TextView) mExpenseContent1.findViewById(R.id.empty);
        mAddButton = (Button) findViewById(R.id.add);
        
        //
        // expense list
        //
        mExpenseList0 = (ListView) mExpenseContent0.findViewById(R.id.expense_list);
        // Both lists are built the same way. Each has the shared gesture, click and long-click
        // listeners, and shows its own empty view when it has no rows.
        mExpenseList0.setAnimationCacheEnabled(false);
        
        mExpenseList0.setOnTouchListener(mGestureListener);
        mExpenseList0.setOnItemClickListener(mOnItemClickListener);
        mExpenseList0.setOnItemLongClickListener(mOnItemLongClickListener);
        mExpenseList0.setEmptyView(mEmpty0);
        
        mExpenseList1 = (ListView) mExpenseContent1.findViewById(R.id.expense_list);
        mExpenseList1.setAnimationCacheEnabled(false);
        
        mExpenseList1.setOnTouchListener(mGestureListener);
        mExpenseList1.setOnItemClickListener(mOnItemClickListener);
        mExpenseList1.setOnItemLongClickListener(mOnItemLongClickListener);
        mExpenseList1.setEmptyView(mEmpty1);
        
        //
        // add button
        //
        View.OnClickListener addClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mTransitting)
                    showNewExpenseActivity();
            }
        };
        
        // Gesture forwarding is attached to the empty views too, so a day with no expenses can
        // still be flung away.
        mEmpty0.setOnTouchListener(mGestureListener);
        mEmpty0.setOnClickListener(addClick);
        
        mEmpty1.setOnTouchListener(mGestureListener);
        mEmpty1.setOnClickListener(addClick);
        
        mAddButton.setOnClickListener(addClick);
        
        //
        // today indicator
        mToday = findViewById(R.id.today);
    }
    
    private void restorePreferences() {
        // Utils keeps the decimal setting globally; the sort option is stored here and used by the
        // next query.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        boolean showDecimal = prefs.getBoolean(Prefs.KEY_SHOW_DECIMAL_PLACES, true);
        Utils.setShowDecimalPlaces(showDecimal);
        
        mSortOption = prefs.getString(Prefs.KEY_SORT_OPTION, Prefs.VALUE_BY_SUBMIT_ORDER_ASC);
    }
    
    private void showTutorialIfNeed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        boolean show = prefs.getBoolean(Prefs.KEY_TUTORIAL, true);
        if (show) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Builds the starting state for today on child 0. Only mDate0 and mTotal0 are filled, since
     * child 1 stays hidden until prepareNext writes to it.
     */
    private void init() {
        // The helper must exist before setCurrDate's range is queried below.
        prepareDatabase();
        
        Calendar today = Calendar.getInstance();
        
        // init date
        String localizedDate = Utils.getLongDate(this, today);
        mDate0.setText(localizedDate);
        
        setCurrDate(today);
        
        // init total
        double newTotal = calcTotalExpensesOnDateRange(mRangeFrom, mRangeTo);
        CharSequence total = Utils.numberToMoney(newTotal);
        mTotal0.setText(total);  
        
        // init list
        mAdapter0 = new ExpenseAdapter(this, managedQueryExpensesOnDateRange(mRangeFrom, mRangeTo), managedQueryAllCategories());
        mAdapter1 = new ExpenseAdapter(this, managedQueryExpensesOnDateRange(mRangeFrom, mRangeTo), managedQueryAllCategories());
        
        mExpenseList0.setAdapter(mAdapter0);
        mExpenseList1.setAdapter(mAdapter1);
    }

    private void refreshCategories() {
        // Both adapters hold category data, so both must reload even though only one is visible.
        mAdapter0.onCategoriesUpdated();
        mAdapter1.onCategoriesUpdated();
    }
    
    private void setCurrDate(Calendar newDate) {
        // Stores the given Calendar itself, not a copy, so callers that call add() on mCurrDate
        // and pass it back only recompute the range. For example, 14:30 gives mRangeFrom at
        // 00:00:00.000 that day and mRangeTo at 00:00 the next day.
        mCurrDate = newDate;
        
        mRangeFrom = (Calendar)mCurrDate.clone();
        mRangeFrom.set(Calendar.HOUR_OF_DAY, 0);
        mRangeFrom.set(Calendar.MINUTE, 0);
        mRangeFrom.set(Calendar.SECOND, 0);
        mRangeFrom.set(Calendar.MILLISECOND, 0);
        
        mRangeTo = (Calendar)mRangeFrom.clone();
        // The next day's midnight is the exclusive end of the range, also on a day that daylight
        // saving time makes 23 or 25 hours long.
        mRangeTo.add(Calendar.DAY_OF_YEAR, 1);
    }
    
    /**
     * Returns the expense rows whose time falls in the half-open range, ordered by the sort
     * preference. The activity manages the cursor so it follows the activity lifecycle.
     */
    private Cursor managedQueryExpensesOnDateRange(Calendar from, Calendar to)
    {
        Log.d("Jordan", "from: " + from.getTimeInMillis() + ", to: " + (to.getTimeInMillis()-1));
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // BETWEEN is inclusive at both ends, so the upper bound is to minus 1 ms. With from = F
        // and to = F + 86,400,000, rows from F to F + 86,399,999 match and next midnight is
        // excluded.
        Cursor cursor = db.query("expenses", 
                            new String[] { "_id", "_category_id", "item", "price", "time" },
                            "time BETWEEN ? AND ?", 
                            new String[] { Long.toString(from.getTimeInMillis()), Long.toString(to.getTimeInMillis()-1) }, 
                            null, null, getOrderBy(mSortOption));
        
        if (cursor != null)
            startManagingCursor(cursor);
        return cursor;
    }
    
    /**
     * Loads every category's id, name and colour, unfiltered and unsorted, for the adapters to
     * resolve category ids.
     */
    private Cursor managedQueryAllCategories()
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("categories",    
                            new String[] { "_id", "name", "color" },
                            null, null, null, null, null);
        
        if (cursor != null)
            startManagingCursor(cursor);
        return cursor;
    }

    /**
     * Sums price over the same half-open range as the list query, with the same minus-1 upper
     * bound. ret starts at 0, so a cursor with no first row gives a total of 0. The cursor is
     * closed here, not managed, because only the one value is needed.
     */
    private double calcTotalExpensesOnDateRange(Calendar from, Calendar to)
    {
        double ret = 0;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT sum(price)" +
                                                    " FROM expenses" +
                                                    " WHERE time BETWEEN ? AND ?", 
                                                    new String[] {Long.toString(from.getTimeInMillis()), Long.toString(to.getTimeInMillis()-1)} );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getDouble(0);
            }
            
            cursor.close();
        }
        
        return ret;
    }

    // 
    // called from the gesture listener
    //
    private void snapToNextDay() 
    {
        // Today is the latest day that can be shown. A forward fling from today shakes and
        // vibrates instead, and the shake's end listener clears mTransitting, which onFling had
        // set.
        if (Utils.isToday(mCurrDate))
        {
            Utils.performShake(this, mContentFlipper, new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    mTransitting = false;
                }
            });
            Utils.performVibrate(this);
        }
        else
        {
            // Moves the day in place and recomputes the range before prepareNext queries it. The
            // time of day carries over.
            mCurrDate.add(Calendar.DAY_OF_YEAR, 1);
            setCurrDate(mCurrDate);
            
            prepareNext();
            performFlip(mContentFlipper, true);
            performFlip(mDateFlipper, true);
            // The indicator fades in only when the step lands on today.
            if (Utils.isToday(mCurrDate))
                showToday(true);
        }
    }
    
    private void snapToPreviousDay() 
    {
        // Moving back has no lower limit. The result can never be today, so the indicator is
        // hidden.
        mCurrDate.add(Calendar.DAY_OF_YEAR, -1);
        setCurrDate(mCurrDate);
        
        prepareNext();
        performFlip(mContentFlipper, false);
        performFlip(mDateFlipper, false);
        showToday(false);
    }
    
    private void snapToToday()
    {
        // The flip and animation only run when the shown day is not today. Otherwise nothing is
        // flipped.
        if (!Utils.isToday(mCurrDate)) {    // can't switch to today if current is today
            setCurrDate(Calendar.getInstance());
            
            prepareNext();
            performFlip(mContentFlipper, true);
            performFlip(mDateFlipper, true);
            showToday(true);
        }
    }

    /**
     * Fills the hidden children for the current range: total, date text and list. The next
     * showNext then reveals finished content.
     */
    private void prepareNext()
    {
        // prepare total
        double newTotal = calcTotalExpensesOnDateRange(mRangeFrom, mRangeTo);
        CharSequence total = Utils.numberToMoney(newTotal);
        getNextTotalView().setText(total);
        
        // prepare date
        String localizedDate = Utils.getLongDate(this, mCurrDate);
        getNextDateView().setText(localizedDate);
        
        // prepare list: changeCursor closes the old cursor, so the activity stops managing it first
        stopManagingCursor(getNextAdapter().getCursor());
        getNextAdapter().changeCursor(managedQueryExpensesOnDateRange(mRangeFrom, mRangeTo));
        
        getNextAdapter().notifyDataSetChanged();
        getNextListView().invalidate();
        // Scrolls the hidden list to its top so a new day doesn't open at the old scroll position.
        getNextListView().setSelection(0);
    }
    
    /**
     * Rebuilds the same day into the hidden child and cross-fades to it. The date flipper is not
     * advanced because the date text is unchanged.
     */
    private void refreshCurrent(int delay) 
    {
        mTransitting = true;
        
        prepareNext();
        performFade(mContentFlipper, delay);
    }
    
    private void snapToDate(int year, int monthOfYear, int dayOfMonth)
    {
        Calendar newDate = Calendar.getInstance();
        newDate.clear();    // clear other fields, or they will remain as current
        newDate.set(year, monthOfYear, dayOfMonth);
        
        // Future dates are refused with a shake and vibration, and the shown day stays.
        if (Utils.isFuture(year, monthOfYear, dayOfMonth)) {
            Utils.performShake(this, mContentFlipper);
            Utils.performVibrate(this);
        }
        // not in the future
        else {
            // Days are compared by year and day-of-year, ignoring time. Picking the day already
            // shown does nothing, even when mCurrDate's time differs from the picked date's
            // midnight.
            if ((newDate.get(Calendar.DAY_OF_YEAR) != mCurrDate.get(Calendar.DAY_OF_YEAR)) || (newDate.get(Calendar.YEAR) != mCurrDate.get(Calendar.YEAR))) {
                // The direction has to be computed before setCurrDate replaces mCurrDate. A later
                // date slides forward like a left fling.
                boolean forward = (newDate.compareTo(mCurrDate) > 0) ? true : false;
                
                setCurrDate(newDate);
                
                prepareNext();
                performFlip(mContentFlipper, forward);
                performFlip(mDateFlipper, forward);
                showToday(Utils.isToday(mCurrDate));
            }
        }
    }
    
    /**
     * Forward uses the left-slide pair, matching a right-to-left fling toward the next day. The
     * listener on the incoming animation clears mTransitting once the new child is fully in.
     */
    private void performFlip(ViewFlipper flipper, boolean forwardOrBackword) 
    {
        flipper.setInAnimation(this, forwardOrBackword ? R.anim.left_slide_in : R.anim.right_slide_in);
        flipper.setOutAnimation(this, forwardOrBackword ? R.anim.left_slide_out : R.anim.right_slide_out);
        flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {    
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {    
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mTransitting = false;
            }
        });
        flipper.showNext();
    }
    
    private void performFade(ViewFlipper flipper, int delay) 
    {
        flipper.setInAnimation(this, R.anim.fade_in);
        flipper.setOutAnimation(this, R.anim.fade_out);
        
        // Both animations wait the same offset, so the old and new content fade together after the
        // delay.
        flipper.getInAnimation().setStartOffset(delay);
        flipper.getOutAnimation().setStartOffset(delay);
        
        flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {    
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {    
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mTransitting = false;
            }
        });
        
        flipper.showNext();
    }

    private TextView getNextDateView()
    {
        // The next view is the child not currently displayed: if child 0 is shown, prepareNext
        // writes to mDate1.
        return (mDateFlipper.getDisplayedChild() == 0) ? mDate1 : mDate0;
    }
    
    private ListView getCurrListView()
    {
        return (mContentFlipper.getDisplayedChild() == 0) ? mExpenseList0 : mExpenseList1;
    }
    
    private ExpenseAdapter getCurrAdapter()
    {
        return (ExpenseAdapter) getCurrListView().getAdapter();
    }
    
    private ListView getNextListView()
    {
        // The content flipper's displayed index picks the hidden list, total and adapter, so these
        // helpers must agree with the index performFlip and performFade advance.
        return (mContentFlipper.getDisplayedChild() == 0) ? mExpenseList1 : mExpenseList0;
    }
    
    private ExpenseAdapter getNextAdapter()
    {
        return (ExpenseAdapter) getNextListView().getAdapter();
    }
    
    private TextView getNextTotalView()
    {
        return (mContentFlipper.getDisplayedChild() == 0) ? mTotal1 : mTotal0;
    }
    
    private void showDatePicker()
    {
        showDialog(DATE_DIALOG_ID);
    }
    
    private void showNewExpenseActivity() 
    {
        Intent intent = new Intent(this, ExpenseDetailActivity.class);
        intent.setAction(ExpenseDetailActivity.ACTION_NEW);
        // Passes the shown day in milliseconds so the new expense defaults to that day.
        intent.putExtra(ExpenseDetailActivity.EXTRA_DATE, mCurrDate.getTimeInMillis());
        
        startActivityForResult(intent, REQUEST_NEW);
    }
    
    private void showEditCategoriesActivity() 
    {
        Intent intent = new Intent(this, EditCategoryActivity.class);
        
        startActivityForResult(intent, REQUEST_EDIT_CATEGORIES);
    }
    
    private void showAnalyticsActivity() 
    {
        // Started without a result, so returning from analytics never triggers a refresh.
        Intent intent = new Intent(this, AnalyticsActivity.class);
        intent.putExtra(AnalyticsActivity.EXTRA_DATE, mCurrDate.getTimeInMillis());
        
        startActivity(intent);
    }
    
    private void showSettingsActivity() 
    {
        Intent intent = new Intent(this, SettingActivity.class);
        
        startActivityForResult(intent, REQUEST_SETTING);
    }
    
    /**
     * Ignores the tap while a transition runs, then always clears the flag, so the next tap after
     * a swipe goes through.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            if (!mTransitting)
                showDetailExpenseActivity(id);
            
            mTransitting = false;
        }
    };
    
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
        {
            if (!mTransitting) {
                // The id is stored in a field because the dialog's button handler reads mDeleteId,
                // not this parameter.
                mDeleteId = id;
                showDeletionConfirmation(mDeleteId);
            }
            
            return true;
        }
    };
    
    private void showDetailExpenseActivity(long id) 
    {
        Intent intent = new Intent(this, ExpenseDetailActivity.class);
        
        intent.setAction(ExpenseDetailActivity.ACTION_VIEW);
        intent.putExtra(ExpenseDetailActivity.EXTRA_ID, id);
        
        startActivityForResult(intent, REQUEST_VIEWEDIT);
    }
    
    private void showDeletionConfirmation(long id)
    {
        showDialog(DELETE_DIALOG_ID);
    }
    
    private void showToday(boolean show)
    {
        // Fades only when visibility actually changes, so repeated calls don't restart the
        // animation. INVISIBLE keeps the indicator's layout space, and setFillAfter holds the
        // final alpha.
        boolean visible = (mToday.getVisibility() == View.VISIBLE);
        
        if (visible != show) {
            Animation animation = AnimationUtils.loadAnimation(this, show ? R.anim.fade_in : R.anim.fade_out);
            animation.setFillAfter(true);
            
            mToday.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mToday.startAnimation(animation);
        }
    }
    
    private void deleteItem(long id)
    {
        // The current day is refreshed only when delete returns normally. An exception is printed
        // and the list is left as it is.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            int deleted = db.delete("expenses", "_id = ?", new String[] { Long.toString(id) });
            
            Log.d(LOG_TAG, "deleted item " + deleted + ", id: " + id);
    
            refreshCurrent(REFRESH_DELAY);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends list and empty-view touches through the gesture detector and returns its result. This
     * field only reads mGestureDetector when a touch arrives, so declaring that field later is
     * harmless.
     */
    private View.OnTouchListener mGestureListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }
    };
    
    private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            // Only mostly horizontal flings switch days, which leaves vertical flings to scroll
            // the list. For example, velocityX = -1200 and velocityY = 300 goes to the next day,
            // while a positive velocityX goes back.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                mTransitting = true;
                
                if (velocityX < 0) {
                    snapToNextDay();
                } else {
                    snapToPreviousDay();
                }
            }
            
            // Returning false keeps the fling from being reported as consumed.
            return false;
        }
    });

    private String getOrderBy(String pref)
    {
        String orderBy;
        
        // Maps the sort preference to an ORDER BY clause. Category sort has no direction, and
        // unknown values fall back to "_id".
        if (Prefs.VALUE_BY_SUBMIT_ORDER_ASC.equals(pref))
            orderBy = "_id ASC";
        
        else if (Prefs.VALUE_BY_SUBMIT_ORDER_DESC.equals(pref))
            orderBy = "_id DESC";
        
        else if (Prefs.VALUE_BY_PRICE_ASC.equals(pref))
            orderBy = "price ASC";
        
        else if (Prefs.VALUE_BY_PRICE_DESC.equals(pref))
            orderBy = "price DESC";
        
        else if (Prefs.VALUE_BY_CATEGORY.equals(pref))
            orderBy = "_category_id";
        
        else 
            orderBy = "_id";
        
        return orderBy;
    }
    
    private void cleanUpDatabase()
    {
        // The null check and reset make a second call a no-op.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }
    
    private void prepareDatabase()
    {
        mDbHelper = new ExpenseDatabase(this);
        
        // Default categories are loaded when needed, before any query that relies on category
        // rows.
        Utils.loadDefautCategoriesIfNeed(this, mDbHelper);
    }
}

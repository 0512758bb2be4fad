/*
 * Shows expense totals per category for one day, month or year as a period label, a total, a grid
 * and a pie chart, reading the "expenses" and "categories" tables. Each of these views exists
 * twice, as the two children of three ViewAnimators, and a move to another period fills the hidden
 * copy and then flips or fades to it. Flings, the date picker, a long press on the label and the
 * options menu all drive the same sequence: recompute the half-open range [mCalStart, mCalEnd),
 * rebuild mAnalyticsData and mTotalAmount in updateData, fill the hidden views in
 * prepareNextViews, then animate. That order matters because every step reads the fields the step
 * before it wrote.
 */
package com.weltetra.android.expenses;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.weltetra.android.expenses.db.ExpenseDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnalyticsActivity extends Activity {

    private static final String LOG_TAG = "Expense.AnalyticsActivity";

    /**
     * Optional start-up extras read in onCreate: EXTRA_DATE holds a time in milliseconds and
     * EXTRA_PERIOD holds one of DAILY, MONTHLY or YEARLY.
     */
    public static final String EXTRA_PERIOD = "com.weltetra.android.expense.EXTRA_PERIOD";
    public static final String EXTRA_DATE = "com.weltetra.android.expense.EXTRA_DATE";

    /**
     * The period values double as offsets from MENU_DAILY and are looped over from DAILY to
     * YEARLY, so they must stay consecutive starting at 0.
     */
    public static final int DAILY = 0;
    public static final int MONTHLY = 1;
    public static final int YEARLY = 2;
    private int mViewPeriod = DAILY;

    /**
     * Each animator holds exactly two children, one shown and one hidden; showNext swaps them,
     * which the getNext* index arithmetic depends on.
     */
    private ViewAnimator mPeriodAnimator;
    private ViewAnimator mChartAnimator;
    private ViewAnimator mDataAnimator;

    /**
     * Index 0 and 1 of each array belong to the first and second child of the matching animator.
     */
    private TextView[] mPeriod;
    private TextView[] mTotalLabel;
    private TextView[] mTotal;
    private GridView[] mDataGrid;
    private PieChartView[] mPieChart;

    private ExpenseDatabase mDbHelper;
    /**
     * Maps a category id to that category's summed amount and share for the current range;
     * updateDataInRange clears and rebuilds it.
     */
    private Map<Long, AnalyticsData> mAnalyticsData = new HashMap<Long, AnalyticsActivity.AnalyticsData>();
    /**
     * Sum of every price in the current range. It is also the divisor for the ratios and decides
     * whether the total is shown.
     */
    private double mTotalAmount;

    /**
     * Start is inclusive and end is exclusive: the end is the first midnight after the period.
     */
    private Calendar mCalStart = Calendar.getInstance();
    private Calendar mCalEnd = Calendar.getInstance();

    static final int DATE_DIALOG_ID = 0;
    static final int DEMO_DIALOG_ID = 1;

    /**
     * Turns horizontal flings into period navigation; onTouchEvent feeds it every touch.
     */
    private GestureDetector mGestureDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                        float velocityX, float velocityY) {
                    // Only flings that are more horizontal than vertical count. For example,
                    // velocityX -800 and velocityY 200 is a leftward swipe that goes to the next
                    // period, while +800 goes back.
                    if (Math.abs(velocityX) > Math.abs(velocityY)) {
                        if (velocityX < 0) {
                            snapToNextPeriod();
                        } else {
                            snapToPreviousPeriod();
                        }
                    }
                    // Returning false reports the event as unconsumed, so onTouchEvent also passes
                    // it to the superclass.
                    return false;
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analytics);

        setupViews();

        Intent intent = getIntent();
        Calendar base = Calendar.getInstance();
        // The default of -1, and any value that is not positive, leaves base at the current time.
        long date = intent.getLongExtra(EXTRA_DATE, -1);
        if (date > 0) {
            base.setTimeInMillis(date);
        }

        // This must be set before init, because updatetCurrentRange picks the range shape from
        // mViewPeriod.
        mViewPeriod = intent.getIntExtra(EXTRA_PERIOD, DAILY);

        init(base);
    }

    @Override
    protected void onDestroy() {
        // Closes the database helper opened in init.
        cleanUpDatabase();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Be sure to call the superclass implementation
        return mGestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused; onPrepareDialog refreshes the
        // reused date picker.
        Dialog dialog = null;

        switch (id) {
            case DATE_DIALOG_ID:
                // The picker opens on the first day of the shown range; a chosen date goes to
                // snapToDate.
                DatePickerDialog datePicker = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
                                snapToDate(year, monthOfYear, dayOfMonth);
                            }
                        }, mCalStart.get(Calendar.YEAR), mCalStart.get(Calendar.MONTH), mCalStart
                                .get(Calendar.DAY_OF_MONTH));

                datePicker.setTitle(R.string.analytics_pick_date);
                // The dialog itself is the positive-button listener, so the DatePickerDialog click
                // handling reports the picked date to the OnDateSetListener above.
                datePicker.setButton(DatePickerDialog.BUTTON_POSITIVE,
                        getString(R.string.view), datePicker);
                // The neutral button ignores the picked date and jumps to the period containing
                // now.
                datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL,
                        getString(R.string.view_today), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                snapToToday();
                            }
                        });

                dialog = datePicker;
                break;
            case DEMO_DIALOG_ID:
                dialog = Utils.getDemoDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DATE_DIALOG_ID:
                DatePickerDialog datePicker = (DatePickerDialog) dialog;
                // The dialog instance is reused, so its date is reset to the current range start
                // every time it is shown.
                datePicker.updateDate(mCalStart.get(Calendar.YEAR), mCalStart.get(Calendar.MONTH),
                        mCalStart.get(Calendar.DAY_OF_MONTH));
                datePicker.setTitle(R.string.analytics_pick_date);
                break;
            default:
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * The ids are consecutive so that MENU_DAILY + period gives the matching item and itemId -
     * MENU_DAILY gives the period back.
     */
    private static final int MENU_DAILY = Menu.FIRST;
    private static final int MENU_MONTHLY = Menu.FIRST + 1;
    private static final int MENU_YEARLY = Menu.FIRST + 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_DAILY, 0, R.string.menu_daily)
                .setIcon(R.drawable.ic_menu_daily);
        menu.add(0, MENU_MONTHLY, 1, R.string.menu_monthly)
                .setIcon(R.drawable.ic_menu_month);
        menu.add(0, MENU_YEARLY, 2, R.string.menu_yearly)
                .setIcon(R.drawable.ic_menu_year);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = DAILY; i <= YEARLY; i++) {
            // Disables only the item for the period already shown; for example, while MONTHLY is
            // shown only the monthly item is greyed.
            menu.findItem(MENU_DAILY + i).setEnabled(i != mViewPeriod);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId >= MENU_DAILY && itemId <= MENU_YEARLY) {
            // The demo build allows only the daily view; choosing another period there shows the
            // demo dialog instead.
            if (Utils.isDemoVersion() && itemId != MENU_DAILY) {
                showDialog(DEMO_DIALOG_ID);
            } else {
                // Converts the menu id back to a period constant, for example MENU_DAILY + 2
                // becomes YEARLY.
                int newPeriod = itemId - MENU_DAILY;
                if (newPeriod != mViewPeriod) {
                    mViewPeriod = newPeriod;
                    // The no-argument updatePeriod re-centres the new period on the current date,
                    // not on the range being viewed.
                    updatePeriod();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        mPeriodAnimator = (ViewAnimator) findViewById(R.id.period_animator);
        mChartAnimator = (ViewAnimator) findViewById(R.id.chart_animator);
        mDataAnimator = (ViewAnimator) findViewById(R.id.data_animator);

        mPeriod = new TextView[] {
                (TextView) findViewById(R.id.period0),
                (TextView) findViewById(R.id.period1),
        };

        // The two data containers each hold their own total, label and grid, looked up inside the
        // container so the copies stay apart.
        View data0 = findViewById(R.id.analytics_data0);
        View data1 = findViewById(R.id.analytics_data1);

        mTotal = new TextView[] {
                (TextView) data0.findViewById(R.id.total),
                (TextView) data1.findViewById(R.id.total),
        };

        mTotalLabel = new TextView[] {
                (TextView) data0.findViewById(R.id.total_label),
                (TextView) data1.findViewById(R.id.total_label),
        };

        mDataGrid = new GridView[] {
                (GridView) data0.findViewById(R.id.data),
                (GridView) data1.findViewById(R.id.data),
        };

        // The pie charts are built in code and added to the two chart frames, one for each child
        // of mChartAnimator.
        mPieChart = new PieChartView[] {
                new PieChartView(this, R.color.pie_default_Color),
                new PieChartView(this, R.color.pie_default_Color),
        };

        ((FrameLayout) findViewById(R.id.chart_frame0)).addView(mPieChart[0]);
        ((FrameLayout) findViewById(R.id.chart_frame1)).addView(mPieChart[1]);

        for (int i = 0; i < mDataGrid.length; i++) {
            GridView grid = mDataGrid[i];
            // The empty-state view is searched in the grid's own parent, so each copy shows its
            // own placeholder when it has no categories.
            grid.setEmptyView(((View) grid.getParent()).findViewById(R.id.empty));
            grid.setFocusable(false);
        }

        // A tap on the period label opens the date picker, and a long press jumps straight to
        // today.
        mPeriodAnimator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });

        mPeriodAnimator.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                snapToToday();
                return true;
            }
        });
    }

    /**
     * Runs once from onCreate. The database must be ready before the range and data are computed,
     * and copy 0 is filled directly without animation because a ViewAnimator starts with child 0
     * shown.
     */
    private void init(Calendar baseDate) {
        prepareDatabase();

        updatetCurrentRange(baseDate);

        updateData();
        updatePeriod(mPeriod[0]);
        updateTotal(mTotal[0], mTotalLabel[0]);
        updateGrid(mDataGrid[0]);
        updatePieChart(mPieChart[0]);
    }

    private void updateGrid(GridView dataGrid) {
        // SimpleAdapter needs a list of maps, so each category gets a one-entry map under the key
        // "DATA". AnalyticsViewBinder then binds that value into the R.id.analytics_item view.
        final ArrayList<HashMap<String, AnalyticsData>> list = new ArrayList<HashMap<String, AnalyticsData>>();
        final Set<Long> ids = mAnalyticsData.keySet();
        for (Long id : ids) {
            AnalyticsData d = mAnalyticsData.get(id);
            HashMap<String, AnalyticsData> map = new HashMap<String, AnalyticsData>();
            // The grid gets its own copy of each entry, so later changes to the objects in
            // mAnalyticsData cannot alter a grid that is already built.
            map.put("DATA", (AnalyticsData) d.clone());
            list.add(map);
        }

        SimpleAdapter gridAdapter = new SimpleAdapter(this, list, R.layout.analytics_item,
                new String[] {
                    "DATA"
                }, new int[] {
                    R.id.analytics_item
                }) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                // Ignore all click
                return false;
            }
        };
        gridAdapter.setViewBinder(new AnalyticsViewBinder());

        dataGrid.setAdapter(gridAdapter);
    }

    /**
     * Each category's slice is built from its colour and its summed amount, keyed by category id.
     */
    private void updatePieChart(PieChartView pieChart) {
        Map<Long, PieChartView.Data> pieChartData = new HashMap<Long, PieChartView.Data>();
        final Set<Long> ids = mAnalyticsData.keySet();
        for (Long id : ids) {
            AnalyticsData d = mAnalyticsData.get(id);
            pieChartData.put(id, new PieChartView.Data(d.color, d.amount));
        }

        pieChart.updateData(pieChartData, false);
    }

    private void updateData() {
        updateDataInRange(mCalStart, mCalEnd);
    }

    /**
     * Rebuilds the per-category sums. The time filter uses BETWEEN start and end - 1 ms, so a row
     * stamped exactly at mCalEnd, the next period's midnight, is left out.
     */
    private void updateDataInRange(Calendar start, Calendar end) {
        // clear old data
        mAnalyticsData.clear();

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.query("expenses", new String[] {
                "_id", "_category_id", "price"
        }, "time BETWEEN ? AND ?", new String[] {
                Long.toString(start.getTimeInMillis()), Long.toString(end.getTimeInMillis() - 1)
        }, null, null, null);
        double total = 0.0;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // find category and add data
                    final long catId = c.getLong(c.getColumnIndex("_category_id"));
                    AnalyticsData data;
                    if (!mAnalyticsData.containsKey(catId)) {
                        data = getAnalyticsData(catId);
                        mAnalyticsData.put(catId, data);
                    } else {
                        data = mAnalyticsData.get(catId);
                    }
                    // calculate data
                    double price = c.getDouble(c.getColumnIndex("price"));
                    data.amount += price;
                    total += price;
                } while (c.moveToNext());
            }
            c.close();
        }

        // Ratios are computed only for a positive total, which avoids dividing by zero; otherwise
        // they keep their default of 0. For example, amounts of 30 and 10 give a total of 40 and
        // ratios of 0.75 and 0.25.
        if (total > 0) {
            for (long id : mAnalyticsData.keySet()) {
                AnalyticsData d = mAnalyticsData.get(id);
                d.ratio = d.amount / total;
                Log.d(LOG_TAG, "[" + id + "] " + d.name + ": " + d.amount + " (" + d.ratio + ")");
            }
        }

        mTotalAmount = total;
    }

    /**
     * The label is always formatted from mCalStart, using a long date, a month or a year depending
     * on the period.
     */
    private void updatePeriod(TextView periodView) {
        switch (mViewPeriod) {
            case DAILY:
                periodView.setText(Utils.getLongDate(this, mCalStart));
                break;
            case MONTHLY:
                periodView.setText(Utils.getMonth(this, mCalStart));
                break;
            case YEARLY:
                periodView.setText(Utils.getYear(this, mCalStart));
                break;
        }
    }

    private void updateTotal(TextView totalView, TextView totalLabel) {
        // The total and its label are hidden when the sum is exactly 0, which happens when the
        // range has no expenses or the prices cancel out.
        if (mTotalAmount != 0) {
            totalLabel.setVisibility(View.VISIBLE);
            totalView.setVisibility(View.VISIBLE);
            totalView.setText(Utils.numberToMoney(mTotalAmount));
        } else {
            totalLabel.setVisibility(View.INVISIBLE);
            totalView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads one category's name and colour. It returns null when no row has that id.
     */
    private AnalyticsData getAnalyticsData(long categoryId) {
        AnalyticsData binderData = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db
                .query("categories", new String[] {
                        "_id", "name", "color"
                }, "_id = ?", new String[] {
                    Long.toString(categoryId)
                }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                binderData = new AnalyticsData();
                binderData.id = categoryId;
                binderData.name = c.getString(c.getColumnIndex("name"));
                binderData.color = c.getInt(c.getColumnIndex("color"));
            }
            c.close();
        }

        return binderData;
    }

    /**
     * Sets the range to the whole period containing baseCal and reads fields only from a copy of
     * it. clear() zeroes the time fields, so the start is midnight. For a monthly view in a 30-day
     * month, the start is day 1 at 00:00 and the end is day 30 plus one day, which is the first of
     * the next month.
     */
    private void updatetCurrentRange(Calendar baseCal) {
        final Calendar base = (Calendar) baseCal.clone();
        if (mViewPeriod == YEARLY) {
            mCalStart.clear();
            mCalStart.set(base.get(Calendar.YEAR), Calendar.JANUARY, 1);// 01/01
            mCalEnd.clear();
            mCalEnd.set(base.get(Calendar.YEAR), Calendar.DECEMBER, 31);// 12/31
            mCalEnd.add(Calendar.DAY_OF_YEAR, 1);// +1 DAY
        } else if (mViewPeriod == MONTHLY) {
            mCalStart.clear();
            mCalStart.set(base.get(Calendar.YEAR), base.get(Calendar.MONTH), 1);// 01
            mCalEnd.clear();
            mCalEnd.set(base.get(Calendar.YEAR), base.get(Calendar.MONTH),
                    mCalStart.getActualMaximum(Calendar.DAY_OF_MONTH));// MaxDay
            mCalEnd.add(Calendar.DAY_OF_YEAR, 1);// +1 DAY
        } else {
            mCalStart.clear();
            mCalStart.set(base.get(Calendar.YEAR), base.get(Calendar.MONTH),
                    base.get(Calendar.DAY_OF_MONTH)); // DAY
            mCalEnd.clear();
            mCalEnd.set(base.get(Calendar.YEAR), base.get(Calendar.MONTH),
                    base.get(Calendar.DAY_OF_MONTH));// DAY
            mCalEnd.add(Calendar.DAY_OF_YEAR, 1);// +1 DAY
        }

        Log.d(LOG_TAG, "range: " + mCalStart.getTime() + " ~ " + mCalEnd.getTime());
    }

    /**
     * Moves forward one period, unless the next period's start lies after now. In that case it
     * returns false and leaves both bounds unchanged. Because the check uses the start, the period
     * that contains now can still be reached.
     */
    private boolean updateNextRange() {
        final Calendar today = Calendar.getInstance();

        if (mViewPeriod == YEARLY) {
            final Calendar next = (Calendar) mCalStart.clone();
            next.add(Calendar.YEAR, 1);// next YEAR
            if (next.compareTo(today) > 0) {
                // future
                return false;
            } else {
                // mCalStart is replaced by the advanced copy, and mCalEnd is moved by the same
                // unit below, so the range keeps its length.
                mCalStart = next;
            }
            mCalEnd.add(Calendar.YEAR, 1);// next YEAR
        } else if (mViewPeriod == MONTHLY) {
            final Calendar next = (Calendar) mCalStart.clone();
            next.add(Calendar.MONTH, 1);// next MONTH
            if (next.compareTo(today) > 0) {
                // future
                return false;
            } else {
                mCalStart = next;
            }

            mCalEnd.add(Calendar.MONTH, 1);// next MONTH
        } else {
            final Calendar next = (Calendar) mCalStart.clone();
            next.add(Calendar.DAY_OF_YEAR, 1);// next DAY
            if (next.compareTo(today) > 0) {
                // future
                return false;
            } else {
                mCalStart = next;
            }

            mCalEnd.add(Calendar.DAY_OF_YEAR, 1);// next DAY
        }

        Log.d(LOG_TAG, "range: " + mCalStart.getTime() + " ~ " + mCalEnd.getTime());

        return true;
    }

    /**
     * Moves both bounds back by one unit, with no lower limit.
     */
    private void updatePerviousRange() {
        if (mViewPeriod == YEARLY) {
            mCalStart.add(Calendar.YEAR, -1);// pre YEAR
            mCalEnd.add(Calendar.YEAR, -1);// pre YEAR
        } else if (mViewPeriod == MONTHLY) {
            mCalStart.add(Calendar.MONTH, -1);// pre MONTH
            mCalEnd.add(Calendar.MONTH, -1);// pre MONTH
        } else {
            mCalStart.add(Calendar.DAY_OF_YEAR, -1);// pre DAY
            mCalEnd.add(Calendar.DAY_OF_YEAR, -1);// pre DAY
        }

        Log.d(LOG_TAG, "range: " + mCalStart.getTime() + " ~ " + mCalEnd.getTime());
    }

    /**
     * The range and data must be updated before the hidden views are filled, and those must be
     * filled before the flip that reveals them. Here the flip uses the backward animation.
     */
    private void snapToPreviousPeriod() {
        Log.d(LOG_TAG, "to Previous Day");
        updatePerviousRange();
        updateData();
        prepareNextViews();
        performFlip(mPeriodAnimator, false);
        performFlip(mDataAnimator, false);
        performRotate(mChartAnimator, false);
    }

    private void snapToNextPeriod() {
        Log.d(LOG_TAG, "to Next Day");
        // A refused move, such as one into the future, gives vibration and shake feedback instead
        // of changing views.
        if (!updateNextRange()) {
            // can't go to next
            Utils.performVibrate(this);
            Utils.performShake(this, mPeriodAnimator);
            Utils.performShake(this, mDataAnimator);
        } else {
            updateData();
            prepareNextViews();
            performFlip(mPeriodAnimator, true);
            performFlip(mDataAnimator, true);
            performRotate(mChartAnimator, true);
        }
    }

    /**
     * monthOfYear is zero-based, as both DatePicker and Calendar use it. Dates in the future are
     * refused with the same feedback as snapToNextPeriod.
     */
    private void snapToDate(int year, int monthOfYear, int dayOfMonth) {
        if (Utils.isFuture(year, monthOfYear, dayOfMonth)) {
            // can't pick future
            Utils.performVibrate(this);
            Utils.performShake(this, mPeriodAnimator);
            Utils.performShake(this, mDataAnimator);
        } else {
            final Calendar target = Calendar.getInstance();
            target.clear();
            target.set(year, monthOfYear, dayOfMonth);

            Log.d(LOG_TAG, "target: " + target.getTime());
            Log.d(LOG_TAG, "curr: " + mCalStart.getTime() + " ~ " + mCalEnd.getTime());

            // The range is reloaded only when the target lies outside [mCalStart, mCalEnd). A
            // target at or after the start can only be past the end, so it animates forward; an
            // earlier target animates backward.
            final boolean largeThanStart = target.compareTo(mCalStart) >= 0;
            final boolean lessThanEnd = target.compareTo(mCalEnd) < 0;
            if (!largeThanStart || !lessThanEnd) {
                updatetCurrentRange(target);
                updateData();
                prepareNextViews();
                performFlip(mPeriodAnimator, largeThanStart);
                performFlip(mDataAnimator, largeThanStart);
                performRotate(mChartAnimator, largeThanStart);
            }
        }
    }

    private void snapToToday() {
        Calendar target = Calendar.getInstance();
        // The current moment is compared with the range, and nothing happens when it already lies
        // inside. Otherwise snapToDate rebuilds the range around today's date.
        final boolean largeThanStart = target.compareTo(mCalStart) > 0;
        final boolean lessThanEnd = target.compareTo(mCalEnd) < 0;
        if (!largeThanStart || !lessThanEnd) {
            snapToDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH),
                    target.get(Calendar.DATE));
        }
    }

    /**
     * Fills whichever copy each animator is hiding, so the next showNext reveals fresh content.
     */
    private void prepareNextViews() {
        updatePeriod(getNextPeriodTextView());
        updateTotal(getNextTotalTextView(), getNextTotalLabelTextView());
        updateGrid(getNextGridView());
        updatePieChart(getNextPieChartView());
    }

    /**
     * Used when the period length changes: the new range is centred on now. The label and data
     * fade, and the chart rotates clockwise.
     */
    private void updatePeriod() {
        updatetCurrentRange(Calendar.getInstance());
        updateData();
        prepareNextViews();
        performFade(mPeriodAnimator);
        performFade(mDataAnimator);
        performRotate(mChartAnimator, false);
    }

    TextView getNextPeriodTextView() {
        // (shown + 1) % 2 picks the hidden copy: child 0 shown gives index 1, and child 1 gives
        // index 0.
        return mPeriod[(mPeriodAnimator.getDisplayedChild() + 1) % 2];
    }

    TextView getNextTotalTextView() {
        return mTotal[(mDataAnimator.getDisplayedChild() + 1) % 2];
    }

    TextView getNextTotalLabelTextView() {
        return mTotalLabel[(mDataAnimator.getDisplayedChild() + 1) % 2];
    }

    GridView getNextGridView() {
        return mDataGrid[(mDataAnimator.getDisplayedChild() + 1) % 2];
    }

    PieChartView getNextPieChartView() {
        return mPieChart[(mChartAnimator.getDisplayedChild() + 1) % 2];
    }

    /**
     * true uses the left_slide pair for forward moves and false uses the right_slide pair;
     * showNext then swaps the two children.
     */
    private void performFlip(ViewAnimator animator, final boolean forwardOrBackword) {
        animator.setInAnimation(this,
                forwardOrBackword ? R.anim.left_slide_in : R.anim.right_slide_in);
        animator.setOutAnimation(this,
                forwardOrBackword ? R.anim.left_slide_out : R.anim.right_slide_out);
        animator.showNext();
    }

    /**
     * A 500 ms fade replaces the XML duration, and it is set after setInAnimation and
     * setOutAnimation have loaded the animations.
     */
    private void performFade(ViewAnimator animator) {
        animator.setInAnimation(this, R.anim.fade_in);
        animator.setOutAnimation(this, R.anim.fade_out);

        animator.getInAnimation().setDuration(500);
        animator.getOutAnimation().setDuration(500);

        animator.showNext();
    }

    /**
     * Forward moves use the counter-clockwise pair and backward moves the clockwise pair, each
     * forced to 500 ms.
     */
    private void performRotate(ViewAnimator animator, boolean forwardOrBackword) {
        animator.setInAnimation(this, forwardOrBackword ? R.anim.ccw_rotate_in
                : R.anim.cw_rotate_in);
        animator.setOutAnimation(this, forwardOrBackword ? R.anim.ccw_rotate_out
                : R.anim.cw_rotate_out);

        animator.getInAnimation().setDuration(500);
        animator.getOutAnimation().setDuration(500);

        animator.showNext();
    }

    /**
     * The helper lives as long as the activity: it is created in init and closed in onDestroy.
     */
    private void prepareDatabase() {
        mDbHelper = new ExpenseDatabase(this);

        Utils.loadDefautCategoriesIfNeed(this, mDbHelper);
    }

    /**
     * Does nothing when the helper was never created or has already been closed, because the field
     * is cleared after close.
     */
    private void cleanUpDatabase() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * The aggregate for one category over the current range; ratio is amount divided by the range
     * total, from 0 to 1.
     */
    public static class AnalyticsData implements Cloneable {
        public long id;
        public String name;
        public int color;
        public double amount;
        public double ratio;

        /**
         * A field-by-field copy used by updateGrid; name is shared because String is immutable.
         */
        @Override
        protected Object clone() {
            AnalyticsData d = new AnalyticsData();
            d.id = this.id;
            d.name = this.name;
            d.color = this.color;
            d.amount = this.amount;
            d.ratio = this.ratio;
            return d;
        }
    }
}

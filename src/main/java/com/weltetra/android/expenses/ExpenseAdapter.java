/*
 * Binds expense rows to list item views, showing each item's name, its price formatted as money
 * and a strip colored by its category. Category colors come from a second cursor, which is read
 * into a map from category id to color at construction and again whenever onCategoriesUpdated is
 * called. bindView looks up each row's category in that map and falls back to DEFAULT_COLOR.
 * newView inflates a row once and stores a ViewHolder in its tag, which bindView reads back on
 * every bind.
 */
package com.weltetra.android.expenses;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ExpenseAdapter extends CursorAdapter
{
    private LayoutInflater mInflater;
    
    /**
     * Column indexes, where -1 means not looked up yet. Each is resolved on first use and then
     * reused for every later row, so all cursors must share one column layout. mColCategoryId and
     * mColColor index the category cursor, and the others index the expense cursor.
     */
    private int mColItem = -1, mColPrice = -1, mColCategory = -1, mColCategoryId = -1, mColColor = -1;
    
    /**
     * Maps a category id to its color and is rebuilt from mCategoryCursor. A category id with no
     * entry here is drawn in DEFAULT_COLOR.
     */
    private Map<Long, Integer> mCategoriesCache = new HashMap<Long, Integer>();
    
    private Cursor mCategoryCursor;
    
    private final int DEFAULT_COLOR;
    
    public ExpenseAdapter(Context context, Cursor c, Cursor categoryCursor)
    {
        super(context, c);
        
        mInflater = LayoutInflater.from(context);
        
        mCategoryCursor = categoryCursor;
        
        refreshCategoriesCache();
        
        DEFAULT_COLOR = context.getResources().getColor(R.color.category_none);
    }
    
    private void refreshCategoriesCache()
    {
        mCategoriesCache.clear();
        
        if (mCategoryCursor != null)
        {
            // Requery reloads the category cursor so the cache matches the current table, and
            // reading then starts from the first row. An empty table leaves the cache empty.
            mCategoryCursor.requery();
            if (!mCategoryCursor.moveToFirst())
                return;
            
            if (mColCategoryId == -1)
                mColCategoryId = mCategoryCursor.getColumnIndex("_id");
            
            if(mColColor == -1)
                mColColor = mCategoryCursor.getColumnIndex("color");
            
            do
            {
                // put color to the cache
                long categoryId = mCategoryCursor.getLong(mColCategoryId);
                int color = mCategoryCursor.getInt(mColColor);
                
                // A duplicate id overwrites the earlier entry, so the last row read wins.
                mCategoriesCache.put(categoryId, color);
            }
            while(mCategoryCursor.moveToNext());
        }
    }
    
    public void onCategoriesUpdated()
    {
        refreshCategoriesCache();
        
        // The cache is rebuilt first, so rows that rebind after this notification pick up the
        // new colors.
        notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // get column indexs
        if (mColItem == -1)
            mColItem = cursor.getColumnIndex("item");
        
        if (mColPrice == -1)
            mColPrice = cursor.getColumnIndex("price");
        
        if (mColCategory == -1)
            mColCategory = cursor.getColumnIndex("_category_id");
        
        // get values
        String item = cursor.getString(mColItem);
        CharSequence price = Utils.numberToMoney(cursor.getDouble(mColPrice));
        long categoryId = cursor.getLong(mColCategory);
        
        // Example: a row with _category_id 3 and no cache entry for 3 gets null here and is drawn
        // in DEFAULT_COLOR.
        Integer colorInt = mCategoriesCache.get(categoryId);
        int backgroundColor = (colorInt != null) ? colorInt : DEFAULT_COLOR;
        
        // apply them
        ViewHolder holder = (ViewHolder)view.getTag();
        
        holder.itemView.setText(item);
        holder.priceView.setText(price);
        holder.categoryView.setBackgroundColor(backgroundColor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View newView = mInflater.inflate(R.layout.expense_item, null);
        
        ViewHolder holder = new ViewHolder();
        holder.itemView = (TextView)newView.findViewById(R.id.item);
        holder.priceView = (TextView)newView.findViewById(R.id.price);
        holder.categoryView = newView.findViewById(R.id.category);
        
        newView.setTag(holder);
        
        return newView;
    }
    
    /**
     * Holds the child views found once in newView, so bindView does not search the layout again
     * for each row.
     */
    static class ViewHolder
    {
        TextView itemView;
        TextView priceView;
        View categoryView;
    }
}

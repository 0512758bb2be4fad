/*
 * A SimpleCursorAdapter binder that paints a view's background with the stored int from the
 * "color" column; for any other column it returns false, so the adapter binds it normally.
 */
package com.weltetra.android.expenses;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

public class CategoryListBinder implements SimpleCursorAdapter.ViewBinder {
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean binded = false;
        final int COL_COLOR = cursor.getColumnIndex("color");

        if (columnIndex == COL_COLOR) {
            final int color = cursor.getInt(COL_COLOR);
            view.setBackgroundColor(color);
            binded = true;
        }
        return binded;
    }

}

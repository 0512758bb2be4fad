/*
 * Binds one AnalyticsActivity.AnalyticsData to a grid cell: a colour swatch, the category name,
 * and the amount followed by its percentage. The cell's child views are looked up once and kept in
 * the view's tag.
 */
package com.weltetra.android.expenses;

import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

public class AnalyticsViewBinder implements SimpleAdapter.ViewBinder {

    private class ViewHolder {
        View color;
        TextView name;
        TextView amount;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        ViewHolder holder;
        final Object tag = view.getTag();
        // On the first bind the children are found and cached in the tag, and later binds reuse
        // them.
        if (tag == null) {
            holder = new ViewHolder();
            holder.color = view.findViewById(R.id.category_color);
            holder.name = (TextView) view.findViewById(R.id.category_name);
            holder.amount = (TextView) view.findViewById(R.id.amount);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) tag;
        }

        AnalyticsActivity.AnalyticsData d = (AnalyticsActivity.AnalyticsData) data;
        holder.color.setBackgroundColor(d.color);
        holder.name.setText(d.name);

        // Produces money text followed by the percentage in parentheses, for example for a ratio
        // of 0.25.
        holder.amount.setText(String.format("%s (%s)", Utils.numberToMoney(d.amount),
                Utils.numberToPercent(d.ratio)));

        return true;
    }

}

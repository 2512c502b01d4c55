/*
 * Shows a list of strings where every row also carries an icon: ArrayAdapter inflates the built-in
 * single-text row, and getView puts the drawable with the same index at the start of that text.
 */
package com.talralio.strukpom.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private final List<Integer> images;

    /**
     * images is matched to items by index, so it needs at least as many entries as items;
     * Arrays.asList wraps the array rather than copying it.
     */
    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, android.R.layout.simple_expandable_list_item_1, items);
        this.images = Arrays.asList(images);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);

        // Set the item's icon at the start of the text, with padding
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(images.get(position), 0, 0, 0);
        // 12dp is turned into pixels for the current screen, e.g. 36px at density 3.
        textView.setCompoundDrawablePadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
        return view;
    }
}

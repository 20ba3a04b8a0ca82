package com.raltatro.athome.center.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter whose rows show getItemText() instead of the item's toString(), in the closed
 * spinner and in its dropdown. initView() lets a subclass style each newly made closed-spinner
 * view.
 */
public abstract class BetterArrayAdapter<T> extends ArrayAdapter<T> {

    public BetterArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    protected abstract CharSequence getItemText(Context context, T item);

    protected void initView(View view) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final boolean isNew = convertView == null;
        final View view = super.getView(position, convertView, parent);
        if (isNew) {
            initView(view);
        }
        setText(view, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view = super.getDropDownView(position, convertView, parent);
        setText(view, position);
        return view;
    }

    private void setText(View view, int position) {
        // ArrayAdapter built from a layout alone requires that layout to be a TextView.
        ((TextView) view).setText(getItemText(getContext(), getItem(position)));
    }
}

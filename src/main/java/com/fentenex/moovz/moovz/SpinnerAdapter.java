/*
 * ArrayAdapter for spinners that applies the shared regular typeface from MoovzBaseActivity to
 * each row it builds. Every constructor passes 0 as the text view id, so the given layout's root
 * must itself be a TextView. getView and getDropDownView rely on that when they cast the result.
 */
package com.fentenex.moovz.moovz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class SpinnerAdapter<T> extends ArrayAdapter<T> {

    private static final String TAG = SpinnerAdapter.class.getSimpleName();

    public SpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public SpinnerAdapter(Context context, int resource, T[] objects) {
        // Arrays.asList gives a fixed-size list, so adding to or removing from an adapter built
        // this way throws UnsupportedOperationException.
        super(context, resource, 0, Arrays.asList(objects));
    }

    public SpinnerAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, 0, objects);
    }


    @Override
    public TextView getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTypeface(MoovzBaseActivity.regular);
        return v;
    }

    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows are built through getView, so they use the same layout as the closed
        // spinner.
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTypeface(MoovzBaseActivity.regular);
        return v;
    }

}

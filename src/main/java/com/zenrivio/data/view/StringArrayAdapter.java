/*
 * Supplies spinner rows for a fixed string array, styling both the closed view and the dropdown
 * rows with centered black text in a typeface taken from TypefaceCache. Both view methods reuse
 * convertView when given, set the text from items by position, and keep the text's current style
 * when choosing the cached typeface.
 */
package com.zenrivio.data.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.resources.ResourceIds;

public class StringArrayAdapter<T> extends ArrayAdapter<String> {
    private Context context = null;
    /**
     * The same array given to the superclass, indexed directly by position in both view methods.
     */
    private String[] items = null;

    public StringArrayAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item,
                    parent,
                    false);
        }
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(items[position]);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getContext().getResources().getColor(ResourceIds.ColorRes.black));
        // The style defaults to normal when the view has no typeface and is otherwise kept, so
        // bold or italic rows get the matching cached face.
        int fontStyle = Typeface.NORMAL;
        Typeface tf = tv.getTypeface();
        if (tf != null) {
            fontStyle = tf.getStyle();
        }

        // Called once without using the result before the lookup below.
        TypefaceCache.getTypeface(getContext(), fontStyle);

        Typeface typeface = TypefaceCache.getTypeface(getContext(), fontStyle);
        // A null result from the cache leaves the view's existing typeface in place.
        if (typeface != null) {
            tv.setTypeface(typeface);
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh simple spinner row only when there is no view to recycle.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(items[position]);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getContext().getResources().getColor(ResourceIds.ColorRes.black));
        int fontStyle = Typeface.NORMAL;
        Typeface tf = tv.getTypeface();
        if (tf != null) {
            fontStyle = tf.getStyle();
        }

        // Called once without using the result before the lookup below.
        TypefaceCache.getTypeface(getContext(), fontStyle);

        Typeface typeface = TypefaceCache.getTypeface(getContext(), fontStyle);
        if (typeface != null) {
            tv.setTypeface(typeface);
        }
        return convertView;
    }
}

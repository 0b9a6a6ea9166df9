/*
 * Edit text preference that applies the app fonts wherever it shows text: the dialog's edit field,
 * the list row (bold title, regular summary and inline edit field) and, once the dialog is shown,
 * its title and its positive and negative buttons. Each step fetches its typefaces from
 * TypefaceCache when it runs.
 */
package com.zenrivio.font.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.preference.EditTextPreference;
import com.zenrivio.resources.ResourceIds;

public class FontEditTextPreference extends EditTextPreference {

    public FontEditTextPreference(Context context) {
        super(context);
    }

    public FontEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The field from getEditText is used rather than one looked up in view, and it is
        // null-checked before use.
        EditText editText = getEditText();
        Typeface tf = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);

        if (editText != null) {
            editText.setTypeface(tf);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Typeface tf = TypefaceCache.getTypeface(getContext(), Typeface.BOLD);;

        // Each view is looked up and null-checked, so row layouts without a title, summary or
        // inline edit field still bind.
        TextView textView = (TextView)view.findViewById(android.R.id.title);

        if (textView != null) {
            textView.setTypeface(tf);
        }

        tf = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);

        textView = (TextView)view.findViewById(android.R.id.summary);

        if (textView != null) {
            textView.setTypeface(tf);
        }

        EditText editText = (EditText)view.findViewById(android.R.id.edit);

        if (editText != null) {
            editText.setTypeface(tf);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // Runs after super.showDialog, because an AlertDialog's buttons exist only once the dialog
        // has been shown.
        super.showDialog(state);

        Typeface tf = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);
        Typeface tfBold = TypefaceCache.getTypeface(getContext(), Typeface.BOLD);
        Dialog dialog = getDialog();
        CharSequence title = getDialogTitle();

        // The title is rebuilt as a span over its full length that carries the regular file name
        // and typeface; inclusive ends also cover text later inserted at either edge. A null or
        // empty title keeps what the dialog has.
        if (!TextUtils.isEmpty(title)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(title);

            builder.setSpan(new FontTypefaceSpan("Telefonica-Regular.ttf", tf), 0, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            dialog.setTitle(builder);
        }

        // The positive button gets the bold font, the emphatic text color, the primary background
        // and an 8 pixel margin on each side; the negative block below does the same with the
        // secondary background. Both blocks expect the button to exist.
        if (dialog instanceof AlertDialog) {
            AlertDialog realDialog = (AlertDialog) dialog;
            Button btn = realDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            btn.setTypeface(tfBold);
            btn.setTextColor(realDialog.getContext().getResources().getColor(ResourceIds.color.emphatic_text_on_dark_btn));
            btn.setBackground(realDialog.getContext().getResources().getDrawable(ResourceIds.drawable.bg_button_primary));
            TypefaceCache.applyMargins(btn.getLayoutParams(), 8);
        }

        if (dialog instanceof AlertDialog) {
            AlertDialog realDialog = (AlertDialog) dialog;
            Button btn = realDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            btn.setTypeface(tfBold);
            btn.setTextColor(realDialog.getContext().getResources().getColor(ResourceIds.color.emphatic_text_on_dark_btn));
            btn.setBackground(realDialog.getContext().getResources().getDrawable(ResourceIds.drawable.bg_button_secondary));
            TypefaceCache.applyMargins(btn.getLayoutParams(), 8);
        }
    }
}

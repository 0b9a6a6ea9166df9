/*
 * List preference for rules whose entry labels, dialog title and dialog buttons are restyled with
 * the app's cached typefaces. The single attribute constructor wraps the loaded entries in
 * typeface spans. showDialog then restyles the shown dialog. Button colour and background come
 * straight from the app's R resources.
 */
package com.zenrivio.font.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.preference.ListPreference;
import com.quavevex.suite.movistarar.R;

public class FontRulesListPreference extends ListPreference {

    public FontRulesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyEntryFont(context);
    }

    /**
     * Must follow the superclass constructor, which loads the entries from the attributes. A null
     * or empty array returns early, and otherwise each label, for example "Allow", becomes a
     * builder spanned from 0 to its length, here 5.
     */
    private void applyEntryFont(Context context) {
        Typeface regular = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);
        CharSequence[] entries = getEntries();
        if (entries == null || entries.length <= 0) {
            return;
        }
        CharSequence[] newEntries = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++) {
            CharSequence entryLabel = entries[i];
            SpannableStringBuilder ssb = new SpannableStringBuilder(entryLabel);
            // Inclusive flags make the span also cover text later inserted at either end of the
            // label.
            ssb.setSpan(
                    new FontTypefaceSpan("Telefonica-Regular.ttf", regular),
                    0,
                    ssb.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
            newEntries[i] = ssb;
        }
        // The new array replaces the old one, so the dialog list renders the spanned labels.
        setEntries(newEntries);
    }

    @Override
    protected void showDialog(Bundle state) {
        // Everything below needs the dialog the superclass has just built and shown; before this,
        // getDialog gives nothing to restyle.
        super.showDialog(state);
        Typeface regular = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);
        Typeface bold = TypefaceCache.getTypeface(getContext(), Typeface.BOLD);
        Dialog dialog = getDialog();
        if (dialog != null) {

            CharSequence title = getDialogTitle();
            // An empty or null title keeps whatever the superclass set.
            if (!TextUtils.isEmpty(title)) {
                SpannableStringBuilder builder = new SpannableStringBuilder(title);
                builder.setSpan(
                        new FontTypefaceSpan("Telefonica-Regular.ttf", regular),
                        0,
                        builder.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                );
                dialog.setTitle(builder);
            }
            if (dialog instanceof AlertDialog) {
                AlertDialog ad = (AlertDialog) dialog;
                // Absent buttons come back as null and are skipped. Each button present gets the
                // bold face, emphatic text colour, primary background and the margin call on its
                // own layout params.
                Button btnPositive = ad.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btnPositive != null) {
                    btnPositive.setTypeface(bold);
                    btnPositive.setTextColor(ad.getContext().getResources().getColor(R.color.emphatic_text_on_dark_btn));
                    btnPositive.setBackground(ad.getContext().getResources().getDrawable(R.drawable.bg_button_primary));
                    ViewGroup.LayoutParams params = btnPositive.getLayoutParams();
                    TypefaceCache.applyMargins(params,8);
                }
            }
            if (dialog instanceof AlertDialog) {
                AlertDialog ad = (AlertDialog) dialog;
                Button btnNegative = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btnNegative != null) {
                    btnNegative.setTypeface(bold);
                    btnNegative.setTextColor(ad.getContext().getResources().getColor(R.color.emphatic_text_on_dark_btn));
                    btnNegative.setBackground(ad.getContext().getResources().getDrawable(R.drawable.bg_button_primary));
                    ViewGroup.LayoutParams params = btnNegative.getLayoutParams();
                    TypefaceCache.applyMargins(params,8);
                }
            }
        }
    }
}

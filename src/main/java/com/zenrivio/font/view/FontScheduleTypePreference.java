/*
 * Schedule type preference whose dialog title and positive and negative buttons are restyled each
 * time the dialog opens. The superclass builds and shows the dialog first. The title is then
 * rewrapped in a regular-typeface span, and each button present gets a bold typeface, emphatic
 * text colour, the primary button background and a margin call. Unlike the list preferences, its
 * entry labels are not respanned.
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
import com.zenrivio.vsmandroid.ScheduleTypePreference;
import com.quavevex.suite.movistarar.R;

public class FontScheduleTypePreference extends ScheduleTypePreference {

    public FontScheduleTypePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The dialog and its buttons exist only once the superclass has shown it, so every step
        // below must come after this call.
        super.showDialog(state);
        Typeface regular = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);
        Typeface bold = TypefaceCache.getTypeface(getContext(), Typeface.BOLD);
        Dialog dialog = getDialog();
        // With no dialog, nothing is restyled.
        if (dialog != null) {

            CharSequence title = getDialogTitle();
            // A null or empty title is skipped; otherwise the whole title, for example 7
            // characters from 0 to 7, gets the regular span.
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
                // getButton returns null for a missing button, so only buttons the dialog actually
                // has are styled.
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

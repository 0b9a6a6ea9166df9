/*
 * Progress dialog that sets the app's regular cached typeface on its message and title once its
 * views are built. A static factory also creates, configures, shows and styles one. onCreate runs
 * the font pass after the superclass has inflated the layout. After showing the dialog, the
 * factory gives the negative button a bold typeface, white text and the primary button background.
 */
package com.zenrivio.font.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.resources.ResourceIds;

public class FontProgressDialog extends ProgressDialog {

    public FontProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public FontProgressDialog(Context context) {
        super(context);
    }

    /**
     * Creates, shows and returns a progress dialog with the custom fonts applied.
     */
    public static ProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog pdLoading = new FontProgressDialog(context);
        pdLoading.setTitle(title);
        pdLoading.setMessage(message);
        pdLoading.setIndeterminate(indeterminate);
        pdLoading.setCancelable(cancelable);
        pdLoading.setOnCancelListener(cancelListener);
        pdLoading.show();
        // show must come before getButton, because the dialog's buttons exist only once it has
        // been created. getButton returns null when no negative button is set, and then the
        // styling is skipped.
        Button btncustome = pdLoading.getButton(ProgressDialog.BUTTON_NEGATIVE);
        if(btncustome!=null){
            btncustome.setTypeface(TypefaceCache.getTypeface(context,Typeface.BOLD));
            btncustome.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.white));
            btncustome.setBackground(context.getResources().getDrawable(ResourceIds.DrawableRes.bg_button_primary));
            ViewGroup.LayoutParams params = btncustome.getLayoutParams();
            TypefaceCache.applyMargins(params,8);
        }
        return pdLoading;
    }

    /**
     * Finds the message view by its platform id, which the superclass layout must contain; if the
     * cache gives no regular typeface, the message is left unchanged.
     */
    private void applyDialogFonts(Context context) {
        Typeface regular = TypefaceCache.getTypeface(context, Typeface.NORMAL);
        if (regular != null) {
            TextView message = (TextView) findViewById(android.R.id.message);
            message.setTypeface(regular);
        }
        Resources res = getContext().getResources();
        // The alert title id is not public, so it is resolved by name from the android package at
        // runtime. getIdentifier returns 0 when the id is missing, hence the positive check.
        int alertTitleId = res.getIdentifier("alertTitle", "id", "android");
        if (alertTitleId > 0) {
            final TextView alertTitle = (TextView) findViewById(alertTitleId);
            if (alertTitle != null) {
                alertTitle.setTypeface(regular);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fonts are applied only after super.onCreate has set the content view, since findViewById
        // finds nothing before that.
        super.onCreate(savedInstanceState);
        applyDialogFonts(getContext());
    }
}

package com.zenrivio.csf.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.BlackListService;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.utils.refcount.RefHolder;

/**
 * The dialog that adds a number with its note to a black or white list, or edits one.
 */
public final class BWItemEditor {
    private static final String TAG = "BWItemEditor";

    private BWItemEditor() {
    }

    public static void addItem(Context context, FirewallFrame.Service service, String number, String note) {
        show(context, service, null, number, note, false);
    }

    public static void editItem(Context context, FirewallFrame.Service service, BWItem item, boolean busy) {
        show(context, service, item, item.mNumber, item.mName, busy);
    }

    private static void show(Context context, final FirewallFrame.Service service, final BWItem oldItem,
                             String number, String note, boolean busy) {
        final Context appContext = context.getApplicationContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText numberView = new EditText(context);
        numberView.setInputType(InputType.TYPE_CLASS_PHONE);
        numberView.setHint(StringRes.csf_bwlist_number_hint);
        numberView.setText(number);
        final EditText noteView = new EditText(context);
        noteView.setHint(StringRes.csf_bwlist_note_hint);
        noteView.setText(note);
        layout.addView(numberView);
        layout.addView(noteView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(oldItem == null ? StringRes.csf_menu_add_new_number : StringRes.csf_menu_edit_item)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null);
        // While the list is busy the item can only be looked at.
        if (!busy) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newNumber = numberView.getText().toString().trim();
                    if (newNumber.length() == 0) {
                        return;
                    }
                    int mask = (oldItem != null) ? oldItem.mMask
                            : (BlackListService.MASK_CALL | BlackListService.MASK_SMS);
                    save(appContext, service, oldItem, new BWItem(newNumber, noteView.getText().toString(), mask));
                }
            });
        }
        builder.show();
    }

    private static void save(Context context, FirewallFrame.Service service, BWItem oldItem, BWItem newItem) {
        RefHolder<FirewallFrame> frame = FirewallFrame.peekInstance();
        if (frame == null) {
            return;
        }
        try {
            BlackListService list = (BlackListService) frame.get().getService2(service);
            if (list != null) {
                if (oldItem == null) {
                    list.add(newItem);
                } else {
                    list.update(oldItem, newItem);
                }
            }
        } catch (IllegalAccessException e) {
            Log2.warn(TAG, "save", e);
        } finally {
            frame.release();
        }
    }
}

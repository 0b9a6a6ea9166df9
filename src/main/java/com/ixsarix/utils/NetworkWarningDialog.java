package com.ixsarix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.zenrivio.resources.ResourceIds;

/**
 * Warns that the data goes over a metered connection (Wi-Fi only is set); going on hands the
 * fragment the request code with RESULT_FIRST_USER, as a screen's result would.
 */
public final class NetworkWarningDialog {
    private NetworkWarningDialog() {
    }

    public static void show(final Fragment fragment, final int requestCode) {
        new AlertDialog.Builder(fragment.getActivity()).setMessage(ResourceIds.StringRes.ws_data_charge_warning)
                .setPositiveButton(ResourceIds.StringRes.ws_btn_continue_free, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.onActivityResult(requestCode, Activity.RESULT_FIRST_USER, null);
                    }
                }).setNegativeButton(ResourceIds.StringRes.ws_cancel, null).show();
    }
}

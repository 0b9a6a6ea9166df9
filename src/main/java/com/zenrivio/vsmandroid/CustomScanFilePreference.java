package com.zenrivio.vsmandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.zenrivio.fragment.FragmentActivityEx;
import com.zenrivio.resources.R;

/**
 * The files a custom scan covers: a tap offers the path choices, and the one picked goes to the
 * change listener as a ScanPathInfo.
 */
public class CustomScanFilePreference extends Preference {
    public static final int REQUEST_CODE = 106;

    private SettingsBaseFragment fragment;
    private FragmentActivityEx activity;
    private ScanPathInfo pathInfo = new ScanPathInfo(3, "/");

    public CustomScanFilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(SettingsBaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setActivity(FragmentActivityEx activity) {
        this.activity = activity;
    }

    public void setPathInfo(ScanPathInfo info) {
        pathInfo = info;
    }

    /**
     * Hands the current path to the change listener, as a pick does.
     */
    public void notifyChange() {
        callChangeListener(pathInfo);
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(activity)
                .setTitle(getTitle())
                .setSingleChoiceItems(R.array.vsm_array_scan_pathes_title, pathInfo.index,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callChangeListener(new ScanPathInfo(which, pathInfo.path));
                            }
                        })
                .show();
    }
}

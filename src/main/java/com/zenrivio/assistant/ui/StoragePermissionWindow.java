package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.resources.R;

import java.util.ArrayList;

/**
 * The assistant's panel asking for the storage permission (VIEW_NAME_STORAGE_PERMISSION): "Allow" opens the app's settings, where the permission is turned on.
 */
public class StoragePermissionWindow extends DetailsWindow {
    public StoragePermissionWindow(Context context) {
        super(context);
    }

    @Override
    protected void loadData() {
        adapter = new ArrayAdapter<String>(getContext(), R.layout.assistant_app_list_item, R.id.name,
                new ArrayList<String>());
    }

    @Override
    protected void finishLoad() {
        super.finishLoad();
        setListPanelVisible(View.GONE);
        setText(getContext().getString(R.string.missing_permission) + ": " + getContext().getString(permissionName()));
        setButtonText(0, R.string.assistant_allow);
        setButtonGone(1);
        setButtonGone(2);
    }

    @Override
    public void onButtonClick(int which) {
        if (which == 0) {
            launchActivity(getContext(), new Intent(settingsAction(),
                    Uri.fromParts("package", getContext().getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The permission asked for. */
    protected int permissionName() {
        return R.string.permission_storage;
    }

    /** The settings screen where it is turned on. */
    protected String settingsAction() {
        return "android.settings.APPLICATION_DETAILS_SETTINGS";
    }
}

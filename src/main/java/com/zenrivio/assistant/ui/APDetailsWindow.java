package com.zenrivio.assistant.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.floatingwindow.IBaseAssistantView;

/**
 * The notable apps panel of the assistant (DetailsWindowManagerImpl.VIEW_NAME_AP): the apps that
 * App Privacy finds notable, through AppListAdapter. "Remove all" uninstalls them, "Keep all"
 * ignores them, and a tap on an app opens its details.
 */
public class APDetailsWindow extends DetailsWindow {
    public APDetailsWindow(Context context) {
        super(context);
    }

    @Override
    protected void loadData() {
        adapter = new AppListAdapter(getContext());
    }

    @Override
    public void onButtonClick(int which) {
        AppListAdapter apps = (AppListAdapter) adapter;
        if (apps != null && (which == 0 || which == 1)) {
            if (which == 0) {
                apps.uninstallAll();
            } else {
                apps.ignoreAll();
            }
            if (updateCallback != null) {
                updateCallback.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
            }
            notifyViewHidden();
        }
    }

    @Override
    public void onItemClicked(AdapterView<?> parent, View view, int position, long id, MotionEvent e) {
        ((AppListAdapter) adapter).openDetailsAt(position);
        notifyViewHidden();
    }
}

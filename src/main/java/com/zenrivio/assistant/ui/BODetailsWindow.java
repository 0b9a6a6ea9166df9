package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.resources.R;

/**
 * The battery panel of the assistant (DetailsWindowManagerImpl.DETAIL_VIEW_BO_NAME), shown while
 * apps drain the battery: "Optimize" opens the battery optimizer's screen (BOMainActivity) and its
 * one-tap optimize, "Keep all" closes the panel.
 */
public class BODetailsWindow extends BODetailsWindowBase {
    public BODetailsWindow(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
        setButtonText(0, R.string.ba_optimize);
        setButtonGone(2);
    }

    @Override
    public void onButtonClick(int which) {
        if (which == 0) {
            if (updateCallback != null) {
                updateCallback.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
            }
            launchActivity(getContext(), new Intent(getContext(), BOMainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (which == 1) {
            notifyViewHidden();
        }
    }
}

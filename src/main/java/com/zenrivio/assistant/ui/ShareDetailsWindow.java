package com.zenrivio.assistant.ui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareManager;

import java.util.ArrayList;

/**
 * The share prompt of the assistant (DetailsWindowManagerImpl.VIEW_NAME_SHARE), opened once a share
 * trigger was reached: it shows the texts ShareSessionUtils gives for the last trigger
 * (last_safe_uri), and its button opens the share chooser with them.
 */
public class ShareDetailsWindow extends DetailsWindow {
    private volatile String trigger;
    private volatile int[] texts;
    private volatile int index;

    public ShareDetailsWindow(Context context) {
        super(context);
    }

    @Override
    protected void loadData() {
        Context context = getContext();
        trigger = AssistantStorage.getString(context, "last_safe_uri", AssistantStorage.DEFAULT_VALUE);
        index = ShareSessionUtils.getTriggerIndex(context, trigger);
        texts = ShareSessionUtils.getShareTexts(index);
        adapter = new ArrayAdapter<String>(context, ResourceIds.LayoutRes.assistant_app_list_item,
                ResourceIds.IdRes.name, new ArrayList<String>());
    }

    @Override
    protected void finishLoad() {
        super.finishLoad();
        setListPanelVisible(View.GONE);
        setText(getContext().getString(texts[0]) + "\n" + getContext().getString(texts[1]));
        setButtonText(0, texts[4]);
        setButtonGone(1);
        setButtonGone(2);
    }

    /** Once shown, the prompt ends the trigger it was opened for (shared or dismissed). */
    @Override
    public void hide() {
        super.hide();
        if (texts != null && index < ShareSessionUtils.SHARE_URIS.length) {
            ShareManager.getInstance(getContext()).endTrigger(ShareSessionUtils.SHARE_URIS[index]);
        }
    }

    @Override
    public void onButtonClick(int which) {
        if (which == 0 && texts != null) {
            Context c = getContext();
            ShareManager.showShare(c, c.getString(texts[0]), c.getString(texts[1]), c.getString(texts[2]),
                    c.getString(texts[3]), c.getString(texts[5]), c.getString(texts[6]), trigger);
            if (updateCallback != null) {
                updateCallback.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
            }
            notifyViewHidden();
        }
    }
}

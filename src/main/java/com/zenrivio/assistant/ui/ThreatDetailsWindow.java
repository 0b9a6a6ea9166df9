package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * The threats panel of the assistant (DetailsWindowManagerImpl.VIEW_NAME_VSM): the threats the
 * virus scan holds, by name. "Remove all" deletes them and "Keep all" trusts them, through
 * ThreatActionHandler.
 */
public class ThreatDetailsWindow extends DetailsWindow {
    private volatile ArrayList<Threat> threats = new ArrayList<Threat>();

    public ThreatDetailsWindow(Context context) {
        super(context);
    }

    @Override
    protected void loadData() {
        ArrayList<Threat> found = new ArrayList<Threat>();
        List<String> names = new ArrayList<String>();
        VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(getContext()).getManager("sdk:ThreatMgr");
        if (mgr != null) {
            for (String key : mgr.getThreatKeys()) {
                for (Threat threat : mgr.getThreatsFor(Threat.getObjectIdFromKey(key))) {
                    found.add(threat);
                    names.add(threat.getName());
                }
            }
        }
        threats = found;
        adapter = new ArrayAdapter<String>(getContext(), ResourceIds.LayoutRes.assistant_app_list_item,
                ResourceIds.IdRes.name, names);
    }

    @Override
    public void onButtonClick(int which) {
        if (which == 0 || which == 1) {
            String action = (which == 0) ? ActionType.AsyncDelete.getTypeString() : ActionType.Trust.getTypeString();
            new ThreatActionHandler().handleIntent(getContext(), new Intent()
                    .putParcelableArrayListExtra("threate_list", threats).putExtra("action_type", action));
            if (updateCallback != null) {
                updateCallback.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
            }
            notifyViewHidden();
        }
    }
}

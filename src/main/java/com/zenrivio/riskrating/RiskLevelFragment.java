/*
 * Banner that shows a warning while any risk rating is still missing or the overall level is not
 * Safe. It observes the shared RiskRatingManager from onStart until onStop and refreshes at once
 * on start; every update moves to the UI thread before touching the banner.
 */
package com.zenrivio.riskrating;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.resources.ResourceIds;

import java.util.Observable;
import java.util.Observer;

public class RiskLevelFragment extends BannerFragment implements Observer {
    @Override
    public void onStop() {
        super.onStop();

        RiskRatingManager mgr = RiskRatingManager.getInstance(getActivity());
        mgr.deleteObserver(this);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // Starts with the safe title and no warning; update() afterwards changes only the warning
        // flag through setWarning.
        title = context.getText(ResourceIds.StringRes.riskbanner_safe_title);
        warning = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        RiskRatingManager mgr = RiskRatingManager.getInstance(getActivity());
        mgr.addObserver(this);

        // Called directly so the banner reflects the current state without waiting for a change
        // notification; update ignores its arguments.
        update(null, null);
    }

    @Override
    public void update(Observable o, Object arg) {
        final Activity activity = getActivity();
        // A fragment that is not attached has no activity, so the refresh is skipped.
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RiskRatingManager mgr = RiskRatingManager.getInstance(activity);
                // Unsafe when some registered URI is still unrated or the highest level differs
                // from Safe.
                boolean unsafe = !mgr.isAllRated() || RiskLevel.Safe != mgr.getLevel();

                setWarning(unsafe);
            }
        });
    }
}

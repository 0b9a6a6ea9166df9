/*
 * Decides during activation whether the user must enter a subscription key. When both config flags
 * are on and AppConfigStore says entry is required, runTask opens the enter-subscription-key
 * screen with an empty PIN extra and a from-activation flag, then finishes the current activity
 * without ending the task; otherwise it ends the task.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Intent;

import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;

public class EnterSubscriptionKeyTaskFragment extends TaskFragment {

    /* (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.TaskFragment#execute()
     */
    @Override
    public void runTask() {

        final Activity act = getActivity();

        // When the fragment is detached, nothing happens, not even finishTask.
        if (act != null) {

            final ConfigManager config = ConfigManager.getInstance(act);

            AppConfigStore store = AppConfigStore.getInstance(act);
            // show enter subscription key activity if
            // 1. force sub key is enabled
            // 2. sub key is enabled
            // 3. the store asks for the sub key entry
            if (config.getBooleanConfig(ConfigManager.Configuration.FORCE_SUB_KEY_DURING_ACTIVATION) &&
                    config.getBooleanConfig(ConfigManager.Configuration.SUB_KEY_ENABLED) &&
                    store.isSubKeyEntryRequired()) {
                Intent intent = GuideIntentFactory.create(act, QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.toString())
                        .putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString(), "")
                        .putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), true);
                // The new screen is started before the host activity finishes, and the early
                // return keeps finishTask from running on this path.
                startActivity(intent);
                act.finish();
                return;
            }


            finishTask();
        }
    }
}

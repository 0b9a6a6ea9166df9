/*
 * Drives the dynamic branding step of onboarding and reports its outcome. runTask ends the task at
 * once when the branding controller reports state 0; otherwise, with a usable network, it starts
 * branding with a DynamicBrandingCallback, and without one it either broadcasts a failure status
 * or ends the task, depending on the ComponentRegistrar state. The callback holds the fragment
 * until onResult, which unregisters itself, applies tablet and preinstall settings on a zero
 * result, and then either ends the task or broadcasts a success status. onDestroy cuts the
 * callback's link to the fragment so a late result has nothing to finish. The fragment also builds
 * a progress dialog and a no-network dialog by id.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.app.DialogBuilder;
import com.zenrivio.app.OnBoardingActivity;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.dynamicbranding.BrandingCallback;
import com.zenrivio.dynamicbranding.BrandingController;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.font.view.FontProgressDialog;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class DynamicBrandingUpgradeTaskFragment extends TaskFragment {

    /**
     * Set in runTask when branding starts and cleared in onDestroy; kept so onDestroy can reach
     * the callback's fragment field.
     */
    protected DynamicBrandingCallback brandingCallback = null;
    private static final String TAG = "DynamicBrandingUpgradeTaskFragment";

    /**
     * Holds only the application context, so the callback does not keep the activity alive; the
     * fragment reference is the way back to the task and is given up after one use.
     */
    private class DynamicBrandingCallback implements BrandingCallback {

        private TaskFragment fragment = null;
        private Context appContext = null;

        DynamicBrandingCallback(Context context, TaskFragment fragment) {
            this.appContext = context.getApplicationContext();
            this.fragment = fragment;
        }

        // notify fragment task completed
        private void notifyFragmentFinished() {
            // The fragment is taken and nulled under the lock, so a second call finds null and
            // finishTask runs at most once through this method.
            TaskFragment lfragment = null;
            synchronized (this) {
                lfragment = this.fragment;
                this.fragment = null;
            }
            if (lfragment != null) {
                lfragment.finishTask();
            }
        }

        /* (non-Javadoc)
         * @see com.zenrivio.dynamicbranding.BrandingCallback#onStarted()
         */
        @Override
        public void onStarted() {
        }

        /* (non-Javadoc)
         * @see com.zenrivio.dynamicbranding.BrandingCallback#onResult(int)
         */
        @Override
        public void onResult(int result) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "result = " + result);
            }

            // A fresh DynamicBrandingConfig is made here only to unregister this callback.
            DynamicBrandingConfig config = new DynamicBrandingConfig(appContext);
            config.unregisterCallback(this);

            // Cases: result 0 always ends the task, after the settings below; a non-zero result
            // also ends it when the registrar state is non-zero; only a non-zero result with
            // registrar state 0 broadcasts success instead of ending the task.
            if (new ComponentRegistrar(appContext).getState() != 0 || result == 0) {

                if (result == 0) {
                    if (CommonPhoneUtils.isTablet(appContext)) {
                        StateManager stateManager = StateManager.getInstance(appContext);
                        stateManager.setTablet();
                    }
                    // The preinstall flag is copied into RegPolicyManager in both directions, so a
                    // false value overwrites an earlier true.
                    if (ConfigManager.getInstance(appContext).isPreInstalled()) {
                        RegPolicyManager.getInstance(appContext).setPreInstalled(true);
                    } else {
                        RegPolicyManager.getInstance(appContext).setPreInstalled(false);
                    }
                }
                notifyFragmentFinished();
            } else {
                sendBrandingSuccess();
            }
        }

        /* (non-Javadoc)
         * @see com.zenrivio.dynamicbranding.BrandingCallback#onMessage(int)
         */
        @Override
        public void onMessage(int msgId) {
        }

        /* (non-Javadoc)
         * @see com.zenrivio.dynamicbranding.BrandingCallback#onProgress(int)
         */
        @Override
        public void onProgress(int progress) {
        }

    }

    /**
     * Broadcasts status 9001 under EXTRA_CALL_STATUS through LocalBroadcastManager, so only
     * receivers in this process get it; returns without sending when detached, and does not itself
     * call finishTask.
     */
    private void sendBrandingSuccess() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent brandingSuccess = QuaveVexIntents.BRANDING_RESULT_RECEIVER.createIntent(activity);
        brandingSuccess.putExtra(OnBoardingActivity.EXTRA_CALL_STATUS, 9001);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(brandingSuccess);
    }

    /**
     * Same broadcast shape with status 9002, with the intent built from getActivity and sent
     * through getContext.
     */
    private void sendBrandingFailure() {
        Intent brandingFailure = QuaveVexIntents.BRANDING_RESULT_RECEIVER.createIntent(getActivity());
        brandingFailure.putExtra(OnBoardingActivity.EXTRA_CALL_STATUS, 9002);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(brandingFailure);
    }

    @Override
    public void runTask() {
        Log2.debug(TAG, "Dynamicbranding execute called");

        final Activity act = getActivity();
        if (act != null) {
            final Context applicationContext = act.getApplicationContext();
            BrandingController config = new DynamicBrandingConfig(applicationContext);
            // A branding state of 0 ends the task before any network check or callback is created.
            if (config.getBrandingState() == 0) {
                finishTask();
                return;
            }
            // Only when the active network satisfies Constraint.Any is a callback created and
            // branding started; completion then arrives later through onResult.
            if (new NetworkManagerDelegate(applicationContext).isActiveNetworkSatisfied(NetworkManager.Constraint.Any)) {
                brandingCallback = new DynamicBrandingCallback(act
                        .getApplicationContext(), this);
                Log2.debug(TAG, "Dynamicbranding start dynamic branding");
                config.startBranding(brandingCallback);
            } else {
                // Offline with registrar state 0 broadcasts failure without ending the task here;
                // any other state skips the step by ending the task.
                if (new ComponentRegistrar(applicationContext).getState() == 0) {
                    sendBrandingFailure();
                } else {
                    finishTask();
                }
            }

        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.TaskFragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Nulling the callback's fragment makes a later onResult find nothing to finish, because
        // notifyFragmentFinished checks for null.
        if (brandingCallback != null) {
            brandingCallback.fragment = null;
            brandingCallback = null;
        }

        super.onDestroy();
    }

    /**
     * Static and shared by each progress dialog: it swallows the search key and passes every other
     * key on, including back, while the dialog itself is non-cancelable.
     */
    private static final DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                // consume the search key
                return true;
            }
            return false;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        final Activity act = getActivity();

        if (act == null) {
            dialog = super.onCreateDialog(id);
        } else {

            // Id 1 builds a non-cancelable progress dialog, id 2 builds the no-network alert, and
            // any other id, or a detached fragment, falls back to the base class.
            if (1 == id) {
                FontProgressDialog progress = new FontProgressDialog(act,
                        ResourceIds.StyleRes.StyledDialog);

                dialog = progress;

                progress.setTitle(ResourceIds.StringRes.ws_activation_prog_checking_account_title);
                progress.setMessage(act.getText(ResourceIds.StringRes.ws_configuration_msg));
                progress.setIndeterminate(false);
                progress.setCancelable(false);
                progress.setOnKeyListener(backKeyListener);
                progress.setCanceledOnTouchOutside(false);
            } else if (2 == id) {
                String message = getString(ResourceIds.StringRes.ws_error_no_internet);

                dialog = new DialogBuilder.Builder(act)
                        .setTitle(StateManager.getInstance(act).getApplicationName())
                        .setMessage(message)
                        .setPositiveButton(ResourceIds.StringRes.ok_string, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK closes the hosting activity with an error extra
                                        // rather than only dismissing the dialog.
                                        finishOnNoNetwork(act);
                                    }
                                })
                        .create();

                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        boolean result = false;
                        // Back is routed to finishOnNoNetwork, so it leaves the same error marker
                        // as the OK button.
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            // we don't want the back button to work while this
                            // dialog is up
                            finishOnNoNetwork(act);
                            result = true;
                        } else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                            // we also don't want the search button to work, so
                            // consume the event
                            result = true;
                        }
                        // we can let other keys pass up
                        return result;
                    }
                });
                // Touches outside the dialog are ignored, so OK or back are the ways out.
                dialog.setCanceledOnTouchOutside(false);
            } else {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Puts error=1 on the activity's own intent before finishing it, so that intent carries the
     * no-network marker afterwards; a null activity skips everything and a null intent skips only
     * the extra.
     */
    private void finishOnNoNetwork(Activity activity) {
        if (activity != null) {
            Intent localIntent = activity.getIntent();
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "finish activity for no network: ");
            }
            if (localIntent != null) {
                localIntent.putExtra("error", 1);
            }
            activity.finish();
        }
    }
}

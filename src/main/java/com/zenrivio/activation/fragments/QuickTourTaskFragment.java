/*
 * A startup task that may show the MLS quick tour once, after waiting briefly for state
 * initialization. The tour runs only when forced registration is configured, MLS is enabled, and
 * neither an activation install id nor a referrer product code exists. In that case it marks the
 * tour as started and waits for the tour activity's result before finishing. Every other path
 * finishes the task at once.
 */
package com.zenrivio.activation.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.MlsTourHelper;
import com.ixsarix.utils.QuaveVexIntents;

public class QuickTourTaskFragment extends TaskFragment
{
    /**
     * Request code used to match the tour's result in onActivityResult.
     */
    private static final int REQUESTCODE_MLSQT = 5051;

    @Override
    public void runTask()
    {
        boolean needToShow = false;
        
        if (StateManager.getInstance(getActivity()).isInitializing())
        {
            int nVal = 0;
            // Polls at most 14 times at 300 ms each, about 4.2 seconds: ++nVal reaches 15 on the
            // fifteenth check and stops. Interrupts are swallowed, and the code goes on even if
            // initialization is still running.
            while (StateManager.getInstance(getActivity()).isInitializing() && ++nVal < 15) 
            {
                try
                {
                    Thread.sleep(300);
                } catch (Exception e) {}
            }
        }
        
        ConfigManager cfg = ConfigManager.getInstance(getActivity());
        if (cfg != null)
        {
            // A null config leaves needToShow false, so the task finishes without a tour.
            needToShow = cfg.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
        }
        
        if(needToShow && MlsTourHelper.isMlsEnabled(getActivity()))
        {
            String activationInstall = StateManager.getInstance(getActivity()).getActivationInstallId();
            StorageManagerDelegate manager = new StorageManagerDelegate(getActivity());
            
            EditableStorage store = (EditableStorage) manager.getStorage("branding.referrer");
            // Defaults to an empty string, so the trim() below does not act on a missing key.
            String serialKey = store.getString("sk", ""); // check if a product code is passed in the referrer
            
            if (Log2.isLoggable("QuickTourTaskFragment", Log.DEBUG))
            {
                Log2.debug("QuickTourTaskFragment", "MLS, activationInstallID = " + activationInstall + ", serialKey set = " + !TextUtils.isEmpty(serialKey));
            }
            
            // Both values must be blank after trimming; whitespace-only values count as absent.
            if (TextUtils.isEmpty(serialKey.trim()) && TextUtils.isEmpty(activationInstall.trim()))
            {
                Log2.debug("QuickTourTaskFragment", "MLS, showing MLS quick tour...");
                // Recorded as started before launching, so the state reflects the tour even if it
                // does not return normally.
                StateManager.getInstance(getActivity()).setMlsQuickTourStarted(true);
                Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.createIntent(getActivity());
                intent.putExtra("INTENT_EXTRA_MLS_TOUR", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The task stays open until the result with this request code arrives.
                startActivityForResult(intent, REQUESTCODE_MLSQT);
            }
            else
            {
                finishTask();
            }
        }
        else
        {
            finishTask();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result code for this request finishes the task; other request codes are ignored.
        if (requestCode == REQUESTCODE_MLSQT)
        {
            finishTask();
        }
    }

}

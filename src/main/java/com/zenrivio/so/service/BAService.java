/*
 * Works out which optimizations to run, on the IntentService worker thread, and hands them to
 * BatchOptimizeManager. When the intent carries a non-empty item list, that list drives the
 * choice. Otherwise the enabled features and the storage permission drive it.
 */
package com.zenrivio.so.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.zenrivio.license.FeatureChecker;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.so.batch.BatchOptimizeManager;

import java.util.List;

public class BAService extends IntentService {
    public BAService() {
        super("BAService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        List<String> itemList = null;
        boolean clearMemory = false;
        boolean clearStorage = false;
        boolean optimizeBattery = false;

        if(intent != null) {
            itemList = intent.getStringArrayListExtra("items_to_optimize");

            if(itemList != null && itemList.size()>0) {

                // remove returns true when the marker was present and also takes it out of the
                // list, so only battery items remain. Example: ["memory_clear","app_a"] gives
                // clearMemory true, clearStorage false, and optimizeBattery true with ["app_a"].
                clearMemory = itemList.remove("memory_clear");
                clearStorage = itemList.remove("storage_clear");

                optimizeBattery = (itemList.size() > 0);

            } else {

                FeatureChecker fc = new FeatureChecker(this, getString(ResourceIds.StringRes.feature_mc));
                clearMemory = fc.isEnabled();

                // Storage cleaning is considered only when this process holds the external-storage
                // write permission.
                if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                        == PackageManager.PERMISSION_GRANTED) {

                    fc = new FeatureChecker(this, getString(ResourceIds.StringRes.feature_sc));
                    clearStorage = fc.isEnabled();
                }

                fc  = new FeatureChecker(this, getString(ResourceIds.StringRes.feature_bo));
                optimizeBattery = fc.isEnabled();

                itemList = null;
            }

        }

        // A null intent still reaches this call, with every flag false and a null list.
        BatchOptimizeManager.getInstance(BAService.this).startOptimize(optimizeBattery, itemList,
                clearMemory, clearStorage, null);
    }
}

/*
 * Starts a background device scan named "DeviceScanRemote" and reports when the last scan ran.
 * startDeviceScan first removes queued tasks with that name. It then starts a new scan built from
 * the stored schedule configuration, unless the scan currently running is already a remote one.
 */
package com.zenrivio.scanreport;

import android.content.Context;

import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.core.scan.ScanRequest;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;

public class DeviceScanHelper {
    private Context appContext = null;
    private ScanMgr.ScanRequest remoteScanItem = null;
    
    public DeviceScanHelper(Context ctx, boolean enforce) {
        if(ctx != null) {
            appContext = ctx.getApplicationContext();
        }
    }
    
    public void startDeviceScan() {
        // Remove existing remote device scan tasks
        ScanMgr mgr = (ScanMgr) VirusScanManager.getInstance(appContext).getManager("sdk:DeviceScanMgr");
        // The filter matches by request name alone and ignores isRunning; tasks whose request is
        // not a ScanRequest are left in place.
        mgr.removeTasks(new ScanMgr.ScanFilter() {
            @Override
            public boolean accept(ScanMgr.ScanTask task, boolean isRunning) {
                if ((task != null) && (task.getRequest() instanceof ScanRequest)) {
                    ScanRequest request = (ScanRequest) task.getRequest();
                    if ("DeviceScanRemote".equals(request.name)) {
                        return true;
                    }
                }
                return false;
            }
        }, false);
        
        ScanMgr.ScanTask scanTask = ScanUtils.getCurrentScan(appContext);
        // If the current scan is still a remote scan after the removal, the method returns early
        // so that a second one is not started.
        if (scanTask != null && (scanTask.getRequest() instanceof ScanRequest)) {
            ScanRequest request = (ScanRequest) scanTask.getRequest();
            if ("DeviceScanRemote".equals(request.name)) {
                return;
            }
        }
        
        Settings2.ScheduleConfig config = Settings2.getInstance(appContext).getScheduleConfig();
        remoteScanItem = ScanUtils.buildScanRequest(appContext, "DeviceScanRemote", config);
        mgr.startBackgroundScan(remoteScanItem, null);
    }
    
    public long getLastScanDate() {
        // Returns -1 when no scan date has been stored.
        return Settings2.getInstance(appContext).getLong("SCAN", "LastScanDate", -1L);
    }
}

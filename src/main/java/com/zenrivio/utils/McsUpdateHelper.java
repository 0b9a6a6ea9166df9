/*
 * Reads the state of the current update task held by the SDK's McsUpdateMgr, and defines an update
 * request that carries its own identifier. Both static getters look up the manager through
 * VirusScanManager on every call, so they need no setup. When no task is current, they fall back
 * to 0 progress and the Ready status.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;

public class McsUpdateHelper {
    public static class UpdateRecord extends McsUpdateMgr.UpdateRequest {
        public final String updateId;

        public UpdateRecord(
            final String verboseId,
            final int siteType,
            final String ip,
            final String ft,
            final String toBeUpdated
        ) {
            super(siteType, ip, ft, toBeUpdated);
            this.updateId = verboseId;
        }

        /**
         * Two records are equal only if both are UpdateRecords with the same updateId and the
         * inherited request fields also match, so a plain UpdateRequest never equals one.
         */
        @Override
        public boolean equals(final Object other) {
            if (other instanceof UpdateRecord) {
                return updateId.equals(((UpdateRecord)other).updateId)
                    && super.equals(other);
            }
            return false;
        }
    }

    /**
    * Get update progress
    * @see McsUpdateMgr.UpdateTask#getProgress() 
    */
    public static float getUpdateProgress(Context context){
        VirusScanManager scanMgr = VirusScanManager.getInstance(context);
        McsUpdateMgr mUpdateMgr = (McsUpdateMgr) scanMgr.getManager("sdk:McsUpdateMgr");
        McsUpdateMgr.UpdateTask task = mUpdateMgr.getCurrentTask();
        // With no task running, this returns 0f rather than the last known progress.
        return task != null ? task.getProgress() : 0f;
    }
    
    /**
    * Get update's running status
    */
    public static McsUpdateMgr.Status getUpdateStatus(Context context) {
        VirusScanManager scanMgr = VirusScanManager.getInstance(context);
        McsUpdateMgr mUpdateMgr = (McsUpdateMgr) scanMgr.getManager("sdk:McsUpdateMgr");
        McsUpdateMgr.UpdateTask task = mUpdateMgr.getCurrentTask();
        // With no current task, this reports Ready, the same as an update that has not started.
        return task != null ? task.getStatus() : McsUpdateMgr.Status.Ready;
    }
}

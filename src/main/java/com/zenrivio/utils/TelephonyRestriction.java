/*
 * Tests whether the device's phone type matches a given type, optionally inverted, and caches the
 * answer. getInstance keeps one shared instance per type in each of two SparseArrays, one for
 * plain and one for inverted conditions. isEnabled queries TelephonyManager and, for the "no
 * phone" type, PackageManager only on its first call. Every later call returns that cached value,
 * whatever context it is given.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.android.diagnostics.Log2;

public class TelephonyRestriction implements ContextCondition{
    private final int phoneType;
    private final boolean invert;
    private static SparseArray<ContextCondition> sInstances = null;
    private static SparseArray<ContextCondition> sInvertedInstances = null;
    /**
     * Null until the first isEnabled call, and fixed after it.
     */
    private Boolean cachedResult = null;
    
    protected TelephonyRestriction(int type, boolean invert){
        phoneType = type;
        this.invert = invert;
    }
    
    /**
     * Repeated calls with the same type and invert flag return the same object, so its cached
     * result is shared by all of its callers.
     */
    public synchronized static ContextCondition getInstance(int type, boolean invert){
        SparseArray<ContextCondition> intances = null;
        
        if (!invert){
            if (sInstances == null)
                sInstances = new SparseArray<ContextCondition>();
            intances = sInstances;
        }
        else{
            if (sInvertedInstances == null)
                sInvertedInstances = new SparseArray<ContextCondition>();
            intances = sInvertedInstances;
        }
            
        
        //Singleton
        ContextCondition ret = intances.get(type);
        if (null == ret){
            ret = new TelephonyRestriction(type, invert);
        
            intances.put(type, ret);
        }
        
        return ret;
        
    }
    private static final String TAG = "TelephonyRestriction";
    @Override
    public synchronized boolean isEnabled(Context context) {
        // The answer comes from the context of the first call; later contexts are ignored.
        if (cachedResult == null){
            TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean ret = false;
            // If there is no TelephonyManager, ret stays false, and the PHONE_TYPE_NONE check
            // below is skipped.
            if (tManager != null) {
                ret = (tManager.getPhoneType()==phoneType) ? true : false;
                if (Log2.isLoggable(TAG, Log.DEBUG)){
                    Log2.debug(TAG, "ret: " + ret);
                }
                
            }
            //no phone type is not trusted when the device reports telephony hardware
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE && ret){
                PackageManager packmgr = context.getPackageManager();
                // A PHONE_TYPE_NONE match counts only if the device lacks FEATURE_TELEPHONY. If
                // PackageManager is null, the match stands.
                ret = packmgr != null && packmgr.hasSystemFeature( PackageManager.FEATURE_TELEPHONY) ? false : true;
                if (Log2.isLoggable(TAG, Log.DEBUG)){
                    Log2.debug(TAG, "check FEATURE_TELEPHONY ret: " + ret);
                }
                
            }
            // This is an exclusive or. For example, ret false and invert true give true, and ret
            // true and invert true give false.
            cachedResult = (ret == invert ? false : true);
            if (Log2.isLoggable(TAG, Log.DEBUG)){
                Log2.debug(TAG, "mResult: " + cachedResult.booleanValue());
            }
            
        }
        return cachedResult.booleanValue();
    }

}

/*
 * Shows a toast when an app with blocked devices comes to the foreground. start and stop register
 * and unregister this singleton with TopAppMonitor under one lock. Each onTopAppChanged asks
 * DeviceControlManager for the new package's device statuses, skips repeats, this app and the home
 * launcher, and names blocked devices through DeviceInfoTable. When no registered app has any
 * device set or blocked, it stops itself until start is called again.
 */
package com.zenrivio.devicecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.zenrivio.app.ToastFactory;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.devicecontrol.manager.DeviceControlManager;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppMonitor.TopAppListener;
import com.zenrivio.monitor.TopAppMonitor.TopAppState;
import com.zenrivio.resources.ResourceIds;

import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceControlBlocker implements TopAppListener {
    private final DeviceControlManager controller;
    /**
     * One shared instance; the context passed on later getInstance calls is ignored.
     */
    private static DeviceControlBlocker instance = null;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final Object lock = new Object();
    /**
     * The last top package seen; it lets a repeated callback for the same package skip the checks
     * below.
     */
    private String lastTopPackage = null;
    private final Intent homeIntent;
    
    private Context context = null;
    
    private DeviceControlBlocker(Context context) {
        this.context = context.getApplicationContext();
        controller = DeviceControlManager.getInstance(this.context);
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
    }

    synchronized public static DeviceControlBlocker getInstance(Context context) {
        if (null == instance) {
            if (null != context) {
                instance = new DeviceControlBlocker(context);
            } else {
                // Unlike DeviceInfoTable, a null context on the first call throws here instead of
                // returning null.
                throw new IllegalArgumentException("context is null");
            }
        }

        return instance;
    }

    /**
     * Returns false as soon as one registered id is set in the controller or has any device mapped
     * to 2; true only when all of them pass, and also when none are registered.
     */
    private boolean noDevicesInUse(){
        //when app or plugin has device_set, noDevicesInUse false
        boolean noDevicesInUse = true;
        Set<Integer> pkgIds = controller.getAllRegisteredApps();
        for (int pkg : pkgIds) {
            if (controller.isSet(pkg)) {
                noDevicesInUse = false;
                break;
            }
            
            Map<Integer, Integer> devices = controller.getDevicesSet(pkg);
            for (Integer device : devices.values()) {
                if(device == 2) { //any device data is blocked , return false
                    noDevicesInUse = false;
                    break;
                }
            }
            if(!noDevicesInUse) {
                break;
            }
       }
        
        return noDevicesInUse;
        }
    /**
     * Calling start twice registers once; the lock keeps start and stop from interleaving.
     */
    public void start() {
        synchronized (lock) {
            if (!started.get()) {
                TopAppMonitor monitor = TopAppMonitor.getInstance(context);
                monitor.registerListener2(this,0);
                started.set(true);
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (started.get()) {
                TopAppMonitor monitor = TopAppMonitor.getInstance(context);
                monitor.unregisterListener(this);
                started.set(false);
            }
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppState state) {
        if(state == null || state.topPackage ==null)
            return false;
        
        // Stopping here unregisters the listener, so later app changes go unseen until start runs
        // again.
        if(noDevicesInUse()) {
            stop();
            return false;
        }
        
        // Only a change of package gets past this. Example: app A, then the launcher, then A again
        // gives three updates; the launcher update replaces lastTopPackage, so A's return shows
        // the toast again.
        if(!TextUtils.isEmpty(lastTopPackage) && lastTopPackage.equals(state.topPackage)){
            return false;
        }
        
        lastTopPackage = state.topPackage;
        
        if(lastTopPackage.equals(context.getPackageName()))
            return false;

        // A null map means the manager has no status for this package, so nothing is shown.
        SparseIntArray deviceMap =  controller.getDeviceStatus(lastTopPackage);
        if(deviceMap == null)
            return false;
        
        //ignore home page
        ResolveInfo launcher = context.getPackageManager().resolveActivity(homeIntent, 0);
        if(launcher.activityInfo != null && lastTopPackage.equals(launcher.activityInfo.packageName))
            return false;
        
        //find any denied device
        Stack<Integer> blocks = new Stack<Integer>();
        // A device counts as denied when its value is 2, or when its value is anything but 1 and
        // controller.isSet is true for its id.
        for(int i=0; i<deviceMap.size();i++){
            int did = deviceMap.keyAt(i);
            int value = deviceMap.get(did);
            if(value == 2) { //blocked
                blocks.push(did);
            } else if (value != 1 && controller.isSet(did)){
                blocks.push(did);
            }
        }
        if(blocks.size()>0){
            // Ids come off the stack in reverse of map order, so with devices 1 and 2 denied,
            // device 2's name comes first, then ", " and device 1's name.
            String deviceName = DeviceInfoTable.getInstance(context).getDeviceName(blocks.pop());
            while(!blocks.isEmpty()){
                deviceName += ", "+DeviceInfoTable.getInstance(context).getDeviceName(blocks.pop());
            }
            
            String text = String.format(context.getString(ResourceIds.StringRes.dc_toast_blocked),
    				deviceName);	
    		
    		ToastFactory.createWithText(context, text, Toast.LENGTH_LONG).show();
    		
    		if(Log2.isLoggable("DcToastShower", Log.DEBUG)) {
                Log2.debug("DcToastShower",lastTopPackage+" blocked");
            }
        }
       
        return false;
    }
}

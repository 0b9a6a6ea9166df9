package com.ixsarix.managers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.da.DeviceAdminCapability;
import com.zenrivio.license.ComponentRegistrar;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.core.WSDeviceReceiver;

/**
 * Process-wide singleton over DevicePolicyManager for the admin receiver WSDeviceReceiver.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class DeviceManager 
{

    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    private static DeviceManager instance = null;
    Context context;
    ActivityManager activityManager;
    private final MutableLiveData<Boolean> adminState = new MutableLiveData<>();
    DeviceAdminCapability deviceAdminCapability;

    /**
     * The services and components are set only above SDK 7. On older releases they stay null, and
     * only isAdminActive guards against that.
     */
    private DeviceManager(Context context)
    {
        if (CommonPhoneUtils.getSdkVersion(context) > 7) {
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            adminComponent = new ComponentName(context, WSDeviceReceiver.class);
            CapabilityManager capabilityManager = (CapabilityManager) FrameworkManager.getInstance(context).findItem("mfe:CapabilityManager");
            deviceAdminCapability = (DeviceAdminCapability) capabilityManager.getCapability("mfe:DeviceAdminCapability");
        }
    }

    /**
     * The first call keeps the application context, so the singleton never holds an Activity.
     * After reset(), the next call builds a new instance.
     */
    public static DeviceManager getInstance(Context context)
    {
        
        if(instance == null)
        {
            instance = new DeviceManager(context.getApplicationContext());
            instance.context = context.getApplicationContext();
        }
        else
        {
            if(instance.context == null)
                instance.context = context;
        }

        return instance;
    }

    public static void reset()
    {
        instance = null;
    }

    public Intent createAdminIntent(CharSequence addExplanation) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,adminComponent);

        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                addExplanation);
        Tracer.d("DeviceManager", "Device Admin Intent");
        return intent;
    }

    public void enableAdmin(Activity activity)
    {
        Tracer.d("DeviceManager", "enableWSAdmin");

        // Enabling goes through the capability only when this admin is not already active.
        if (!isAdminActive()) {
            deviceAdminCapability.enable(activity);
        }
    }

    /**
     * Any exception from the policy manager is logged and ignored.
     */
    public void disableAdmin()
    {
        try {
            devicePolicyManager.removeActiveAdmin(adminComponent);
        } catch (Exception e) {
            Tracer.e("DeviceManager", "disbaleDeviecAdmin: ", e);
        }
    }

    /** Takes away the screen password that an admin lock set (the owner unlocked with the PIN). Errors are logged. */
    public void clearPassword()
    {
        try {
            devicePolicyManager.resetPassword("", 0);
        } catch (Exception e) {
            Tracer.e("DeviceManager", "clearPassword: ", e);
        }
    }

    public boolean isAdminActive()
    {
        if (CommonPhoneUtils.getSdkVersion(context) > 7) {
            return devicePolicyManager.isAdminActive(adminComponent);
        }
        return false;
    }

    /* Check if device has a secure lock screen */
    @SuppressLint("NewApi")
    public boolean isSecureLockScreen() {
        boolean isSecure = false;
    	if(android.os.Build.VERSION.SDK_INT >= 16){
    		isSecure =  ((KeyguardManager)context.getSystemService( 
    				Context.KEYGUARD_SERVICE)).isKeyguardSecure(); 
    		return isSecure;
    	}else{
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				try {
					long passwordType = Settings.Secure.getLong(
							context.getContentResolver(),
							"lockscreen.password_type");
					if (DevicePolicyManager.PASSWORD_QUALITY_SOMETHING == passwordType)
						return true;
				} catch (Exception e) {
					Tracer.w("DeviceManager", "getLong(lockscreen.password_type)", e);
				}
			} 
        }
    	return  devicePolicyManager.isActivePasswordSufficient();
    		
    }
    
	public void resetPasswordMinimumLength(){
		// A minimum of 0 removes the length requirement set by this admin.
		devicePolicyManager.setPasswordMinimumLength(adminComponent, 0);
	}

    public LiveData<Boolean> getAdminState() {
        return adminState;
    }

    public void refreshAdminState() {
        if (adminState.hasActiveObservers()) adminState.postValue(true);
        ComponentRegistrar componentRegistrar = new ComponentRegistrar(context);
        componentRegistrar.notifyLicenseChanged();
    }

    public PendingIntent getAdminLauncherIntent() {
        Intent intent = QuaveVexIntents.DEVICE_ADMIN_LAUNCHER.createIntent(context);
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with this intent's.
        return ActivityLauncherService.createPendingIntent(context, intent, true, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

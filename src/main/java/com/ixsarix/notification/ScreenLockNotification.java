/*
 * Warns, on devices with a front camera, that no secure screen lock is set, and opens the
 * set-password screen on tap. isActive checks the lock state through the lock_pattern_autolock
 * system setting below SDK level 8, and through DeviceManager's admin and secure-lock flags
 * otherwise. register attaches the matching listener: a ContentObserver on that setting, or an
 * observer of DeviceManager's admin state. Either listener calls scheduleRefresh. updateState
 * posts the notification only when hasFrontCamera is true and returns false otherwise, and
 * isConditionMet cancels it.
 */
package com.ixsarix.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class ScreenLockNotification extends WsNotification {

    private static final String TAG = "ScreenLockSettingMonitor";

    /**
     * Runs on TaskExecutor's handler; every change queues a refresh, whatever selfChange is.
     */
    private final ContentObserver settingsObserver = new ContentObserver(TaskExecutor.getHandler())
    {
         @Override
         public void onChange(boolean selfChange)
         {
             scheduleRefresh(false, false);
         }

    };

    /**
     * Observes DeviceManager's admin-state LiveData; the Boolean value is not read and serves only
     * as a change signal.
     */
    private final Observer<Boolean> lockStateListener = new Observer<Boolean>() {

        @Override
        public void onChanged(Boolean value) {
            scheduleRefresh(false, false);
        }
    };
    /**
     * Set only below SDK level 8 and null otherwise; register uses it only on that same sub-8
     * path.
     */
    private final Uri lockPatternUri ;

    private ScreenLockNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_lock_id, "ws.lock");
        // Uses this.context, which the super constructor has already set.
        if(CommonPhoneUtils.getSdkVersion(this.context) < 8) {
            lockPatternUri = Settings.System.getUriFor("lock_pattern_autolock");
        } else {
            lockPatternUri = null;
        }
    }

    public static void start(Context context) {
        new ScreenLockNotification(context).start();
    }

    @SuppressLint("NewApi")
    private boolean hasFrontCamera() {
        // Lollipop and later query camera2 characteristics; a CameraAccessException falls through
        // to the final false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cameras = cameraManager.getCameraIdList();
                for (String camera : cameras) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camera);
                    // The first front-facing lens found ends the search with true.
                    if(characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
                        return true;
                    }
                }
                return false;
            } catch (CameraAccessException e) {
                //ignore this
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            // Gingerbread up to Lollipop use the legacy Camera API and reuse one CameraInfo for
            // each index; below Gingerbread no camera is reported, so nothing is posted.
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                Camera.getCameraInfo(i, info);
                if (info == null) {
                    Log2.debug(TAG, "No camera information available.");
                    return false;
                }
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Log2.debug(TAG, "Have front facing camera.");
                    return true;
                }
            }
        }

        Log2.debug(TAG, "Does not have front facing camera.");
        return false;
    }


    @Override
    protected boolean isActive() {
        boolean is_enabled = false;
        if (super.isActive()) {
            if(CommonPhoneUtils.getSdkVersion(context) < 8) {
                try {
                    // A stored 0, or no stored value at all, makes the reminder active; any
                    // exception leaves it inactive.
                    is_enabled = Settings.System.getInt(context.getContentResolver(), "lock_pattern_autolock", 0) == 0;
                } catch (Exception e) {
                    Log2.error(TAG, "Excepting in trying to get LOCK_PATTERN_ENABLED", e);
                }
            } else {
                 try
                     {
                         DeviceManager manager = DeviceManager.getInstance(context);
                         // Active only when device admin is active and the lock screen is not
                         // secure; any exception leaves it false.
                         is_enabled = manager.isAdminActive() && !manager.isSecureLockScreen();
                     }
                     catch(Exception e)
                     {
                         Log2.error(TAG, "Exception with device manager catched", e);
                     }
            }

        }
        // When the base returns false, both checks are skipped and the result stays false.
        return is_enabled;
    }

    @Override
    protected boolean updateState(boolean silent) {
        // Without a front camera nothing is posted, and false is returned to the base.
        if (hasFrontCamera()) {
            TrayNotification ntf = new TrayNotification();

            ntf.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_lock_id);
            ntf.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_lock_prior);
            ntf.flags = (silent ? 4 : 0) | 1;
            ntf.tickerText = context.getText(ResourceIds.StringRes.ws_acenter_warning_inactivity_lock_main);
            ntf.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ws_lock, context.getText(ResourceIds.StringRes.ws_acenter_warning_inactivity_lock_main), context.getText(ResourceIds.StringRes.ws_acenter_warning_inactivity_lock_sub));
            // Froyo and later open the set-new-password action; earlier releases fall back to the
            // general security settings.
            String action = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO ? "android.app.action.SET_NEW_PASSWORD" : Settings.ACTION_SECURITY_SETTINGS;
            ntf.contentIntent = PendingIntent.getActivity(context, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationHelperService.Builder builder = new NotificationHelperService.Builder(context, 3, ntf.messageId).setIntent(ntf.contentIntent);

            if(Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.FROYO) {
                // The toast hint is added only before Froyo, where the tap lands in the general
                // security settings.
                builder.setToast(context.getString(ResourceIds.StringRes.ws_acenter_toast_no_lock));
            }

            // Replaces the direct PendingIntent with the helper-service one that wraps it.
            ntf.contentIntent = builder.build();

            NotificationTray.getInstance(context).showWithCallback(ntf, weakSelf);
            return true;
        }
        return false;
    }

    @Override
    protected boolean isConditionMet() {
        NotificationTray.getInstance(context).cancel2(context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_lock_id));
        return true;
    }

    @Override
    protected void register() {
        super.register();
        // register and unregister branch on the same SDK test, so the listener removed is always
        // the one that was added.
        if(CommonPhoneUtils.getSdkVersion(context) < 8) {
            context.getContentResolver().registerContentObserver(lockPatternUri, true, settingsObserver);
        } else {
            DeviceManager.getInstance(context).getAdminState().observeForever(lockStateListener);
        }
    }

    @Override
    protected void unregister() {
        super.unregister();
        if(CommonPhoneUtils.getSdkVersion(context) < 8) {
            context.getContentResolver().unregisterContentObserver(settingsObserver);
        } else {
            DeviceManager.getInstance(context).getAdminState().removeObserver(lockStateListener);
        }
    }
}

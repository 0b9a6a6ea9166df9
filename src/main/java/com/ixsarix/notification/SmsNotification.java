package com.ixsarix.notification;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.resources.ResourceIds;

/**
 * Asks for the text-message permission while SMS works on the device but the app may not receive texts, so SMS commands cannot reach it.
 */
public final class SmsNotification extends TrayWsNotification {

    private SmsNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_sms_id, ResourceIds.IntegerRes.ws_ntf_sms_prior,
                ResourceIds.StringRes.ws_ntf_sms_title, ResourceIds.StringRes.ws_ntf_sms_summary,
                ResourceIds.DrawableRes.ic_sms);
    }

    public static void start(Context context) {
        new SmsNotification(context).start();
    }

    @Override
    protected boolean holds() {
        return CommonPhoneUtils.isSmsSupported(context)
                && context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected Intent getTapIntent() {
        return QuaveVexIntents.SHOW_MISSING_DEVICE_ACTIVITY.getIntent(context);
    }
}

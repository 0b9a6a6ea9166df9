package com.zenrivio.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.oobe.aidl.RegResult;
import com.zenrivio.registration.storage.RegPolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class OOBEServiceTest {
    @Test
    public void anotherAppBindingTheRegistrationServiceIsRefusedBeforeTheEulaAndFieldChecks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // Another app, signed, whose key the app cannot verify (the native key check fails closed).
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.partner";
        caller.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(caller);
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, caller.packageName);

        Intent bind = new Intent("com.zenrivio.oobe.aidl.IMMSOOBERegistration").setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(bind, 0);
        assertEquals(OOBEService.class.getName(), found.serviceInfo.name);
        assertTrue(found.serviceInfo.exported);
        IBinder binder = Robolectric.buildService(OOBEService.class, bind).create().get().onBind(bind);

        Bundle msg = new Bundle();
        msg.putString("KEY", Base64.encodeToString(new byte[] {9, 9, 9}, Base64.NO_WRAP));
        msg.putBoolean("EULA_ACCEPTED", true);
        msg.putString("EMAIL", "user@example.com");
        msg.putString("PIN", "123456");
        msg.putString("ACTIVATION_CODE", "AC-1");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.zenrivio.oobe.aidl.IMMSOOBERegistration");
        data.writeInt(1);
        msg.writeToParcel(data, 0);
        data.setDataPosition(0);
        ShadowBinder.setCallingUid(10123);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(1, reply.readInt());
        RegResult result = RegResult.CREATOR.createFromParcel(reply);
        // Refused with UNKNOWN: the EULA is not taken as accepted and nothing is registered.
        assertEquals(BackgroundRegistrationError.ResultCode.UNKNOWN.getCode(), result.getCode());
        assertFalse(RegPolicyManager.getInstance(app).isEulaAccepted());
        assertFalse(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
    }
}

package com.zenrivio.android.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.zenrivio.csp.service.CSPClientService;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test support (robolectric.properties): the host's part for the cloud service platform's client
 * service. The analytics sink starts it at the app's start and waits for it, as Android creates a
 * started service at once; Robolectric only records the start, so this host creates it (once per
 * process) instead.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class CspServiceHost extends ShadowContextImpl {
    private static boolean created;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName component = service.getComponent();
        if (component == null || !CSPClientService.class.getName().equals(component.getClassName())) {
            return super.startService(service);
        }
        synchronized (CspServiceHost.class) {
            if (!created) {
                created = true;
                new Thread(() -> {
                    try {
                        CSPClientService created = new CSPClientService();
                        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                        attach.setAccessible(true);
                        attach.invoke(created, RuntimeEnvironment.getApplication());
                        created.onCreate();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }, "CspServiceHost").start();
            }
        }
        return component;
    }
}

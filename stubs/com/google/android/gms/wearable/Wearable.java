package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for play-services-wearable (not served by any registry). Its API gives a client that
 * never connects, as with no watch paired, so GoogleApiClient reports no connection.
 */
public final class Wearable {
    private Wearable() {
    }

    private static final Api.ClientKey<Api.Client> KEY = new Api.ClientKey<Api.Client>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Wearable.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(),
                            new Class<?>[] {Api.Client.class}, new InvocationHandler() {
                                public Object invoke(Object proxy, Method m, Object[] args) {
                                    Class<?> t = m.getReturnType();
                                    if (t == boolean.class) {
                                        return false;
                                    }
                                    return t == int.class ? (Object) 0 : null;
                                }
                            });
                }
            }, KEY);

    public static final DataApi DataApi = new DataApi();

    public static final NodeApi NodeApi = new NodeApi();
}

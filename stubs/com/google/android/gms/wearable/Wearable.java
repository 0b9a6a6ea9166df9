package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for play-services-wearable (not served by any registry). Its API client connects at
 * once to the local data layer (DataApi, MessageApi), which hands data items and messages to the
 * app's listener services.
 */
public final class Wearable {
    private Wearable() {
    }

    private static final Api.ClientKey<Api.Client> KEY = new Api.ClientKey<Api.Client>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Wearable.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, final Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, final GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    final boolean[] connected = {false};
                    return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(),
                            new Class<?>[] {Api.Client.class}, new InvocationHandler() {
                                public Object invoke(Object proxy, Method m, Object[] args) {
                                    if (m.getName().equals("connect")) {
                                        // the local data layer is always at hand
                                        final BaseGmsClient.ConnectionProgressReportCallbacks progress =
                                                (BaseGmsClient.ConnectionProgressReportCallbacks) args[0];
                                        new Handler(looper).post(new Runnable() {
                                            public void run() {
                                                connected[0] = true;
                                                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                                                callbacks.onConnected(null);
                                            }
                                        });
                                        return null;
                                    }
                                    if (m.getName().equals("disconnect")) {
                                        connected[0] = false;
                                        return null;
                                    }
                                    if (m.getName().equals("isConnected")) {
                                        return connected[0];
                                    }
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

    public static final MessageApi MessageApi = new MessageApi();
}

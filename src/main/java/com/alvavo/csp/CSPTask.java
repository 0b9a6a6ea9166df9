package com.alvavo.csp;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csp.common.api.ConnectionStatus;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.interfaces.ApiCallback;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.interfaces.ConnectionListener;
import com.zenrivio.csp.core.CoreModule;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One call to the CSP SDK: builds a client with the modules the task needs, connects, runs
 * doAction on the connected client and hands its response to onTaskFinished once the SDK
 * delivers it (null when the client cannot be built or connected). The client is then
 * disconnected.
 */
public abstract class CSPTask<T extends ApiResponse> {
    private static final String TAG = "CSPTask";
    private static final String CONNECTED = new ConnectionStatus(0).getStatusName();
    private final Context context;

    public CSPTask(Context context) {
        this.context = context.getApplicationContext();
    }

    protected Context getApplicationContext() {
        return context;
    }

    /**
     * Runs on an SDK thread once the client is connected.
     */
    protected abstract T doAction(CspClient client);

    protected void addRequiredAPI(CspClient.Builder builder) {
        builder.addModule(CoreModule.module);
    }

    protected void onTaskFinished(ApiResponse response) {
    }

    public void execute() {
        final CspClient[] client = new CspClient[1];
        final AtomicBoolean started = new AtomicBoolean(false);
        CspClient.Builder builder = new CspClient.Builder(context).setCallback(new ConnectionListener() {
            @Override
            public void onSuccess(ConnectionStatus status) {
                // The listener also hears the disconnect that ends the task.
                if (!CONNECTED.equals(status.getStatusName()) || !started.compareAndSet(false, true)) {
                    return;
                }
                T response = doAction(client[0]);
                if (response == null) {
                    finish(client[0], null);
                    return;
                }
                response.setCallback(new ApiCallback() {
                    @Override
                    public void onResult(Object result) {
                        finish(client[0], (ApiResponse) result);
                    }
                });
            }

            @Override
            public void onFailure(ConnectionStatus status) {
                if (!started.compareAndSet(false, true)) {
                    return;
                }
                Log2.warn(TAG, "CSP connection failed: " + status.getStatusName());
                onTaskFinished(null);
            }

            @Override
            public void onStop(ConnectionStatus status) {
            }
        });
        addRequiredAPI(builder);
        try {
            client[0] = builder.build();
        } catch (Exception e) {
            Log2.warn(TAG, "CSP client not built", e);
            onTaskFinished(null);
            return;
        }
        client[0].connect2();
    }

    private void finish(CspClient client, ApiResponse response) {
        onTaskFinished(response);
        client.disconnect2();
    }
}

/*
 * Holds an application context, a connection listener, a delegate and a name-keyed map of modules,
 * and is created only through Builder.build, since the constructor is private. build sets up
 * logging and device config, then rejects any module whose version differs from the SDK version.
 * connect2 and disconnect2 hand the client itself to CSPClientService, and isConnected asks that
 * service about this same instance. API implementations call checkPreconditions before doing work,
 * and it returns null only when the client is connected and the module was added.
 */
package com.zenrivio.csp.common.api;

import android.content.Context;

import com.zenrivio.csp.common.interfaces.ApiError;
import com.zenrivio.csp.common.interfaces.ConnectionListener;
import com.zenrivio.csp.common.interfaces.CspDelegate;
import com.zenrivio.csp.common.interfaces.Module;
import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.core.version.VersionInfo;
import com.zenrivio.csp.internal.base.device.EnvConfig;
import com.zenrivio.csp.internal.base.device.InstruConfig;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.logging.LogSetup;
import com.zenrivio.csp.service.CSPClientService;

import java.util.HashMap;

/**
 * Connects to the CSP service and holds the modules added to it.
 */
public class CspClient {

    private static final String TAG = CspClient.class.getSimpleName();
    private final Context context;
    private ConnectionListener callback;
    private CspDelegate delegate;
    private HashMap<String, Module> modules = new HashMap<String, Module>();

    private CspClient(Builder builder) {
        this.context = builder.context.getApplicationContext();
        this.callback = builder.callback;
        this.delegate = builder.delegate;
        // The builder's map itself is assigned, not a copy, so modules added to the same builder
        // after build also appear in this client.
        this.modules = builder.modules;
    }

    /**
     * Provides the current SDK Version Information
     */
    public static String getSdkVersion() {
        // When VERSION still equals the bracketed template, this rewrites the shared static field
        // to an empty string, which every later reader, CoreModule.getVersion included, then sees.
        if (VersionInfo.VERSION.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0) {
            VersionInfo.VERSION = "";
        }
        return VersionInfo.VERSION;
    }

    public HashMap<String, Module> getModules() {
        return modules;
    }

    public boolean hasModule(Module module) {
        return modules != null && modules.containsKey(module.getName());
    }

    public ApiError checkPreconditions(Module module) {
        ErrorDetails errorDetails = new ErrorDetails();
        errorDetails.setErrorType(CspErrorType.INVALID_INPUT);

        // Connection is checked before module membership, so a disconnected client lacking the
        // module reports only the connection message; both cases use type INVALID_INPUT.
        if (!isConnected()) {
            errorDetails.setMessage("\u200bService not connected");
        } else if (!hasModule(module)) {
            errorDetails.setMessage("\u200bAPI module was not added");
        } else {
            errorDetails = null;
        }

        return errorDetails;
    }

    public void connect2() {
        LogManager.info(TAG, "connect() called");
        CSPClientService.connectAsync(context, this);
    }

    public void disconnect2() {
        LogManager.info(TAG, "disconnect() called");
        CSPClientService.disconnectAsync(context, this);
    }

    public boolean isConnected() {
        return CSPClientService.isClientConnected(this);
    }

    public Context getContext() {
        return context;
    }

    public ConnectionListener getCallback() {
        return callback;
    }

    public CspDelegate getDelegate() {
        return delegate;
    }

    public static class Builder {
        private final Context context;
        private ConnectionListener callback;
        private CspDelegate delegate;
        private HashMap<String, Module> modules = new HashMap<String, Module>();

        /*
        Constructor for the Builder
         */
        public Builder(Context context) {
            this.context = context;

        }

        /*
        Used to add the module
         */
        public Builder addModule(Module module) {
            // Keyed by getName, so adding a second module with the same name replaces the first.
            modules.put(module.getName(), module);
            return this;
        }

        /*
        Used to set the CallBack listener
         */
        public Builder setCallback(ConnectionListener callback) {
            this.callback = callback;
            return this;
        }

        /*
        Intialise the Internal Modules
         */
        void initialize() {
            LogSetup.initialize(context);
            EnvConfig.clearEnvConfig(context);
            InstruConfig.syncInstruConfig(context);
        }

        /**
         * Builds the connect object.
         *
         * @return connect object to start a service
         */
        public CspClient build() throws CspGeneralException {

            if (context == null) {

                throw new CspGeneralException("Set Context object is null", "Set Context object is null");
            }
            // initialize runs before the module checks, so a build that then throws has already
            // set up logging and cleared the environment config.
            initialize();
            for (String key : modules.keySet()) {
                if (key == null || modules.get(key) == null) {
                    LogManager.error(TAG, "Added API was null");
                    throw new NullPointerException("Added API is null");
                } else if (modules.get(key).getVersion().compareTo(getSdkVersion()) != 0) {
                    LogManager.error(TAG, "API Version mismatch");
                    throw new CspGeneralException("Version mismatch for module", modules.get(key).getClass().getSimpleName());
                }
            }
            return new CspClient(this);
        }
    }
}

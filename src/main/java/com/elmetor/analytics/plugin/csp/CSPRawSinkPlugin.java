package com.elmetor.analytics.plugin.csp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.sink.TelemetrySink;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.plugin.csp.constants.CSPKeys;
import com.elmetor.analytics.plugin.csp.device.DeviceInfo;
import com.elmetor.analytics.plugin.csp.identity.ClientIdManager;
import com.elmetor.analytics.plugin.csp.identity.ClientIdProvider;
import com.zenrivio.csp.common.interfaces.ConnectionListener;
import com.zenrivio.csp.common.interfaces.ApiCallback;
import com.zenrivio.csp.common.api.ConnectionStatus;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.core.CoreModule;
import com.zenrivio.csp.core.model.StatusHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CSPRawSinkPlugin extends TelemetrySink {

    public static final String DATA_SOURCE = "app";

    private CspClient apiClient;

    private String applicationId;

    private String eventType;

    private String rawVersion;

    private String storageCode;

    private List<String> dataIndexes;

    private List<Map<String, String>> pendingEvents = new ArrayList<>();

    private ClientIdProvider clientIdentity;

    private SessionIdProvider sessionProvider;

    private String trackerId;

    private final Map<String, String> commonParams = new HashMap<>();

    private String header;

    ConnectionListener callback = new ConnectionListener() {

        @Override
        public void onStop(final ConnectionStatus connectionStatus) {
            logMessage("CspApiClient onStop" + connectionStatus.getStatusName());
            apiClient = null;
        }

        @Override
        public void onFailure(final ConnectionStatus connectionStatus) {
            logMessage("CspApiClient onFailure" + connectionStatus.getStatusName());
            apiClient = null;
            connect(context);
        }

        @Override
        public void onSuccess(final ConnectionStatus connectionStatus) {
            logMessage("CspApiClient Connected" + connectionStatus.getStatusName());
            flushPendingEvents();
        }
    };

    public CSPRawSinkPlugin(final Context context, final Configuration configuration) throws com.elmetor.analytics.framework.exception.InitializationException {
        super(context, configuration);
        if (context != null) {
            initClientIdentity();
            connect(context);
            populateDeviceInfo();
        }
    }

    private void connect(Context context) {
        try {
            apiClient = new CspClient.Builder(context)
                    .addModule(CoreModule.module)
                    .setCallback(callback)
                    .build();
            apiClient.connect2();
        } catch (CspGeneralException ignore) {
        }
    }

    private void logMessage(String message) {
        if (AnalyticsContext.getInstance().isDebug()) {
            Log.i("CSPRawSinkPlugin", message);
        }
    }

    @Override
    protected void configure(final Configuration configuration) throws InitializationException {
        applicationId = configuration.getString(CSPKeys.CspConfigurationKeys.APPLICATION_ID.value);
        if (TextUtils.isEmpty(applicationId)) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.APPLICATION_ID.value + " is missing or empty for CSP Raw plugin");
        }
        eventType = configuration.getString(CSPKeys.CspConfigurationKeys.EVENT_TYPE.value);
        if (TextUtils.isEmpty(eventType)) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.EVENT_TYPE.value + " is missing or empty for CSP Raw plugin");
        }
        storageCode = configuration.getString(CSPKeys.CspConfigurationKeys.STORAGE_CODE.value);
        if (TextUtils.isEmpty(storageCode)) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.STORAGE_CODE.value + " is missing or empty for CSP Raw plugin");
        }
        rawVersion = configuration.getString(CSPKeys.CspConfigurationKeys.RAW_VERSION.value);
        if (TextUtils.isEmpty(rawVersion)) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.RAW_VERSION.value + " is missing or empty for CSP Raw plugin");
        }
        trackerId = configuration.getString(CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value);
        if (TextUtils.isEmpty(trackerId)) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value + " is missing or empty for CSP Raw plugin");
        }
        // A session ends after 30 minutes without activity
        sessionProvider = new SessionId(1800000L);
        initialize(configuration);
        header = buildHeader();
    }

    private void initialize(Configuration configuration) throws InitializationException {
        List<String> dataIndexesList = configuration.getStringList(CSPKeys.CspConfigurationKeys.DATA_INDEXES.value);
        if (dataIndexesList == null || dataIndexesList.size() == 0) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.DATA_INDEXES.value + " is missing or empty for CSP Raw plugin");
        }
        dataIndexes = dataIndexesList;
    }

    private void flushPendingEvents() {
        if (pendingEvents != null) {
            for (Map<String, String> map : pendingEvents) {
                sendEvent(map);
            }
            pendingEvents.clear();
        }
    }

    private void sendEvent(Map<String, String> data) {
        String payload = buildPayload(data);
        logMessage("after::" + payload);
        logMessage("after::Header" + header);
        CoreModule.api.reportRawEvent2(apiClient, header, payload).setCallback(new ApiCallback() {
            @Override
            public void onResult(Object result) {
                handleResult((StatusHolder) result);
            }

            public void handleResult(final StatusHolder statusHolder) {
                if (!statusHolder.getStatus().isSuccess()) {
                    logMessage(statusHolder.getError().getMessage());
                } else {
                    logMessage("CSP data successfully post from Analytic library.");
                }
            }
        });
    }

    @Override
    protected boolean sendData(final Map<String, String> data) {
        try {
            if (apiClient == null || !apiClient.isConnected()) {
                logMessage("CSP service is not initialize");
                queueEvent(data);
            } else {
                sendEvent(data);
            }
            return true;
        } catch (Exception ex) {
            logMessage(ex.getMessage());
            return false;
        }
    }

    @Override
    protected Map<String, String> createKeyMappings() {
        return new HashMap<>();
    }

    @Override
    protected Map<String, String> remapKeys(Map<String, String> data) {
        data = addDebugFlag(data);
        addHitTime(data);
        addSessionId(data);
        addTrackerId(data);
        addClientId(data);
        addDataSource(data);
        data = mergeCommonParams(data);
        return super.remapKeys(data);
    }

    public boolean userAttribute(final Map<String, String> data) {
        return true;
    }

    private void addClientId(final Map<String, String> data) {
        if (clientIdentity != null) {
            data.put(CSPKeys.CSPHighLevelKeys.CLIENT_ID.value, clientIdentity.getClientId());
        }
    }

    private void addSessionId(Map<String, String> data) {
        if (sessionProvider != null) {
            data.put(CSPKeys.CSPHighLevelKeys.SESSION_ID.value, sessionProvider.getSessionId());
        }
    }

    private void addHitTime(Map<String, String> data) {
        if (!data.containsKey(CSPKeys.CSP_HIT_TIME.value)) {
            data.put(CSPKeys.CSP_HIT_TIME.value, String.valueOf(currentUtcMillis()));
        }
    }

    private void addTrackerId(Map<String, String> data) {
        data.put(CSPKeys.CSP_JSON_KEY_APP_TRACKER_ID.value, trackerId);
    }

    private Map<String, String> addDebugFlag(Map<String, String> data) {
        if (AnalyticsContext.getInstance().isDebug()) {
            data.put(CSPKeys.CSP_CONFIG_APPLICATION_DEBUG.value, "debug");
        }
        return data;
    }

    private void populateDeviceInfo() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        commonParams.put(CSPKeys.CSP_JSON_KEY_SCREEN_SIZE.value, deviceInfo.getScreenSize(context));
        commonParams.put(CSPKeys.CSP_JSON_KEY_APP_BUNDLE_ID.value, deviceInfo.getPackageName(context));
        commonParams.put(CSPKeys.CSP_JSON_KEY_DEVICE_LOCALE.value, deviceInfo.getLocale());
        commonParams.put(CSPKeys.CSP_JSON_KEY_APP_NAME.value, deviceInfo.getAppName(context));
        commonParams.put(CSPKeys.CSP_APPLICATION_VERSION.value, deviceInfo.getAppVersion(context));
        commonParams.put(CSPKeys.CSPHighLevelKeys.USERAGENT.value, deviceInfo.getUserAgent());
    }

    private Map<String, String> mergeCommonParams(Map<String, String> data) {
        if (commonParams != null) {
            Map<String, String> tmp = new HashMap<>();
            tmp.putAll(commonParams);
            tmp.putAll(data);
            return tmp;
        }
        return data;
    }

    private long currentUtcMillis() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
    }

    private void addDataSource(Map<String, String> data) {
        data.put(CSPKeys.CSPHighLevelKeys.DATA_SOURCE.value, DATA_SOURCE);
    }

    private void initClientIdentity() {
        clientIdentity = new ClientIdManager(context);
    }

    private void queueEvent(Map<String, String> data) {
        if(data != null) {
            pendingEvents.add(data);
        }
    }

    private String buildHeader() {
        JSONObject rootObject = new JSONObject();
        try {
            JSONObject fieldsObject = new JSONObject();
            fieldsObject.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_APPLICATION_ID.value, applicationId);
            fieldsObject.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_EVENT_TYPE.value, eventType);
            fieldsObject.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_FIELD_NAME.value, joinDataIndexes());
            fieldsObject.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_TIMESTAMP.value, String.valueOf(currentUtcMillis()));
            fieldsObject.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_STORAGE_CODE.value, storageCode);
            fieldsObject.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_RAW_VERSION.value, rawVersion);
            rootObject.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_ROOT_EVENT.value, fieldsObject);
        } catch (JSONException ignore) {
        }
        return rootObject.toString();
    }

    // One field per data index, in index order, joined by the U+0001 separator
    private String buildPayload(Map<String, String> data) {
        StringBuilder payload = new StringBuilder();
        if (dataIndexes != null) {
            for (String key : dataIndexes) {
                if (data.containsKey(key)) {
                    payload.append(data.get(key));
                }
                payload.append('\u0001');
            }
            if (payload.length() > 0) {
                payload.deleteCharAt(payload.length() - 1);
            }
        }
        return payload.toString();
    }

    private String joinDataIndexes() {
        StringBuilder indexes = new StringBuilder();
        if (dataIndexes != null) {
            for (String index : dataIndexes) {
                indexes.append(index).append(",");
            }
            if (indexes.length() > 0) {
                indexes.deleteCharAt(indexes.length() - 1);
            }
        }
        return indexes.toString();
    }
}

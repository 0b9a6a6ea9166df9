/*
 * Holds one process-wide manager that starts and stops the core SDK. start() fills the shared
 * static registry, telemetry store and analytics sink from the context saved at first
 * construction, registers an internal "policyrefresh" event with this object as its callback, and
 * then registers scheduled tasks. Policy-refresh events come back through matchesRegistration and
 * go on to the analytics sink. Static helpers and routeEvent pass data to in-process clients
 * through LocalBroadcastManager. stop() undoes start in order: tasks, registration, components,
 * then databases.
 */
package com.zenrivio.csp.internal.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.analytics.AnalyticsProcessor;
import com.zenrivio.csp.internal.base.environment.EnvironmentStore;
import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.InstruConfig;
import com.zenrivio.csp.internal.base.enrollment.NetworkInfo2;
import com.zenrivio.csp.internal.base.enrollment.basic.BasicEnrollment;
import com.zenrivio.csp.internal.base.enrollment.context.ContextEnrollmentManager;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.eventcache.EventDispatcher;
import com.zenrivio.csp.internal.base.eventcache.EventIdentity;
import com.zenrivio.csp.internal.base.eventcache.EventListener;
import com.zenrivio.csp.internal.base.eventcache.EventMatcher;
import com.zenrivio.csp.internal.base.eventcache.EventPacket;
import com.zenrivio.csp.internal.base.eventcache.EventParam;
import com.zenrivio.csp.internal.base.eventcache.EventRegistration2;
import com.zenrivio.csp.internal.base.eventcache.EventRule;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.telemetry.EventSink;
import com.zenrivio.csp.service.CSPClientService;

import java.util.ArrayList;
import java.util.UUID;

public class CspManager implements EventMatcher {

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile CspManager instance = null;
    /**
     * Static and set only in the constructor, so it is the context from the first getInstance
     * call. sendDeviceIdChange and all instance methods rely on it.
     */
    private static Context context;
    private static final String TAG = CspManager.class.getSimpleName();
    /**
     * These three stay null until start() assigns them, and stop() does not clear them.
     */
    private static EventDispatcher registry = null;
    private static EventSink policyStore = null;
    private static AnalyticsModel analyticsSink = null;
    /**
     * Stays true until start() reads the instrumentation setting, so isSdkEnabled reports true
     * before start.
     */
    private static boolean sdkEnabled = true;
    /**
     * Set fresh on each start() and used by stop() to remove that registration.
     */
    private String requestId;

    private CspManager(Context ctx ) {
        // Making it private, to avoid instantiation by this
        context = ctx;
    }

    public static ErrorDetails createError(CspErrorType errorType, String errorMessage){

        ErrorDetails err = new ErrorDetails();
        err.setErrorType(errorType);
        err.setMessage(errorMessage);

        return err;
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore ctx.
     */
    public static CspManager getInstance(Context ctx)  {
        if (instance == null) {
            synchronized (CspManager.class) {
                if (instance == null) {
                    instance = new CspManager(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Rejects a null or empty filter, null data or a null context, and logs the failure. Empty
     * data is still sent under the "data" extra. sendBroadcast returns false when no receiver
     * matches the action.
     */
    public static void sendDataToClient(Context context, String intentFilter, String data){
        if(intentFilter == null || intentFilter.isEmpty() || data == null || context == null){
            LogManager.error(TAG,"OnUpdateDataCB fails - invalid argument");
            return;
        }

        Intent intent = new Intent(intentFilter);
        intent.putExtra("data", data);
        if(LocalBroadcastManager.getInstance(context).sendBroadcast(intent)){
            LogManager.debug(TAG, "Sending data to Client");
        }
        else{
            LogManager.error(TAG, "Could not send data");
        }
    }

    /**
     * Uses the static context, so getInstance must have run first. The broadcast goes out only
     * when the filter and data are both non-empty, but the client service is told of the change in
     * every case, even for null data.
     */
    public static void sendDeviceIdChange(String intentFilter, String data){
        if(!(intentFilter == null || intentFilter.isEmpty() || data == null || data.isEmpty())){

            Intent intent = new Intent(intentFilter);
            intent.putExtra("deviceid", data);
            if(LocalBroadcastManager.getInstance(context).sendBroadcast(intent)){
                LogManager.debug(TAG, "Sending new device id to Client");
            }
            else{
                LogManager.error(TAG, "Could not send new device id");
            }
        }

        CSPClientService.updateDeviceIdChangeToClients(data);
    }

    public static EventSink getPolicyStore(){
        return policyStore;
    }

    public static EventListener getRegistry(){
        return registry;
    }

    public static boolean isSdkEnabled(){
        return sdkEnabled;
    }

    public static AnalyticsProcessor getAnalyticsSink(){
        return analyticsSink;
    }

    /**
     * Hands the response to its own callback. Null responses and responses without a callback are
     * ignored.
     */
    public void handleResult(ApiResponse response){
        // handle the result callback
        if (response != null && response.hasCallback()) {
            response.getCallback().onResult(response);
        }
    }

    /**
     * Returns true only when the context exists, the key store instance is obtained and
     * CoreScheduler registers its tasks. Every other path returns false.
     */
    public boolean start(){

        boolean initSuccess = false;
        if(context != null) {
            KeyStore2 keyRoot = KeyStore2.getInstance(context, "YOUR_CSP_APP_ID");
            if(keyRoot == null) {
                LogManager.error(TAG, "Failed to instantiate static data for CSP App Id");
            } else {
                registry = EventDispatcher.getInstance(context);
                sdkEnabled = InstruConfig.isInstruEnabled(context);
                // When instrumentation is off, policyStore keeps its earlier value, which is null
                // if it was never set.
                if(sdkEnabled){
                    policyStore = TelemetryDispatcher.getInstance(context, registry);
                }
                // A new analytics sink is built on every start, replacing any earlier one.
                analyticsSink = new AnalyticsModel(context, true, true);
                analyticsSink.start5();

                EventParam param = new EventParam();
                param.setKey("coreSdk");

                EventIdentity identity = new EventIdentity();
                identity.setPpAppId("YOUR_CSP_APP_ID");

                identity.setEventAppId("YOUR_CSP_APP_ID");
                identity.setCategory("internal");
                identity.setEventId("policyrefresh");

                EventRegistration2 request = new EventRegistration2();
                request.setData(param);
                request.setIdentity(identity);

                // With this object as the callback, events matching this registration reach
                // matchesRegistration.
                request.setCallback(this);

                requestId = UUID.randomUUID().toString();
                registry.handleRegistration(request, requestId);
                initSuccess = CoreScheduler.getInstance(context).registerTasks();
            }
        }
        return initSuccess;
    }

    @Override
    public boolean matchesRegistration(EventPacket e, EventParam r) {
        if(e != null && e.getData() != null) {
            String pcyData = e.getData();
            if(DatabaseSetup.isValidLength(pcyData)) {
                // event_data exists
                if(analyticsSink != null) {
                    analyticsSink.onPolicyRefresh(pcyData);
                }
            }
        }
        return false;
    }
    /**
     * Network enrollment is tried only when basic enrollment already has a client id. Otherwise it
     * returns false.
     */
    public boolean enroll(NetworkInfo2 ne){

        BaseComponent baseComponent = new BaseComponent();
        baseComponent.setComponentName("network = ");
        baseComponent.setModuleName("daemon");

        BasicEnrollment enrollment = new BasicEnrollment(context);
        String clientId = enrollment.getClientId();
        if(clientId == null || clientId.isEmpty()){
            return false;
        }

        ContextEnrollmentManager enrollMgr = new ContextEnrollmentManager(context);
        return enrollMgr.enrollNetwork(ne);
    }

    /**
     * A new EnvironmentStore is built on every call, so nothing is cached. The result is whatever
     * setEnvironment returns.
     */
    public boolean isAllowed(String env){

        boolean result = false;

        EnvironmentStore envStore = new EnvironmentStore(context);

        result = envStore.setEnvironment(env);

        return result;
    }

    /**
     * Loads a rule keyed by the registration key and broadcasts to that rule's intent filter with
     * the event data, key and value as extras. Returns true only when the rule loads and a
     * receiver gets the broadcast.
     */
    public boolean routeEvent(EventPacket info, EventParam r){
        boolean res =false;

        if(info == null || r== null ){
            LogManager.error(TAG, "routerProc fails - invalid argument");
            return res;
        }

        EventRule eventRule = new EventRule();
        String criteria = r.getKey();
        if(eventRule.load(criteria)) {
            Intent intent = new Intent(eventRule.getIntentFilter());
            intent.putExtra("event_data", info.getData());
            intent.putExtra("registration_data", r.getKey());
            intent.putExtra("context_data", r.getValue());

            boolean sendStatus = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            if (sendStatus) {
                LogManager.debug(TAG, "Sending data to Client");
                res = true;
            } else {
                LogManager.error(TAG, "Could not send data");
            }
        }

        return res;
    }


    /**
     * Tasks stop first. The registry then drops this instance's registration before it shuts down.
     * The databases of every category are released last.
     */
    public void stop(){

        CoreScheduler.getInstance(context).stopTasks();

        if(registry != null) {
            registry.handleEventId(requestId);
            registry.shutdown();
        }
        if(policyStore != null){
            policyStore.isEnabled();
        }
        if(analyticsSink != null) {
            analyticsSink.disable();
        }

        // Close DB
        ArrayList<DBCategory> categories = DBTables.getAllCategories();
        for (DBCategory category : categories) {
            CspDBFactory.getInstance().getDatabase(category).release();
        }
    }

    /**
     * Returns an empty string instead of null when no client id exists, so callers always get a
     * non-null value.
     */
    public String getEnrollmentId() {
        BasicEnrollment enrollment = new BasicEnrollment(context, "YOUR_CSP_APP_ID", true, false);
        String clientId = enrollment.getClientId();
        if(clientId == null || clientId.isEmpty()){
            return "";
        }
        return clientId;
    }

}

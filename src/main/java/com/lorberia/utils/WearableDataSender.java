/*
 * Builds settings data maps and pushes them to paired wearables through the Wearable Data API, and
 * separately probes which nodes are connected. sendNotificationSettings fills a "/notification/"
 * map from state, config, preference and license sources and hands it to sendDataWhenConnected.
 * That method stamps a timestamp, then either sends at once on a connected wearClient or builds
 * and connects a new client whose onConnected callback sends. sendDataRequest disconnects the
 * client after each put, so the next send usually reconnects. checkConnectedNodes uses its own
 * nodeClient and records the first nearby non-cloud node in StateManager.
 */
package com.lorberia.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;

import java.util.List;

/**
 *  This class is responsible to exchange data between Wear Component and Droid Component
 *  It has methods to check the wearable node and also sends data to Wearable device
 */

public final class WearableDataSender {

    /**
     * Created eagerly, so every caller shares this one instance and its two client fields.
     */
    private static WearableDataSender instance = new WearableDataSender();
    private final String tag = this.getClass().getSimpleName();

    /**
     * Replaced on each connectClient call; sendDataWhenConnected reads it to decide whether to
     * reconnect, and sendDataRequest uses it for the put.
     */
    private GoogleApiClient wearClient = null;
    private GoogleApiClient nodeClient = null;

    private WearableDataSender(){ }

    public static WearableDataSender getInstance(){

        return instance;
    }

    /**
     * @brief This method is to build {@link GoogleApiClient} and connect it
     * @param context
     * @param request {@link PutDataMapRequest}
     */


    private void connectClient(final Context context,final PutDataMapRequest request){

        // The one-element array lets the anonymous callback reach the client being built, since
        // the builder result does not exist until build returns; it is filled before connect is
        // called.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        wearClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int arg0) {
                        if(Log2.isLoggable(tag, Log.DEBUG))
                            Log2.debug(tag, "onConnectionSuspended: " + arg0);
                    }

                    @Override
                    public void onConnected(Bundle arg0) {
                        if(Log2.isLoggable(tag, Log.DEBUG))
                            Log2.debug(tag, "onConnected: " + arg0);
                        // Points the field back at the client that actually connected, in case a
                        // later connectClient call replaced wearClient in the meantime.
                        wearClient = client[0];
                        sendDataRequest(request);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult arg0) {
                        if(Log2.isLoggable(tag, Log.DEBUG))
                            Log2.debug(tag, "onConnectionFailed: " + arg0);

                    }
                })
                        // Request access only to the Wearable API
                .addApi(Wearable.API)
                .build();

        // Must be set before connect, so onConnected finds a non-null client in the array.
        client[0] = wearClient;
        wearClient.connect();

    }

    /**
     * @brief This method is to transport all the {@link PutDataRequest}
     * @param dataRequest {@link PutDataMapRequest}
     */


    private void sendDataRequest(PutDataMapRequest dataRequest){
        if(Log2.isLoggable(tag, Log.DEBUG))
            Log2.debug(tag,"prepareDataAndSend");

        // A null request is skipped, and the client then stays connected.
        if(dataRequest != null) {
            PutDataRequest request = dataRequest.asPutDataRequest();
            // The put's pending result is not awaited and the client is disconnected straight
            // after, so the next send goes through connectClient again.
            Wearable.DataApi.putDataItem(wearClient,request);
            wearClient.disconnect();
            Log2.debug(tag, "sending Data");
        }
    }

    /**
     *  Based on the {@link WearableDataSender} connection status
     *  The data will be send to Wearable Node
     * @param context
     * @param request {@link PutDataMapRequest}
     */

    public void sendDataWhenConnected(Context context,PutDataMapRequest request){

        if(context != null && request != null) {

            // Adding the current time in milliseconds makes each map differ from the last, so the
            // Data API treats a resend of unchanged settings as a change.
            request.getDataMap().putLong("timestamp", System.currentTimeMillis());

            // A null or disconnected client leads to a new connection whose callback sends; the
            // else branch covers only the connected case.
            if(wearClient == null || !wearClient.isConnected())
                connectClient(context, request);
            else if (wearClient.isConnected())
                sendDataRequest(request);
        }

    }

    /**
     * Sends the watch notification settings stored in {@link StateManager}.
     * @param context
     */

    public void sendWatchSettings(Context context){

        // Only the two watch toggles come from here; every other field is gathered inside
        // sendNotificationSettings.
        StateManager stateManager = StateManager.getInstance(context);
        sendNotificationSettings(context,stateManager.isWearNotifyWatchEnabled(),stateManager.isWearVibrateWatchEnabled());
    }

    public void sendNotificationSettings(Context context,boolean notify,boolean vibrate){

        ConfigManager mConfigMgr = ConfigManager.getInstance(context);
        // All settings share one path, so each send replaces the data item at "/notification/" for
        // this node.
        PutDataMapRequest request = PutDataMapRequest.create("/notification/");
        request.getDataMap().putInt("action", 8);
        request.getDataMap().putBoolean("notification_on_watch",notify);
        request.getDataMap().putBoolean("vibrate",vibrate);
        request.getDataMap().putString("web_app_url",mConfigMgr.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL));
        request.getDataMap().putBoolean("registration",PreferenceUtils.getBoolean(context,"user_registered"));
        request.getDataMap().putBoolean("wave_secure_enabled",MSSComponentConfig.EWS.isEnabled(context));
        ComponentRegistrar registrar = new ComponentRegistrar(context);
        // The lock flag comes from a license feature check keyed by a string resource.
        boolean lockEnabled = registrar.isFeatureEnabled(context.getString(ResourceIds.StringRes.feature_lock));
        request.getDataMap().putBoolean("lock_enabled",lockEnabled);
        request.getDataMap().putBoolean("alarm_status",StateManager.getInstance(context).isMmsAlarm());
        request.getDataMap().putBoolean("is_ws_premium",MSSComponentConfig.EWS.isPremium(context));

        // When a reconnect is needed the send happens later in onConnected, so the debug lines
        // below can log before any data leaves.
        sendDataWhenConnected(context,request);
        if(Log2.isLoggable(tag,Log.DEBUG)){
            Log2.debug(tag,"Sending data");
            Log2.debug(tag,"Ixsarix Premium = "+MSSComponentConfig.EWS.isPremium(context));
        }
    }

    public void checkConnectedNodes(final Context context){

        final StateManager stateManager = StateManager.getInstance(context);
        // Same one-element array pattern as connectClient; it is filled just before
        // nodeClient.connect.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        nodeClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int arg0) {

                    }

                    @Override
                    public void onConnected(Bundle arg0) {

                        // getConnectedNodes().await() blocks, so it runs on TaskExecutor rather
                        // than in the connection callback.
                        TaskExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean nodeFound = false;
                                        NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(client[0]).await();
                                        // The client is disconnected as soon as the node list
                                        // arrives, whatever the result.
                                        client[0].disconnect();
                                        Node node = null;
                                        if(result != null){
                                            List<Node> nodesConnected = result.getNodes();
                                            // Example: a list of ["cloud"] or an empty list
                                            // returns without touching state, while ["cloud",
                                            // watch] goes on to the loop.
                                            if((nodesConnected.size() == 1 && nodesConnected.get(0).getId().equalsIgnoreCase("cloud")) || nodesConnected.size() == 0)
                                                return;
                                            else{
                                                for(int index=0;index<nodesConnected.size();index++){
                                                    // The first node that is nearby and not "cloud"
                                                    // wins; a list of only non-nearby nodes leaves
                                                    // nodeFound false and state unchanged.
                                                    if(nodesConnected.get(index).isNearby() && !nodesConnected.get(index).getId().equalsIgnoreCase("cloud")){
                                                        nodeFound = true;
                                                        node = nodesConnected.get(index);
                                                        break;
                                                    }
                                                }
                                            }
                                            if(nodeFound){
                                                // Sets both connection flags and stores the node id;
                                                // nothing in this branch ever sets them back to
                                                // false.
                                                stateManager.setWatchConnectionOnce(true);
                                                stateManager.setWatchConnection(true);
                                                if(node != null)
                                                    stateManager.setIotId(node.getId());
                                            }
                                        }

                                    }
                                }
                        );
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult arg0) {

                        // This is the only failure path that writes state: it clears the once flag
                        // and leaves the connection flag and node id as they were.
                        stateManager.setWatchConnectionOnce(false);
                    }
                })
                        // Request access only to the Wearable API
                .addApi(Wearable.API)
                .build();

        client[0] = nodeClient;
        nodeClient.connect();
    }
}

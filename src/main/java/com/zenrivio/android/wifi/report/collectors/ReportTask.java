/*
 * Holds the state shared by the collectors of one connection report: the connected network's
 * credentials, a FullApDataModel builder the collectors fill, and a done flag a collector sets to
 * stop the save. The constructor seeds the builder with location and empty web and network info.
 * saveReport then inserts or updates the AP model in the cache keyed by the getPassword value.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.content.Context;

import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.report.db.WifiDataCache;
import com.zenrivio.android.wifi.report.model.FullApDataModel;
import com.zenrivio.android.wifi.report.model.LocationModel;
import com.zenrivio.android.wifi.report.model.NetworkInfoModel;
import com.zenrivio.android.wifi.report.model.WebInfoModel;
import com.zenrivio.android.wifi.report.utils.DataUtils;
import com.zenrivio.android.wifi.report.utils.TelephonyInfo;

/**
 * Container for collected data
 */
public class ReportTask {

    private Context context;

    private boolean done = false;

    public BasicCredentials wifiConnection ;

    private WifiDataCache reportStore ;

    public FullApDataModel.Builder dataBuilder ;

    public ReportTask(Context context, BasicCredentials connection) {
        this.context = context ;
        wifiConnection = connection;
        dataBuilder = new FullApDataModel.Builder();
        reportStore = WifiDataCache.getInstance(context) ;
        initDataBuilder() ;
    }

    private void initDataBuilder() {
        LocationModel.Builder locationBuilder = new LocationModel.Builder();
        locationBuilder.setMcc(TelephonyInfo.getInstance(context).getMcc()).setMnc(TelephonyInfo.getInstance(context).getMnc()) ;
        // The cell id is added only when location permission is missing; MCC and MNC are always
        // set.
        if(!DataUtils.hasLocationPermission(context)) {
            locationBuilder.setCellId(TelephonyInfo.getInstance(context).getCellId()) ;
        }

        dataBuilder.setLocation(locationBuilder.build());
        WebInfoModel.Builder webInfoBuilder = new WebInfoModel.Builder() ;

        // Web and network info start as empty models, so the built model has them before any
        // collector fills them.
        dataBuilder.setWebInfo(webInfoBuilder.build()) ;

        NetworkInfoModel.Builder networkInfoBuilder = new NetworkInfoModel.Builder() ;

        dataBuilder.setNetworkInfo(networkInfoBuilder.build());
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void saveReport() {
        // A task marked done by a collector writes nothing.
        if(!done) {

            if(!reportStore.containsBssid(wifiConnection.getPassword())) {
                reportStore.insertApModel(dataBuilder.build());
            }else{
                reportStore.updateApModel(wifiConnection.getPassword(),dataBuilder.build());
            }
        }
    }

    public String getReportSsid() {
        // Builds the full model on every call and returns the gateway URL of its network info, or
        // null when there is none.
        NetworkInfoModel networkInfoModel = dataBuilder.build().getNetworkInfo() ;
        return networkInfoModel!=null?networkInfoModel.getGatewayUrl():null;
    }
}

/*
 * Describes one network by SSID, router MAC, gateway MAC, type and id, plus a label and a tag.
 * toCsv builds the key that NetworkInfoStore uses as networkid. The getters for the key fields
 * return empty strings instead of null, so the word null never appears in that key.
 */
package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.constants.NetworkType;

public class NetworkInfo2 {
    String ssid;
    String routerMac;
    String gatewayMac;
    NetworkType type;
    String networkId;
    private String label;
    private String tag;
    /**
     * Maps a stored type string back to the enum by an exact, case-sensitive match against WIFI,
     * LAN, BLUETOOTH and DIRECT; any other string gives UNKNOWN.
     */
    public static NetworkType typeOf(String typeAsString){
        return ((typeAsString.compareTo(NetworkType.WIFI.getValueString())==0)? NetworkType.WIFI:(
                (typeAsString.compareTo(NetworkType.LAN.getValueString())==0) ? NetworkType.LAN:(
                        (typeAsString.compareTo(NetworkType.BLUETOOTH.getValueString())==0)? NetworkType.BLUETOOTH:(
                                (typeAsString.compareTo(NetworkType.DIRECT.getValueString())==0)? NetworkType.DIRECT: NetworkType.UNKNOWN))));
    }
    /**
     * Joins gateway MAC, router MAC and SSID with commas; for example, gateway aa, router bb and
     * SSID home give aa,bb,home. For DIRECT networks the type's string replaces the gateway MAC.
     * Missing values become empty fields, so a null gateway and SSID give ,bb,.
     */
    public String toCsv(){
        StringBuilder sb = new StringBuilder();
        if(type==NetworkType.DIRECT){
            sb.append(type.getValueString());
        }
        else {
            sb.append(getGatewayMac());
        }
        sb.append(",").append(getRouterMac()).append(",").append(getSsid());
        return sb.toString();
    }
    public String getSsid(){
        return (ssid==null) ? "" : ssid;
    }
    public String getGatewayMac(){
        return (gatewayMac==null) ? "" : gatewayMac;
    }
    public String getRouterMac(){
        return (routerMac==null) ? "" : routerMac;
    }
    /**
     * A null type reads as UNKNOWN.
     */
    public NetworkType getType(){
        return (type==null) ? NetworkType.UNKNOWN : type;
    }
    public void setType(NetworkType networkType){
        type = networkType;
    }
    public void setSsid(String ssid1) {
        ssid = ssid1;
    }
    public void setGatewayMac(String mac){
        gatewayMac = mac;
    }
    public void setRouterMac(String mac){
        routerMac = mac;
    }
    public void setNetworkId(String networkId1){
        networkId = networkId1;
    }

    public String getNetworkId(){
        return networkId;
    }

    public String getTag(){
        return tag;
    }

    public void setTag(String TagType) {
        tag = TagType;
    }
    public String getLabel(){
        return label;
    }
    public void setLabel(String labelType) {
        label = labelType;
    }
}

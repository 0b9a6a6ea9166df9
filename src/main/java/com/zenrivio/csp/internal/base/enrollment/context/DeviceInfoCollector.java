/*
 * Builds a map of device attributes that the context-enrollment policy asks for, for one app id.
 * collectParams gets the policy through a PolicyClient from createPolicyRequest. It splits the
 * policy's comma-separated field list into a lowercase lookup set, then fills only the keys it
 * recognizes, using DeviceUtils values or fixed placeholders. A failed policy read or an empty
 * field list gives null rather than an empty map. Requested names that match no known key are
 * dropped without notice.
 */
package com.zenrivio.csp.internal.base.enrollment.context;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.HashMap;

public class DeviceInfoCollector {
    /**
     * Log tag for every message from this class.
     */
    private static final String tag = DeviceInfoCollector.class.getSimpleName();
    public DeviceInfoCollector(){
    }

    /**
     * Each call makes a new client and a new parent BaseComponent with module name
     * "contextenroll"; nothing is cached between calls.
     */
    public PolicyClient createPolicyRequest(Context context){
        PolicyClient pc = new PolicyClient(context, true);
        BaseComponent obj = new BaseComponent();
        obj.setModuleName("contextenroll");
        pc.setParent(obj);
        return pc;
    }

    /**
     * Returns null when the field list cannot be read or is empty. Otherwise it returns a map
     * holding only the requested keys this method knows, which is an empty map if none match.
     */
    public HashMap<String, String> collectParams(Context context, String appId){
        HashMap<String, String> ftParams = new HashMap<String, String>();
        HashMap<String, String> policyFTParams = new HashMap<String, String>();
        PolicyClient polRequest = createPolicyRequest(context);
        // This call sits outside the try, so an exception thrown here reaches the caller. A null
        // result instead fails at the next line, inside the try, and gives null.
        PolicyResult polRes = polRequest.getSerializedPolicy(appId, PolicyLookup.cacheServerThenDefault);
        try {
            String contextFTList = polRes.getPolicy().getContextEnrollmentPolicy().getContextFtList();
            if(contextFTList == null || contextFTList.isEmpty()) {
                LogManager.error(tag, "FT Policy cannot be empty");
                return null;
            }
            // Entries are trimmed and then lowercased for the key. For example, " Resolution, os
            // ,OS" gives the keys "resolution" and "os", because the duplicates collapse. An empty
            // entry, as in "a,,b", gives the key "", which matches nothing.
            String[] fts = contextFTList.split(",");
            for (int i = 0; i < fts.length; i++) {
                // Remove all the leading and trailing whitespaces from the string
                fts[i] = fts[i].trim();
                // Only the presence of the key matters; the empty value is never read.
                policyFTParams.put(fts[i].toLowerCase(), "");
            }
        } catch(Exception e){
            LogManager.error(tag,"Exception while getting policy to collect ftParams :"+e.getMessage());
            return null;
        }

        //add the parameters that we can collect into the ftParams array
        if (policyFTParams.containsKey("resolution"))
            ftParams.put("resolution", DeviceUtils.getScreenResolution(context));
        // From here on the calls are outside the try, so a DeviceUtils failure reaches the caller
        // instead of turning into null. Requested fields that are answered with "NA", like this
        // one, are accepted, but no device value is read for them.
        if (policyFTParams.containsKey("chassis_type"))
            ftParams.put("chassis_type", "NA");
        if (policyFTParams.containsKey("screen_size"))
            ftParams.put("screen_size", DeviceUtils.getScreenSizeInches(context));
        if (policyFTParams.containsKey("proc_nums"))
            ftParams.put("proc_nums", DeviceUtils.getCpuCoreCount());
        if (policyFTParams.containsKey("proc_type"))
            ftParams.put("proc_type", DeviceUtils.getCpuModelName());
        if (policyFTParams.containsKey("proc_level"))
            ftParams.put("proc_level", "NA");
        if (policyFTParams.containsKey("bios_serial_num"))
            ftParams.put("bios_serial_num", "NA");
        if (policyFTParams.containsKey("bios_ver"))
            ftParams.put("bios_ver", "NA");
        if (policyFTParams.containsKey("machine_name"))
            ftParams.put("machine_name", DeviceUtils.getHostName());
        if (policyFTParams.containsKey("locale"))
            ftParams.put("locale", DeviceUtils.getLocale());
        if (policyFTParams.containsKey("dev_type"))
            ftParams.put("dev_type", DeviceUtils.getDeviceType(context));
        if (policyFTParams.containsKey("os"))
            ftParams.put("os", DeviceUtils.getPlatformName());
        if (policyFTParams.containsKey("os_major_ver"))
            ftParams.put("os_major_ver", DeviceUtils.getOsMajorVersion());
        if (policyFTParams.containsKey("os_minor_ver"))
            ftParams.put("os_minor_ver", DeviceUtils.getOsMinorVersion());
        if (policyFTParams.containsKey("os_build_num"))
            ftParams.put("os_build_num", DeviceUtils.getOsPatchVersion());
        if (policyFTParams.containsKey("avl_physical_mem"))
            ftParams.put("avl_physical_mem", DeviceUtils.getExternalAvailableMbText());
        if (policyFTParams.containsKey("physical_mem"))
            ftParams.put("physical_mem", DeviceUtils.getExternalTotalMb());
        if (policyFTParams.containsKey("battery_status"))
            ftParams.put("battery_status", DeviceUtils.getBatteryStatus(context));
        // The numeric level is turned into text, so 85 becomes "85".
        if (policyFTParams.containsKey("battery_level"))
            ftParams.put("battery_level", String.valueOf(DeviceUtils.getBatteryLevel(context)));
        if (policyFTParams.containsKey("location"))
            ftParams.put("location", DeviceUtils.getLocationSummary(context));
        if (policyFTParams.containsKey("country_code"))
            ftParams.put("country_code", DeviceUtils.getCountry2());
        if (policyFTParams.containsKey("browser_detail"))
            ftParams.put("browser_detail", DeviceUtils.getBrowserPackages(context));
        if (policyFTParams.containsKey("package_id"))
            ftParams.put("package_id", DeviceUtils.getPackageName(context));
        if (policyFTParams.containsKey("hw_id"))
            ftParams.put("hw_id", DeviceUtils.getCompositeDeviceId(context));
        if (policyFTParams.containsKey("sw_id"))
            ftParams.put("sw_id", DeviceUtils.getHashedDeviceId(context));
        if (policyFTParams.containsKey("ip_address"))
            ftParams.put("ip_address", DeviceUtils.getLocalIpAddresses());
        if (policyFTParams.containsKey("mac_address_v2"))
            ftParams.put("mac_address_v2", DeviceUtils.getFormattedMacAddress(context));
        if (policyFTParams.containsKey("oem_manufacturer"))
            ftParams.put("oem_manufacturer", DeviceUtils.getManufacturer());
        if (policyFTParams.containsKey("oem_model"))
            ftParams.put("oem_model", DeviceUtils.getDeviceModel());
        // String.valueOf of a boolean gives "true" or "false", unlike is_tablet below, which gives
        // "1" or "0".
        if (policyFTParams.containsKey("is_cdma"))
            ftParams.put("is_cdma", String.valueOf(DeviceUtils.isCdmaPhone(context)));
        if (policyFTParams.containsKey("utcdiff_seconds"))
            ftParams.put("utcdiff_seconds", DeviceUtils.getTimeZoneOffset());
        if (policyFTParams.containsKey("timezone"))
            ftParams.put("timezone", DeviceUtils.getTimeZoneName());
        // Always "1" whenever it is requested.
        if (policyFTParams.containsKey("machine_status"))
            ftParams.put("machine_status", "1");
        // Uses the same DeviceUtils call as country_code, so both keys get the same value.
        if (policyFTParams.containsKey("fips_code"))
            ftParams.put("fips_code", DeviceUtils.getCountry2());
        if (policyFTParams.containsKey("service_pack"))
            ftParams.put("service_pack", "NA");
        if (policyFTParams.containsKey("connection_type"))
            ftParams.put("connection_type", DeviceUtils.getNetworkState(context).getType().toString());
        if (policyFTParams.containsKey("mcc_mnc"))
            ftParams.put("mcc_mnc", DeviceUtils.getMccMnc(context));
        if (policyFTParams.containsKey("os_telco"))
            ftParams.put("os_telco", DeviceUtils.getCarrierName(context));
        // The parentheses make the two MB figures add up before they are turned into text: 1000
        // and 500 give "1500". Without them, the result would be the joined string "1000500".
        if (policyFTParams.containsKey("total_hd_space"))
            ftParams.put("total_hd_space", "" + (DeviceUtils.getDataTotalMb() + DeviceUtils.getExternalTotalMbValue()));
        // Same summing as total_hd_space, applied to the available MB figures.
        if (policyFTParams.containsKey("free_hd_space"))
            ftParams.put("free_hd_space", "" + (DeviceUtils.getDataAvailableMb() + DeviceUtils.getExternalAvailableMb()));
        // Boolean written as "1" or "0", not "true" or "false".
        if (policyFTParams.containsKey("is_tablet"))
            ftParams.put("is_tablet", DeviceUtils.isTablet(context)?"1":"0");
        if (policyFTParams.containsKey("anti_malware_provider"))
            ftParams.put("anti_malware_provider", "NA");
        if (policyFTParams.containsKey("default_browser"))
            ftParams.put("default_browser", DeviceUtils.getDefaultBrowserInfo(context));
        if (policyFTParams.containsKey("activated"))
            ftParams.put("activated","NA");
        if (policyFTParams.containsKey("protection_status"))
            ftParams.put("protection_status", "NA");
        if (policyFTParams.containsKey("svc_pack_ver"))
            ftParams.put("svc_pack_ver", "NA");
        return ftParams;
    }
}

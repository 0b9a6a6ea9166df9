/*
 * Builds one XML document from one or more reports, using an XmlPull serializer that writes into
 * an in-memory StringWriter. Calls must run start(), then addReport() once per report, then
 * finish(), which closes the open tags and returns the text; the serializer and buffer belong to
 * the instance and are never reset. The result is an "instrumentation" element with device
 * attributes, holding an empty "system-info" element with OS and carrier data and an "apps"
 * element with one "app-info" element per report. Each app-info fills in attributes the report
 * lacks from product, preference and device sources, then writes the report's fields.
 */
package com.zenrivio.report.xml;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.info.DeviceInfo;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.report.Report;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * The report xml writer class.
 */
final class ReportXmlWriter {
    private final Context appContext;
    private final XmlSerializer serializer = Xml.newSerializer();
    private final StringWriter output = new StringWriter();

    /**
     * Creates a report xml writer.
     *
     * @param context The context.
     */
    public ReportXmlWriter(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Convert the report to the application info xml.
     *
     * @param report The report needs to be wrote.
     * @throws IOException writing failed.
     */
    private void writeAppInfo(Report report) throws IOException {
        String v;
        serializer.startTag(null, "app-info");
        // Each default is written only when the report lacks that field, because the loop at the
        // end writes all report fields and an element may not carry the same attribute twice.
        if (report.getField("appid") == null) {
            v = ProductInfo.getString(appContext, "product_alias");
            serializer.attribute(null, "appid", v);
        }
        if (report.getField("affid") == null) {
            v = ProductInfo.getString(appContext, "product_affid");
            serializer.attribute(null, "affid", v);
        }
        if (report.getField("packageid") == null) {
            v = ProductInfo.getString(appContext, "product_sku");
            // Keeps the text after the first dash, e.g. "A-B-C" becomes "B-C"; with no dash
            // indexOf returns -1, so substring(0) keeps the whole value.
            v = v.substring(v.indexOf('-') + 1); //skip before the first dash
            serializer.attribute(null, "packageid", v);
        }
        if (report.getField("version") == null) {
            v = ProductInfo.getString(appContext, "product_fullVersion");
            serializer.attribute(null, "version", v);
        }
        if (report.getField("product_installer") == null) {
            // getInstallerPackageName returns null when the installer is unknown, which is written
            // as an empty string.
            String installPkg = appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
            serializer.attribute(null, "product_installer", installPkg == null ? "" : installPkg);
        }
        // Unlike the attributes above, the offering and marketing values are put into the report
        // itself, so the field loop below writes them; this changes the caller's Report, and the
        // three marketing fields are added even when empty.
        if (report.getField("product_offering") == null) {
            String offering = new DynamicBrandingConfig(appContext).getProductOffering();
            if (!TextUtils.isEmpty(offering)) {
                report.putField("product_offering", offering);
            }
        }
        StorageManagerDelegate storageManager = new StorageManagerDelegate(appContext);
        EditableStorage referrerStorage = (EditableStorage) storageManager.getStorage("branding.referrer");
        if (report.getField("marketing_campaign") == null) {
            report.putField("marketing_campaign", referrerStorage.getString("campaign_name", ""));
        }
        if (report.getField("marketing_source") == null) {
            report.putField("marketing_source", referrerStorage.getString("utm_source", ""));
        }
        if (report.getField("marketing_medium") == null) {
            report.putField("marketing_medium", referrerStorage.getString("utm_medium", ""));
        }
        if (report.getField("uid") == null) {
            v = PreferenceUtils.getString(appContext, "user_id");
            if (TextUtils.isEmpty(v)) {
                v = "000000";
            }
            serializer.attribute(null, "uid", v);
        }
        if (report.getField("mobile_subscription_type") == null) {
            ConfigManager subscriptionInfo = ConfigManager.getInstance(appContext);
            v = Integer.toString(subscriptionInfo.getSubscriptionType());
            serializer.attribute(null, "mobile_subscription_type", v);
        }
        if (report.getField("registration_date") == null) {
            long regTime = PreferenceUtils.getLong(appContext, "user_reg_time");
            // The registration date is omitted unless a positive timestamp is stored.
            if (regTime > 0) {
                v = InstrumentationFormatter.formatTimestamp(regTime);
                serializer.attribute(null, "registration_date", v);
            }
        }
        // Runs last so the fields added above are included; each value is formatted according to
        // its key.
        for (Map.Entry<String, String> e : report.getFields()) {
            serializer.attribute(null, e.getKey(),
                    InstrumentationFormatter.formatValue(e.getKey(), e.getValue()));
        }
    }

    /**
     * Start a 'instrumentation' node.
     *
     * @throws IOException start node failed.
     */
    private void writeInstrumentation() throws IOException {
        serializer.startTag(null, "instrumentation");

        String deviceId = DeviceInfo.getString(appContext, "device_id");
        String mid = InstrumentationFormatter.deviceIdToUuid(deviceId);
        serializer.attribute(null, "mid", mid);
        serializer.attribute(null, "hardware_id", deviceId);
        serializer.attribute(null, "ModelIdentifier", Build.MODEL);
        serializer.attribute(null, "instru_source", "mobile");
        String country = PreferenceUtils.getString(appContext, "user_country");
        if (!TextUtils.isEmpty(country)) {
            // The country is upper-cased and prefixed, e.g. "us" becomes "iso:US"; it is left out
            // when empty.
            serializer.attribute(null, "country", ("iso:" + country.toUpperCase()));
        }
    }

    /**
     * End the 'instrumentation' node.
     *
     * @throws IOException end node failed.
     */
    private void endInstrumentation() throws IOException {
        serializer.endTag(null, "instrumentation");
    }

    /**
     * Start the 'system-info' node.
     *
     * @throws IOException start node failed.
     */
    private void writeSystemInfo() throws IOException {
        serializer.startTag(null, "system-info");
        serializer.attribute(null, "os", "23");
        serializer.attribute(null, "os-version", Build.VERSION.RELEASE);
        String mccMnc = DeviceInfo.getString(appContext, "sim_op_id");
        // SIM operator values are preferred, falling back to the network operator; each attribute
        // is omitted if both are empty.
        if (TextUtils.isEmpty(mccMnc)) {
            mccMnc = DeviceInfo.getString(appContext, "net_op_id");
        }
        if (!TextUtils.isEmpty(mccMnc)) {
            serializer.attribute(null, "mcc_mnc", mccMnc);
        }
        String telco = DeviceInfo.getString(appContext, "sim_op_name");
        if (TextUtils.isEmpty(telco)) {
            telco = DeviceInfo.getString(appContext, "net_op_name");
        }
        if (!TextUtils.isEmpty(telco)) {
            serializer.attribute(null, "os_telco", telco);
        }
        int phoneType = DeviceInfo.getInt(appContext, "phone_type");
        serializer.attribute(null, "is_cdma",
                TelephonyManager.PHONE_TYPE_CDMA == phoneType ? "1" : "0");
    }

    /**
     * End the 'system-info' node.
     *
     * @throws IOException end node failed.
     */
    private void endSystemInfo() throws IOException {
        serializer.endTag(null, "system-info");
    }

    /**
     * Start the 'apps' node.
     *
     * @throws IOException start node failed.
     */
    private void startApps() throws IOException {
        serializer.startTag(null, "apps");
    }

    /**
     * End the 'apps' node.
     *
     * @throws IOException end node failed.
     */
    private void endApps() throws IOException {
        serializer.endTag(null, "apps");
    }

    /**
     * End the 'app-info' node.
     *
     * @throws IOException end node failed.
     */
    private void endAppInfo() throws IOException {
        serializer.endTag(null, "app-info");
    }

    /**
     * Start the report xml.
     *
     * @throws IOException start report node failed.
     */
    public void start() throws IOException {
        // setOutput must come before startDocument; UTF-8 is declared as the encoding, and a null
        // standalone leaves that attribute out.
        serializer.setOutput(output);
        serializer.startDocument("UTF-8", null);

        writeInstrumentation();
        writeSystemInfo();

        // system-info is closed straight after its attributes, so it is an empty child of
        // instrumentation and apps becomes its sibling; instrumentation stays open until finish().
        endSystemInfo();

        // apps is left open so that addReport can append app-info elements inside it.
        startApps();
    }

    /**
     * Covert the report to xml and add it.
     *
     * @param report The report needs to be added.
     * @throws IOException add failed.
     */
    public void addReport(Report report) throws IOException {
        // writeAppInfo leaves its tag open for attributes; endAppInfo closes it, so each report
        // becomes one complete element.
        writeAppInfo(report);
        endAppInfo();
    }

    /**
     * Finish the xml and return the xml string.
     *
     * @return The xml string.
     * @throws IOException finish failed.
     */
    public String finish() throws IOException {
        // Tags are closed in reverse order of opening: apps, then instrumentation.
        endApps();
        endInstrumentation();
        serializer.endDocument();
        // Flushing pushes any buffered text into the StringWriter before its contents are read.
        serializer.flush();
        return output.toString();
    }
}

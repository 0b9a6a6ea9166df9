/*
 * Builds the primary branding request by adding headers and parameters to the base request. On a
 * successful response, it reports the branding id from a response header and the download
 * directory to the listener. Form factor and install id come from stored overrides first, with
 * device or product info as the fallback. The listener receives the header and parameter maps
 * after they are filled, so it can adjust them.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenrivio.info.DeviceInfo;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.product.ProductInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends the primary branding request and reports its results to the listener.
 */
class PrimaryBrandingRequest extends BrandingRequest {
    /**
     * Receives the request's events; DynamicBrandingManager passes itself here.
     */
    private final BrandingListener listener;

    public PrimaryBrandingRequest(final Context context, final String urls, final String bid,
            final String downloadDirName, final String pk, final BrandingListener listener) {
        super(context, urls, bid, downloadDirName, pk, true, true);

        this.listener = listener;
    }

    /**
     * Checks in order: the branding force_tablet flag, the branding force_phone flag, the product
     * force_tablet flag, the product force_phone flag, then device detection. The first flag that
     * is set decides, so with both branding flags set the device counts as a tablet.
     */
    private final boolean isTablet() {
        boolean tablet = true;

        if (BrandingPreferences.getBoolean(context, BrandingPreferences.TAG_FORCE_TABLET, false)) {
            tablet = true;

        } else if (BrandingPreferences.getBoolean(context, BrandingPreferences.TAG_FORCE_PHONE, false)) {
            tablet = false;

        } else if (ProductInfo.getBoolean(context, "force_tablet")) {
            tablet = true;

        } else if (ProductInfo.getBoolean(context, "force_phone")) {
            tablet = false;

        } else {
            tablet = DeviceInfo.getBoolean(context, "is_tablet");
        }

        return tablet;
    }

    private final String getInstallId() {
        final String iid = BrandingPreferences.getString(context, BrandingPreferences.TAG_INSTALL_ID, null);
        // A stored install id takes precedence over the product's, and an empty stored value falls
        // back to the product's.
        return TextUtils.isEmpty(iid) ?
                ProductInfo.getString(context, "install_id") : iid;
    }

    private final String getPhoneTypeName() {
        String name = "NONE";

        // Any value other than GSM, CDMA or SIP, including none, reports NONE.
        switch (DeviceInfo.getInt(context, "phone_type")) {
            case TelephonyManager.PHONE_TYPE_GSM:
                name = "GSM";
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                name = "CDMA";
                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                name = "SIP";
                break;
        }

        return name;
    }

    @Override
    protected int processResponse(final HttpURLConnection conn) throws IOException {
        int err = super.processResponse(conn);

        // Reports only on success. The id change goes first, so the manager stores it before the
        // downloaded directory is applied. A missing or empty header leaves the id alone.
        if (0 == err) {
            final String configId = conn.getHeaderField("X-McAfee-MMS-Branding-ConfigID");
            if (!TextUtils.isEmpty(configId)) {
                listener.onBrandingIdChanged(configId);
            }

            listener.onDirectoryLoaded(directory);
        }

        return err;
    }

    @Override
    protected void addHeaders(final Map<String, String> headers) {
        super.addHeaders(headers);

        headers.put("X-McAfee-MMS-Branding-APIName", "InstallConfigAndBranding");
        headers.put("X-McAfee-MMS-Branding-API", "1");
        headers.put("X-McAfee-MMS-Version", ProductInfo.getString(context,
                "product_fullVersion"));

        final String iid = getInstallId();
        // The install id header is added only when one is known.
        if (!TextUtils.isEmpty(iid)) {
            headers.put("X-McAfee-MMS-Install-ID", iid);
        }

        listener.onRequestHeaders(headers);
    }

    @Override
    protected void addParams(final Map<String, Object> params) {
        super.addParams(params);

        params.put("device_id", DeviceInfo.getString(context, "device_id"));

        final boolean tabletDevice = isTablet();

        params.put("device_type", tabletDevice ? "tablet" : "phone");

        params.put("phone_type", getPhoneTypeName());

        String str = DeviceInfo.getString(context, "phone_subscriber");
        if (!TextUtils.isEmpty(str)) {
            params.put("subscriber_id", str);
        }

        str = DeviceInfo.getString(context, "phone_number");
        if (!TextUtils.isEmpty(str)) {
            params.put("phone_number", str);
        }

        str = DeviceInfo.getString(context, "sim_op_name");
        // Falls back from the SIM operator name to the network operator name; when neither is set,
        // no simop_name is sent.
        if (TextUtils.isEmpty(str)) {
            str = DeviceInfo.getString(context, "net_op_name");
        }

        if (!TextUtils.isEmpty(str)) {
            params.put("simop_name", str);
        }

        str = ProductInfo.getString(context, "product_fullVersion");
        params.put("mms_version", str);

        final String contentVersion = LegacyPreferences.getString(context,
                "content_version", null);
        // An upgrade means content was downloaded earlier for a different product version. A
        // stored 4.2 against product 4.3 adds is_upgrade=true, while an unset or empty stored
        // version does not.
        final boolean upgrade = !TextUtils.isEmpty(contentVersion) && !contentVersion.equals(str);

        if (upgrade) {
            params.put("is_upgrade", String.valueOf(Boolean.TRUE));
        }

        params.put("ismaa", String.valueOf(ProductInfo.getBoolean(context,
                "is_flex")));

        // The user's email is sent only for tablets, and only when the request is not an upgrade.
        if (tabletDevice && !upgrade) {
            final String email = PreferenceUtils.getString(context, "user_email");
            if (!TextUtils.isEmpty(email)) {
                params.put("tablet_email", email);
            }
        }

        params.put("aff_id", ProductInfo.getString(context, "product_affid"));
        params.put("package_id", ProductInfo.getString(context, "product_sku"));

        final String iid = getInstallId();
        if (!TextUtils.isEmpty(iid)) {
            params.put("install_id", iid);
        }

        str = ProductInfo.getString(context, "activation_code");
        if (!TextUtils.isEmpty(str)) {
            params.put("activation_code", str);
        }

        str = ProductInfo.getString(context, "provisioning_id");
        if (!TextUtils.isEmpty(str)) {
            params.put("provisioning_id", str);
        }

        // Unlike the other flags, this one is put as a boolean rather than a string.
        params.put("force_branding", LegacyPreferences.getBoolean(context, "force_branding", false));

        listener.onRequestParams(params);
    }

}

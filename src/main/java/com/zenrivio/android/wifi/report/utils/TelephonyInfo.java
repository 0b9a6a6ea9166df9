/*
 * Gives the mobile country code, network code and GSM cell id for the device through one shared
 * instance. Each getter queries TelephonyManager on first use and caches the text. An empty result
 * is not cached, so it is queried again on the next call. The country code falls back to a value
 * looked up from the default locale when the network gives none; the other two have no fallback.
 */
package com.zenrivio.android.wifi.report.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.HashMap;
import java.util.Locale;

public class TelephonyInfo {

    /**
     * An empty string marks a value as not yet known, which is what makes the getters query again.
     */
    private String mcc = "";
    private String mnc = "";
    private String cellId = "";
    private static TelephonyInfo instance = null;
    private Context context = null;
    /**
     * Filled lazily by initLocaleMap the first time a locale lookup is needed.
     */
    private static final HashMap<Locale, String> MCC_BY_LOCALE = new HashMap<Locale, String>();

    private TelephonyInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            instance = new TelephonyInfo(context);
        }
        return instance;
    }

    /**
     * The lookup needs an exact language and country match, so a locale absent from the map, such
     * as one with only a language that is not listed, gets the default.
     */
    private String getMccForLocale(Locale locale) {
        if (MCC_BY_LOCALE.size() == 0) {
            initLocaleMap();
        }

        String mcc = MCC_BY_LOCALE.get(locale);
        if (mcc == null) {
            mcc = "310"; // default MCC=US
        }
        return mcc;
    }

    /**
     * Takes the first three characters of the network operator string. It uses the locale value
     * when those are empty or "000", and returns an empty string if the query throws.
     */
    private String queryMcc() {
        final String TAG = "ConfigTelephonyInfo";
        String mcc = "";

        try {

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = manager.getNetworkOperator();

            // Needs more than three characters, so a bare three-character operator string yields
            // no code. For example, "12345" gives "123".
            if (networkOperator != null && networkOperator.length() > 3) {
                mcc = networkOperator.substring(0, 3);
            }

            if (mcc.equals("") || mcc.equals("000")) {
                mcc = getMccForLocale(Locale.getDefault());

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "MCC from Locale = " + mcc);
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, "Exception thrown getMCC", e);
        }
        return mcc;
    }

    /**
     * Reads the cell id from the GSM cell location. It returns an empty string when the location
     * is null, permission is denied, or the location is not a GSM one and fails the cast.
     */
    private String queryCellId() {
        final String TAG = "ConfigTelephonyInfo";
        int cid = -1;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            GsmCellLocation location = (GsmCellLocation) manager.getCellLocation();
            if (location != null) {
                cid = location.getCid();
            }
        } catch (SecurityException se) {
            Log2.error(TAG, "SecurityException thrown getCID", se);
        } catch (Exception e) {
            Log2.error(TAG, "Exception thrown getCID", e);
        }
        // -1 means no id was read; any other value is returned as decimal text.
        return String.valueOf("") + ((cid == -1) ? "" : cid);
    }

    /**
     * Returns everything after the first three characters of the operator string, so "12345" gives
     * "45". It returns an empty string on failure, with no locale fallback.
     */
    private String queryMnc() {
        final String TAG = "ConfigTelephonyInfo";
        String mnc = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = manager.getNetworkOperator();

            if (networkOperator != null && networkOperator.length() > 3) {
                mnc = networkOperator.substring(3);
            }
        } catch (SecurityException se) {
            Log2.error(TAG, "SecurityException thrown getCID", se);
        } catch (Exception e) {
            Log2.error(TAG, "Exception thrown getMNC ", e);
        }
        return mnc;
    }

    /**
     * Several locales share a code, so the language-only and the language-and-country forms of the
     * same country resolve alike.
     */
    private static void initLocaleMap() {
        MCC_BY_LOCALE.put(Locale.CANADA, "302"); // en_CA=canada
        MCC_BY_LOCALE.put(Locale.CANADA_FRENCH, "302"); // fr_CA=canada_french
        MCC_BY_LOCALE.put(Locale.CHINA, "460"); // zh_CN=china
        MCC_BY_LOCALE.put(Locale.CHINESE, "460"); // zh=chinese
        MCC_BY_LOCALE.put(Locale.ENGLISH, "310"); // en=english
        MCC_BY_LOCALE.put(Locale.FRANCE, "208"); // fr_FR=france
        MCC_BY_LOCALE.put(Locale.FRENCH, "208"); // fr=french
        MCC_BY_LOCALE.put(Locale.GERMAN, "262"); // de=german
        MCC_BY_LOCALE.put(Locale.GERMANY, "262"); // de_DE=germany
        MCC_BY_LOCALE.put(Locale.ITALIAN, "222"); // it=italian
        MCC_BY_LOCALE.put(Locale.ITALY, "222"); // it_IT=italy
        MCC_BY_LOCALE.put(Locale.JAPAN, "441"); // ja_JP=japan
        MCC_BY_LOCALE.put(Locale.JAPANESE, "441"); // ja=japanese
        MCC_BY_LOCALE.put(Locale.KOREA, "450"); // ko_KR=korea
        MCC_BY_LOCALE.put(Locale.KOREAN, "450"); // ko=korean
        MCC_BY_LOCALE.put(Locale.PRC, "455"); // zh_CN=prc
        MCC_BY_LOCALE.put(Locale.SIMPLIFIED_CHINESE, "460"); // zh_CN=simplified_chinese
        MCC_BY_LOCALE.put(Locale.TAIWAN, "466"); // zh_TW=taiwan
        MCC_BY_LOCALE.put(Locale.TRADITIONAL_CHINESE, "466"); // zh_TW=traditional_chinese
        MCC_BY_LOCALE.put(Locale.UK, "234"); // en_GB=uk
        MCC_BY_LOCALE.put(Locale.US, "310"); // en_US=us
        MCC_BY_LOCALE.put(new Locale("en", "IE"), "272"); // en_IE=ireland
        MCC_BY_LOCALE.put(new Locale("sq", "AL"), "276"); // sq_AL=albania
        MCC_BY_LOCALE.put(new Locale("en", "ZA"), "655"); // en_ZA=south_africa
        MCC_BY_LOCALE.put(new Locale("hr", "HR"), "219"); // hr_HR=croatia
        MCC_BY_LOCALE.put(new Locale("nl", "NL"), "204"); // nl_NL=netherlands
        MCC_BY_LOCALE.put(new Locale("pt", "PT"), "268"); // pt_PT=portugal
        MCC_BY_LOCALE.put(new Locale("es", "ES"), "214"); // es_ES=spain
        MCC_BY_LOCALE.put(new Locale("de", "AT"), "232"); // de_AT=austria
        MCC_BY_LOCALE.put(new Locale("bg", "BG"), "284"); // bg_BG=bulgaria
        MCC_BY_LOCALE.put(new Locale("el", "GR"), "202"); // el_GR=greece
        MCC_BY_LOCALE.put(new Locale("ro", "RO"), "226"); // ro_RO=romania
        MCC_BY_LOCALE.put(new Locale("cs", "CZ"), "230"); // cs_CZ=czech_republic
        MCC_BY_LOCALE.put(new Locale("hu", "HU"), "216"); // hu_HU=hungary
        MCC_BY_LOCALE.put(new Locale("mt", "MT"), "278"); // mt_MT=malta
        MCC_BY_LOCALE.put(new Locale("is", "IS"), "274"); // is_IS=iceland
    }

    /**
     * The cached value is reused only when non-empty, so an empty result is looked up again on the
     * next call.
     */
    public String getMcc() {
        if (TextUtils.isEmpty(mcc)) {
            mcc = queryMcc();
        }
        return mcc;
    }

    public String getMnc() {
        if (TextUtils.isEmpty(mnc)) {
            mnc = queryMnc();
        }
        return mnc;
    }

    public String getCellId() {
        if (TextUtils.isEmpty(cellId)) {
            cellId = queryCellId();
        }
        return cellId;
    }
}

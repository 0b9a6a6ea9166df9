/*
 * Gathers device and app identification into a ChallengeContext, whose public fields become the
 * JSON body of a challenge. The constructor reads the hardware id, Android ID, OS name, SDK level,
 * app label and version, and a UTC timestamp. The getters turn null into an empty string, and
 * toString joins them in a fixed order so the challenge builder can sign them.
 */
package com.zenrivio.mobile.web.storage;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.ixsarix.utils.CommonPhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AuthorizationModels {

    /**
     * Locale.US keeps the digits ASCII whatever the device locale, and UTC makes the value
     * independent of the device time zone. The same Date is formatted each time, so the logged
     * value and the returned value agree.
     */
    private static String getUtcTimestamp() {
        Date date = new Date();
        if (Log2.isLoggable("AuthorizationModels", Log.DEBUG)) {
            Log2.debug("date", date.toString());
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (Log2.isLoggable("AuthorizationModels", Log.DEBUG)) {
            Log2.debug("date", "utc time" + sdf.format(date));
        }
        return sdf.format(date);
    }

    public static class ChallengeContext {

        private static final String TAG = ChallengeContext.class.getName();

        /**
         * These public fields are what Gson serializes, and their names become the JSON keys, so
         * renaming one changes the payload.
         */
        public String idH = null;
        public String idS = null;
        public String idoN = null;
        public String idoV = null;
        public String idaN = null;
        public String idaV = null;
        public String idT = null;
        public String idur = null;

        public ChallengeContext(Context context) {
            idH = CommonPhoneUtils.getHardwareId(context);
            idS = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            idoN = System.getProperty("os.name");
            idoV = String.valueOf(Build.VERSION.SDK_INT);
            // The cast also throws if loadLabel returns a CharSequence that is not a String. Any
            // failure here is logged and leaves idaN and idaV null, which the getters turn into
            // empty strings, while the other fields are still filled.
            try {
                idaN = (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
                idaV = CommonPhoneUtils.getAppVersionName(context);
            } catch (Exception e) {
                Log2.error(TAG, "NameNotFoundException " + e);
            }
            idT = getUtcTimestamp();
            // Starts empty and is later overwritten by setIdsi with the signature.
            idur = "";
        }

        public String getIdH() {
            return (idH == null) ? ("") : (idH);
        }

        public String getIdS() {
            return (idS == null) ? ("") : (idS);
        }

        public String getIdT() {
            return (idT == null) ? ("") : (idT);
        }

        public String getIdaN() {
            return (idaN == null) ? ("") : (idaN);
        }

        public String getIdaV() {
            return (idaV == null) ? ("") : (idaV);
        }

        public String getIdoN() {
            return (idoN == null) ? ("") : (idoN);
        }

        public String getIdoV() {
            return (idoV == null) ? ("") : (idoV);
        }

        public String getIdur() {
            return (idur == null) ? ("") : (idur);
        }

        public void setIdH(String idH) {
            this.idH = idH;
        }

        public void setIdS(String idS) {
            this.idS = idS;
        }

        public void setIdT(String idT) {
            this.idT = idT;
        }

        public void setIdaN(String idaN) {
            this.idaN = idaN;
        }

        public void setIdaV(String idaV) {
            this.idaV = idaV;
        }

        public void setIdoN(String idoN) {
            this.idoN = idoN;
        }

        public void setIdoV(String idoV) {
            this.idoV = idoV;
        }

        /**
         * Despite its name, this setter writes idur, the field Gson emits for the signature.
         */
        public void setIdsi(String idur) {
            this.idur = idur;
        }

        @Override
        public String toString() {
            // The order idaV, idoN, idS, idoV, idaN, idT, idH is part of the signature input, so
            // changing it or the field set changes every signature. idur is left out, so storing
            // the signature does not alter this string.
            return getIdaV() + getIdoN() + getIdS() + getIdoV() + getIdaN() + getIdT() + getIdH();
        }
    }
}

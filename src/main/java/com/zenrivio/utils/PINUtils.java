/*
 * Handles PIN logic: checkPin runs validatePinFormat, then hashes the entry with PinHasher and
 * compares it with the user, temporary and master hashes held by StateManager. generateTempPin and
 * sendTempPinSms create a temporary PIN, store only its hash with an expiry taken from
 * ConfigManager, and text the plain digits to the user. The class also holds device helpers that
 * share no state with the PIN code: reading the active network state, masking "-p" and "-pw"
 * values in command argument strings, issuing a RESETPASSWORD command, and matching the device
 * country code against a code set. That set is built lazily and checked only when a config flag is
 * on.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.encryption.PinHasher;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * @description This class contains the utility methods for PIN functions
 */
public class PINUtils {
    public enum PIN_CHANGE_REASON {
        CHANGE_FROM_LOCK, CHANGE_FROM_SETTINGS, CHANGE_UNKOWN
    }

    /**
     * Results shared by validatePinFormat and checkPin; FORMAT_OK is an intermediate value that
     * checkPin replaces with a match result before returning.
     */
    public enum PIN_CHECK {
        CORRECT_PIN, WRONG_PIN, FORMAT_ERROR, FORMAT_OK, TEMP_PIN_EXPIRED, TEMP_PIN_CORRECT, CORRECT_SMS_PIN
    }

    /**
     * Maps a failed check to its message string resource; every other value, including the success
     * results, falls through to -1, so callers must treat -1 as no message.
     */
    public static int getPinErrorResId(PIN_CHECK checkValue) {
        switch (checkValue) {
            case WRONG_PIN:
                return ResourceIds.StringRes.ws_pin_incorrect_msg;
            case FORMAT_ERROR:
                return ResourceIds.StringRes.ws_pin_format_error_msg;
            case TEMP_PIN_EXPIRED:
                return ResourceIds.StringRes.ws_pin_temp_expired_msg;
            default:
                break;
        }

        return -1;
    }

    /**
     * Check if the PIN is correct
     * 
     * @param pin
     *            to be checked
     * @return if the PIN is correct or not
     */
    public static PIN_CHECK checkPin(String pin) {
        // A format failure (FORMAT_ERROR, or WRONG_PIN for a number that is not six characters
        // long) is returned as is, without reading any stored hash.
        PIN_CHECK result = validatePinFormat(pin);
        if (result == PIN_CHECK.FORMAT_OK) {
            StateManager stMgr = StateManager.getInstance(null);
            // Only hashes are stored, so the entry is hashed once and compared in a fixed order:
            // user PIN, then temporary PIN, then master PIN; the first match wins.
            String hashedPin = PinHasher.hash(pin);
            if (hashedPin.compareTo(stMgr.getUserPin()) == 0)
                result = PIN_CHECK.CORRECT_PIN;
            else if (hashedPin.compareTo(stMgr.getTempPin()) == 0) {
                // The temporary PIN counts only while its expiry, in epoch milliseconds, is
                // strictly later than now; for example, an expiry of 1000 checked at 1000 gives
                // TEMP_PIN_EXPIRED.
                if (stMgr.getTempPinValidTill() > Calendar.getInstance().getTime().getTime())
                    result = PIN_CHECK.TEMP_PIN_CORRECT;
                else
                    result = PIN_CHECK.TEMP_PIN_EXPIRED;
            } else if (hashedPin.compareTo(stMgr.getMasterPin()) == 0) {
                result = PIN_CHECK.TEMP_PIN_CORRECT; // MasterPin == TempPin
            } else
                result = PIN_CHECK.WRONG_PIN;
        }
        return result;
    }

    /**
     * Generate a random six digit PIN
     * 
     * @return the generated PIN
     */
    public static String generatePin() {
        return generateRandomDigits(6);
    }

    /**
     * Appends one SecureRandom digit from 0 to 9 per step, so leading zeros survive; digits 0, 4,
     * 7, 1, 0, 9 give "047109", and a limit of zero or less gives an empty string.
     */
    private static String generateRandomDigits(int limit) {
        Random random = new SecureRandom();
        String result = "";
        for (int idx = 0; idx < limit; idx++)
            result += random.nextInt(10);
        return result;
    }

    /**
     * java.util.Random is deterministic for a given seed, so the same seed always yields the same
     * six digits.
     */
    private static String generatePinFromSeed(long seed) {
        Random random = new Random();
        String result = "";
        random.setSeed(seed);
        for (int idx = 0; idx < 6; idx++) {
            result += random.nextInt(10);
        }
        return result;
    }

    /**
     * Makes a fresh random six-digit PIN, hands only its hash and expiry to StateManager, and
     * returns the plain digits to the caller.
     */
    public static String generateTempPin(Context context) {
        long seed = Calendar.getInstance().getTime().getTime();
        String result = generateRandomDigits(6);
        // The validity setting is added to an epoch-millisecond timestamp, so it is read as
        // milliseconds; sendTempPinSms divides the same value by 60000 to show minutes.
        long validTill = seed + ConfigManager.getInstance(context).getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD);
        StateManager.getInstance(null).setTempPin(PinHasher.hash(result), validTill);
        return result;
    }

    /**
     * Validate the PIN format
     * 
     * @param pin
     * @return PIN_CHECK.FORMAT_ERROR if the pin is not a number,
     *         PIN_CHECK.WRONG_PIN if it does not have six digits, otherwise
     *         PIN_CHECK.FORMAT_OK
     */
    public static PIN_CHECK validatePinFormat(String pin) {
        // parseInt throws for null, empty, non-numeric or out-of-int-range text, and all of these
        // become FORMAT_ERROR before the length test, so a null pin never reaches pin.length().
        try {
            Integer.parseInt(pin);
        } catch (Exception e) {
            return PIN_CHECK.FORMAT_ERROR;
        }
        // A numeric entry of the wrong length, such as "12345", gives WRONG_PIN rather than a
        // format error, so the user sees the incorrect-PIN message.
        if (pin.length() != 6)
            return PIN_CHECK.WRONG_PIN;

        return PIN_CHECK.FORMAT_OK;
    }

    /**
     * Send a temporary PIN by SMS when the user forgets the PIN
     * 
     * @param context
     * @return whether the SMS was sent
     */
    public static boolean sendTempPinSms(Context context) {
        boolean result = false;
        String imsiPrefix = CommonPhoneUtils.getImsi(context);
        // Needs SMS support and an IMSI longer than two characters; otherwise no temporary PIN is
        // generated or stored, and false is returned.
        if (CommonPhoneUtils.isSmsSupported(context)
                && imsiPrefix != null
                && imsiPrefix.length() > 2) {
            String appName = StateManager.getInstance(context)
                    .getApplicationName();
            String tempPin = generateTempPin(context);
            ConfigManager confMgr = ConfigManager.getInstance(context);
            // Integer division turns the millisecond period into whole minutes, so 900000 becomes
            // "15" and 90000 becomes "1".
            String pinExpiry = ""
                    + confMgr
                            .getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD)
                    / 60000L;
            String userName = StateManager.getInstance(context).getOwnerName();
            String tempPinText;

            // With no owner name the three-argument template is used, otherwise a template that
            // takes the name first; each array must follow the placeholder order of its string
            // resource.
            if (TextUtils.isEmpty(userName))
                tempPinText = StringFormatter.format(context.getResources()
                        .getString(ResourceIds.StringRes.ws_pin_temp_send_sms_body),
                        new String[] { appName, pinExpiry, tempPin });
            else
                tempPinText = StringFormatter.format(context.getResources()
                        .getString(ResourceIds.StringRes.ws_pin_temp_send_sms_name_body),
                        new String[] { userName, appName, pinExpiry, tempPin });
            CommonPhoneUtils.sendSms(context, tempPinText);
            // Set once sendSms has been called; nothing sendSms reports is checked.
            result = true;
        }
        return result;
    }

    public static NetworkInfo.State getNetworkState(final Context context) {
        ConnectivityManager connectivityManager = null;
        NetworkInfo networkInfo = null;
        NetworkInfo.State ret = null;

        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network is reported as DISCONNECTED, so a missing network does not come back
        // as null.
        if (networkInfo == null)
            ret = NetworkInfo.State.DISCONNECTED;
        else
            ret = networkInfo.getState();

        if (Log2.isLoggable(PINUtils.class.getSimpleName(), Log.DEBUG))
            Log2.info(PINUtils.class.getSimpleName(), "Network State - " + ret);
        return ret;
    }

    /**
     * For "cmd -p secret -pw abc", the first step gives "cmd -p ****** -pw abc" and the second
     * gives "cmd -p ****** -pw ******"; only the first occurrence of each flag is masked.
     */
    public static String maskPinArgs(String commandArgs) {
        // The trailing space in "-p " keeps this search from matching "-pw ", which is handled
        // separately below.
        int idx = commandArgs.indexOf("-p ");
        if (idx != -1) {
            // The value ends at the next space; when the value is the last token, endIdx falls
            // back to the string length.
            int endIdx = commandArgs.indexOf(" ", idx + 3);
            // the value may be the last argument
            if (endIdx == -1)
                endIdx = commandArgs.length();
            commandArgs = commandArgs.substring(0, idx + 3) + "******"
                    + commandArgs.substring(endIdx);
        }
        // Searches the string already masked for -p, so one call covers both flags.
        idx = commandArgs.indexOf("-pw ", 0);
        if (idx != -1) {
            int endIdx = commandArgs.indexOf(" ", idx + 4);
            if (endIdx == -1)
                endIdx = commandArgs.length();
            commandArgs = commandArgs.substring(0, idx + 4) + "******"
                    + commandArgs.substring(endIdx);
        }
        return commandArgs;
    }

    /**
     * Builds a RESETPASSWORD command and runs it through CommandManager. On non-tablet devices the
     * stored activation number is added under key "ph" when one is present; tablets send the
     * command without it.
     */
    public static void emailResetPin(Context context) {
        Log2.debug(PINUtils.class.getSimpleName(), "emailResetPin()");
        Command resetPassword = CommandManager.getInstance(context)
                .createCommand("RESETPASSWORD");
        StateManager stateManager = StateManager.getInstance(context);
        if (!stateManager.isTablet()) {
            String activationNumber = stateManager.getActivationNumber();
            if (!TextUtils.isEmpty(activationNumber))
                resetPassword.setKeyValue("ph", activationNumber);
        }

        CommandManager.getInstance(context).executeCommand(resetPassword, null);
    }

    /* Codes of the regions where the legal requirement applies */
    private static Set<String> legalRegionCodes = null;

    /**
     * Returns false at once while LEGAL_REQUIREMENT_FLAG is off, without building the set.
     * Otherwise the set is filled on first use and kept in the static field for later calls, and
     * the device country code is looked up in it; a null code gives false.
     */
    public static boolean isLegalRequirementRegion(Context context) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        boolean enableLegal = configManager.getBooleanConfig(ConfigManager.Configuration.LEGAL_REQUIREMENT_FLAG);
        if (!enableLegal) {
            return false;
        } else if (legalRegionCodes == null) {
            // Codes are strings, so a lookup must match the text exactly, and a code added twice
            // is kept only once by the HashSet.
            legalRegionCodes = new HashSet<String>();
            legalRegionCodes.add("274");
            legalRegionCodes.add("244");
            legalRegionCodes.add("272");
            legalRegionCodes.add("238");
            legalRegionCodes.add("204");
            legalRegionCodes.add("270");
            legalRegionCodes.add("268");
            legalRegionCodes.add("647");
            legalRegionCodes.add("288");
            legalRegionCodes.add("290");
            legalRegionCodes.add("362");
            legalRegionCodes.add("363");
            legalRegionCodes.add("234");
            legalRegionCodes.add("208");
            legalRegionCodes.add("742");
            legalRegionCodes.add("547");
            legalRegionCodes.add("340");
            legalRegionCodes.add("340");
            legalRegionCodes.add("546");
            legalRegionCodes.add("647");
            legalRegionCodes.add("308");
            legalRegionCodes.add("543");
            legalRegionCodes.add("202");
            legalRegionCodes.add("230");
            legalRegionCodes.add("246");
            legalRegionCodes.add("278");
            legalRegionCodes.add("293");
            legalRegionCodes.add("284");
            legalRegionCodes.add("242");
            legalRegionCodes.add("240");
            legalRegionCodes.add("235");
            legalRegionCodes.add("262");
            legalRegionCodes.add("206");
            legalRegionCodes.add("232");
            legalRegionCodes.add("214");
            legalRegionCodes.add("222");
            legalRegionCodes.add("295");
            legalRegionCodes.add("248");
            legalRegionCodes.add("247");
            legalRegionCodes.add("216");
            legalRegionCodes.add("260");
            legalRegionCodes.add("231");
            legalRegionCodes.add("226");
            legalRegionCodes.add("228");
            legalRegionCodes.add("505");
            legalRegionCodes.add("219");
            legalRegionCodes.add("655");
            legalRegionCodes.add("276");
        }

        String regionCode = CommonPhoneUtils.getCountryCode(context);
        return legalRegionCodes.contains(regionCode);
    }
}

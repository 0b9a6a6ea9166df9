/*
 * Builds and shows the app's modal message dialogs and toasts, and offers small display helpers
 * for unit conversion and the soft keyboard. createDialog maps each DialogID to a message and
 * title from string resources and from ConfigManager, RegPolicyManager and StateManager, then
 * builds an AppDialog with one OK button. createDialogWithViews uses the static showDialogs flag
 * and the pendingTitle and pendingMessage fields to get that text into caller-supplied TextViews
 * instead of showing it. showToast resolves a ToastID to text, and showLongToast keeps a toast on
 * screen by re-showing it from a background task.
 */
package com.ixsarix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.AppDialog;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

/**
 * Miscellaneous variables and methods concerning display. 
 */
public class DisplayUtils {
    private static Drawable drawable = null;
    private static ColorStateList colorStateList = null;

    // for onkey() methods
    public static final DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        // Attached to every dialog built by createDialog and createSimpleDialog.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // consume the search key while the dialog is shown
            if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                return true;
            }
            // Any other key, Back included, returns false, so the dialog still handles it as
            // usual.
            return false;
        }
    };

    // save id of last dialog shown
    public static Constants.DialogID lastDialogId = Constants.DialogID.OK;

    // save id of pending dialog to show
    public static Constants.DialogID pendingDialogId = Constants.DialogID.OK;

    /**
     * Four message variants for the trial-period dialog, passed as a whole to
     * StringFormatter.formatTrialInfo in createDialog together with the rounded day count.
     */
    private static final int trialInfoIds[] = {
            ResourceIds.StringRes.ws_payment_trial_info_days,
            ResourceIds.StringRes.ws_payment_trial_info_1day,
            ResourceIds.StringRes.ws_payment_trial_info_today,
            ResourceIds.StringRes.ws_payment_trial_info_expired
    };

    /**
     * converts DP to PX
     * @param context Context
     * @param dp int
     * @return int, 0 if context is null
     */
    public static int dpToPx(Context context, int dp) {
        // A null context gives 0 instead of a NullPointerException, so callers get a zero size
        // rather than a crash.
        if (context == null) {
            return 0;
        }

        Resources r = context.getResources();
        // applyDimension scales by the display density, and the cast truncates toward zero. For
        // example, 10 dp at density 1.5 gives 15 px, and 1 dp at density 0.75 gives 0.75, which
        // becomes 0.
        int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics()));
        return px;
    }

    // when false, createDialog stores title and message instead of showing the dialog
    private static boolean showDialogs = true;
    /**
     * Static and shared by all callers: written only by createDialog when showDialogs is false,
     * and read by createDialogWithViews right after its own createDialog call.
     */
    private static String pendingTitle = "";
    private static String pendingMessage = "";

    /**
     * Builds the dialog for the given id and shows it.
     * @param context Context
     * @param id DialogID
     * @param listener OnClickListener
     * @return Dialog, or null if none was created or showing it failed
     */
    public static Dialog createDialog(Context context, Constants.DialogID id, DialogInterface.OnClickListener listener) {

        if (Log2.isLoggable("DisplayUtils", Log.DEBUG)) {
            Log2.debug("DisplayUtils",
                    "Showing dialog - " + id.toString());
        }

        // Stays null for DISCLAIMER_0, which returns before any dialog is built.
        Dialog dialog = null;
        String strMsg = "";
        String strTitle = "";

        // Recorded before the switch, so it changes on every call, including DISCLAIMER_0 and
        // calls where showing the dialog later fails.
        lastDialogId = id;

        // context is dereferenced here and below without a null check, unlike dpToPx.
        ConfigManager configManager = ConfigManager.getInstance(context);
        RegPolicyManager regPolicyManager = RegPolicyManager.getInstance(context);
        // Default title: any case that does not assign strTitle keeps the application name, and
        // several cases read it as a format argument before replacing it.
        strTitle = regPolicyManager.getApplicationName();

        switch (id) {
        case MSISDN_ERROR:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_msisdn_format_error_msg);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_msisdn_format_error_title);
            break;
        case PAYMENT_TRIAL_INFO:
            // Both values feed formatTrialInfo, and this case keeps the application name as its
            // title.
            boolean showBuy = configManager.shouldShowBuy();
            // Remaining time in milliseconds. The next line turns 90,000,000 (25 hours) into 2
            // days and exactly 86,400,000 into 1 day. Zero or any negative value gives 0.
            long diff = regPolicyManager.getTimeTillExpiration(false);
            // round the remaining time up to whole days
            long daysLeft = diff >= 0 ? (diff + 86400000L - 1) / 86400000L : 0;

            strMsg = StringFormatter.formatTrialInfo(context, trialInfoIds, showBuy, daysLeft);
            break;
        case MSISDN_MISMATCH:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_msisdn_mismatch);
            strTitle = "";
            break;
        case TELCO_NOT_SUPPORTED:
            // Stays empty when getConfig throws UseConfigSpecificMethod, because that exception is
            // swallowed and the message is still formatted.
            String SSID = "";
            try {
                SSID = configManager
                .getConfig(ConfigManager.Configuration.ALLOW_TELCO).getValue();
            } catch (UseConfigSpecificMethod use) {
            }
            // strTitle still holds the application name here, so it becomes the first format
            // argument and the config value the second.
            strMsg = StringFormatter.format(
                    context.getString(ResourceIds.StringRes.ws_telco_not_supported),
                    new String[] {
                            strTitle,
                            SSID
                    });
            strTitle = regPolicyManager.getApplicationName();
            break;
        case MSISDN_ZERO_PREFIX:
            strMsg = context.getResources().getString(ResourceIds.StringRes.ws_msisdn_zero_prefix_error_msg);
            strTitle = context.getResources().getString(ResourceIds.StringRes.ws_msisdn_format_error_title);
            break;
        case ERROR_NO_INTERNET:
            strMsg = context.getResources().getString(ResourceIds.StringRes.ws_activation_sms_error_timeout);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case PIN_FORMAT_ERROR:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_format_error_msg);
            strTitle = context.getString(ResourceIds.StringRes.ws_banner_error_message);
            break;
        case PIN_INCORRECT:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_incorrect_msg);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_incorrect_title);
            break;
        case PIN_SMS_NOT_ACCEPTED:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_sms_not_accepted_msg);
            // Order matters: the message is formatted with the application name while strTitle
            // still holds it, and only then is the title replaced. PIN_SMS_DESCRIPTION and
            // C2DM_ACCOUNT_MISSING_ERROR follow the same pattern.
            strMsg = StringFormatter.format(strMsg, new String[]{strTitle});
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_sms_not_accepted_title);
            break;
        case PIN_SMS_DESCRIPTION:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_sms_description_msg);
            strMsg = StringFormatter.format(strMsg, new String[]{strTitle});

            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_sms_description_title);
            break;
        case ACTIVATION_ERROR_TIMEOUT:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_activation_error_timeout);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_activation_error_title);
            break;
        case ACTIVATION_SMS_ERROR_TIMEOUT:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_activation_sms_error_timeout);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_activation_error_title);
            break;
        case ERROR_INVALID_SIM_STATE:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_error_invalid_sim_state);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_activation_error_title);
            break;
        case ERROR_EXPORT_COMPLIANT_BLOCK:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_error_export_compliant_block);
            // The application name fills the placeholder, and the title stays the application
            // name.
            strMsg = StringFormatter.format(strMsg, new String[]{strTitle});
            strTitle = strTitle;
            break;
        case CHANGE_PIN_FORMAT_ERROR:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_format_error_msg);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_format_error_title);
            break;
        case CHANGE_PIN_MISMATCH:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_change_pin_new_pins_match_error);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_format_error_title);
            break;
        case PIN_OLD_INCORRECT:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_change_pin_old_pin_incorrect);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_format_error_title);
            break;
        case PIN_TEMP_EXPIRED:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_temp_expired_msg);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_temp_expired_title);
            break;
        case PIN_CHANGE_MISMATCH:
            strMsg = "";
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_format_error_title);
            break;
        case PIN_TEMP_SENT:
            // The validity period is divided by 60000, so the value is in whole minutes,
            // truncated. For example, 900000 becomes "15" and 90000 becomes "1".
            String numValid = configManager.getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD) / 60000 + "";
            String strInstead = RegPolicyManager.getInstance(context).getContactNumbers(true, false);

            strMsg = context.getResources().getString(ResourceIds.StringRes.ws_pin_temp_sent_msg);
            // The contact numbers are the first argument and the minute count the second, in the
            // order the resource placeholders expect.
            strMsg = StringFormatter.format(strMsg, new String[]{strInstead, numValid});

            strTitle = context.getResources().getString(ResourceIds.StringRes.ws_pin_temp_sent_title);
            break;
        case PIN_TEMP_INVALID_SIM:
            strMsg = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_temp_invalid_sim);
            strTitle = context.getResources().getString(
                    ResourceIds.StringRes.ws_pin_temp_error);
            break;
        case GENERAL_INPUT_ERROR:
            strMsg = "";
            strTitle = context.getResources().getString(ResourceIds.StringRes.ws_banner_error_message_plural);
            break;
        case INVALID_EMAIL:
            strMsg = "";
            strTitle = context.getString(ResourceIds.StringRes.ws_banner_error_message);
            break;
        case INVALID_PASSWORD:
            strMsg = "";
            strTitle = context.getString(ResourceIds.StringRes.ws_banner_error_message);
            break;
        case PASSWORD_MISMATCH:
            strMsg = context.getString(ResourceIds.StringRes.ws_password_mismatch);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case INVALID_DATA_ENTERED:
            strMsg = "";
            strTitle = context.getString(ResourceIds.StringRes.ws_banner_error_message);
            break;
        case C2DM_SUCCESS:
            strMsg = context.getString(ResourceIds.StringRes.ws_c2dm_success);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case C2DM_SERVICE_NOT_AVAILABLE_ERROR:
            strMsg = context
                    .getString(ResourceIds.StringRes.ws_c2dm_service_not_available_error);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case C2DM_ACCOUNT_MISSING_ERROR:
            String sub_msg = context
                    .getString(ResourceIds.StringRes.ws_c2dm_account_missing_error);
            String[] args = {
                strTitle
            };
            strMsg = StringFormatter.format(sub_msg, args);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case C2DM_AUTHENTICATION_FAILED_ERROR:
            strMsg = context.getString(ResourceIds.StringRes.ws_c2dm_authentication_failed_error);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case C2DM_TOO_MANY_REGISTRATIONS_ERROR:
            strMsg = context
                    .getString(ResourceIds.StringRes.ws_c2dm_too_many_registrations_error);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case C2DM_INVALID_SENDER_ERROR:
            strMsg = context.getString(ResourceIds.StringRes.ws_c2dm_invalid_sender_error);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case C2DM_PHONE_REGISTRATION_ERROR:
            strMsg = context
                    .getString(ResourceIds.StringRes.ws_c2dm_phone_registration_error);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case C2DM_TIMEOUT_ERROR:
            strMsg = context.getString(ResourceIds.StringRes.ws_c2dm_timeout_error);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case BETA_WELCOME_PROMPT:
            strMsg = context.getString(ResourceIds.StringRes.ws_beta_welcome_prompt);
            strTitle = regPolicyManager.getApplicationName();
            break;
        case DISCLAIMER_0:
            // Returns null without building a dialog, before pendingTitle and pendingMessage are
            // touched.
            return dialog; // this dialog is not shown
        case DISCLAIMER_SE:
            strMsg = context.getString(ResourceIds.StringRes.ws_disclaimer_se);
            strTitle = context.getString(ResourceIds.StringRes.ws_disclaimer);
            break;

        case INVALID_COUNTRY_CODE:
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_error_invalid_country_code);
            strTitle = strTitle;
            break;
        case INVALID_COUNTRY_CODE_FORMAT:
            sub_msg = context.getString(ResourceIds.StringRes.ws_activation_error_invalid_country_code_format);
            // The argument is the stored country code followed by a fixed digit string, run
            // through PhoneNumberUtils.formatNumber so it shows in the device's number format.
            strMsg = StringFormatter.format(sub_msg, new String[]
                    {PhoneNumberUtils.formatNumber("" + regPolicyManager.getCountryCode() + "5555555555")}
                    );
            strTitle = strTitle;
            break;
        case EMPTY_DEVICE_NAME:
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_error_empty_device_friendly_name);
            strTitle = strTitle;
            break;
        case FORGOT_MFE_PASSWORD:
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_forgot_password_msg);
            strTitle = context.getString(ResourceIds.StringRes.ws_activation_forgot_email_header);
            break;
        case FORGOT_WS_PIN:
            strTitle = context.getString(ResourceIds.StringRes.ws_activation_forgot_email_header);

            // Title and template come from resources; only the number list inserted into the
            // message varies by configuration.
            String tempMsg = context.getString(ResourceIds.StringRes.ws_pinmanager_forgot_pin_msg);
            String buddyNumbers = regPolicyManager.getContactNumbers(true, true);
            // An empty string selects the fallback chain below. A carrier partner gets carrier
            // numbers when on a carrier SIM or when configured to use them, and OEM numbers
            // otherwise. A non-carrier partner gets carrier or OEM numbers by the same flag. Any
            // other policy falls back to BuddyUtils.getDefaultContact.
            if (buddyNumbers.equals("")) { // no buddy numbers stored, fall back to other numbers

                Log2.debug("DisplayUtils", "buddy numbers are null");
                // RegPolicyManager and StateManager are fetched through getInstance again at each
                // check rather than reusing the local regPolicyManager.
                if (RegPolicyManager.getInstance(context).isCarrierPartner()) {
                    if (StateManager.getInstance(context).isCarrierSim()) {
                        buddyNumbers = StateManager.getInstance(context).getCarrierNumbers();
                    } else if (RegPolicyManager.getInstance(context).usesCarrierNumbers()) {
                        buddyNumbers = StateManager.getInstance(context).getCarrierNumbers();
                    } else {
                        buddyNumbers = StateManager.getInstance(context).getOemNumbers();
                    }
                } else if (RegPolicyManager.getInstance(context).isNonCarrierPartner()) {
                    if (RegPolicyManager.getInstance(context).usesCarrierNumbers()) {
                        buddyNumbers = StateManager.getInstance(context).getCarrierNumbers();
                    } else {
                        buddyNumbers = StateManager.getInstance(context).getOemNumbers();
                    }
                } else {
                    buddyNumbers = BuddyUtils.getDefaultContact(context);
                }
            }

            // Whichever source was chosen fills the single placeholder. If that source also
            // returned an empty string, the message is formatted with it anyway.
            strMsg = StringFormatter.format(tempMsg, new String[]{buddyNumbers});
            break;

        case ANDROID_VERSION_NOT_SUPPORTED:
            // Unlike the earlier cases, this one calls getApplicationName again for the argument,
            // which gives the same value as the default title.
            strMsg = StringFormatter.format(
                    context.getString(ResourceIds.StringRes.ws_android_version_not_supported),
                    new String[]
                    {
                        regPolicyManager.getApplicationName()
                    });
            strTitle = strTitle;
            break;

        case ACTIVATION_ERROR_J_AUTHENTICATION_FAILED:
            strTitle = regPolicyManager.getApplicationName();
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_authentication_failed);
            break;

        case ACTIVATION_ERROR_K_ACCOUNT_LOCKED_OUT:
            strTitle = regPolicyManager.getApplicationName();
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_error_account_locked);
            break;

        case ACTIVATION_ERROR_M_PIN_LOCKED_OUT:
            strTitle = regPolicyManager.getApplicationName();
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_error_pin_locked_out);
            break;

        case ACTIVATION_MSISDN_VERIFICATION_ERROR:
            strMsg = context.getResources().getString(ResourceIds.StringRes.ws_activation_msisdn_verification_error_msg);
            strTitle = context.getResources().getString(ResourceIds.StringRes.ws_activation_msisdn_verification_error_title);
            break;
        case ACTIVATION_ERROR_GET_LICENSE_FAILED_AUTHENTICATION:
            strTitle = regPolicyManager.getApplicationName();
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_authentication_failed);
            break;

        case ACTIVATION_ERROR_GET_LICENSE_INVALID_ASP:
            strTitle = regPolicyManager.getApplicationName();
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_invalid_asp);
            // Two extra string resources fill the placeholders, so this message depends on both
            // being defined.
            strMsg = StringFormatter.format(strMsg, new String[]{
                    context.getString(ResourceIds.StringRes.company_name),
                    context.getString(ResourceIds.StringRes.service_url)
            });
            break;

        case ACTIVATION_ERROR_L_DUPLICATE_IMEI:
             strTitle = regPolicyManager.getApplicationName();
            strMsg = context.getString(ResourceIds.StringRes.ws_tablet_activation_error_4_duplicate_imei);
            // The title is assigned first, so the application name is what gets inserted into the
            // message.
            strMsg = StringFormatter.format(strMsg, new String[]{strTitle});
            break;

        case VERIFY_PHONE_ERROR_FLIGHT_MODE:
            strTitle = context.getResources().getString(ResourceIds.StringRes.ws_activation_error_title);
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_error_flight_mode);
            break;

        case ACTIVATION_ERROR_DATA_LOSS:
            strTitle = context.getResources().getString(ResourceIds.StringRes.ws_activation_warning_title);
            strMsg = context.getString(ResourceIds.StringRes.ws_activation_data_loss_msg);
            break;

        // Unlisted ids still produce a dialog: an empty message under the application name title.
        default:
            strMsg = "";
            break;
        }

        if (Log2.isLoggable("DisplayUtils", Log.DEBUG)) {
            Log2.debug("DisplayUtils",
                    "strMsg = " + strMsg);
        }

        // Every case that reaches here builds a dialog with a single OK button wired to the
        // caller's listener; the 1 is passed straight through to AppDialog.Builder.
        dialog = new AppDialog.Builder(context).setMessage(strMsg)
                .setTitle(strTitle)
                .setPositiveButton(ResourceIds.StringRes.ok_string,
                        1, listener)
                        .create();

        // consume the search key while the dialog is shown
        dialog.setOnKeyListener(backKeyListener);

        try {
            // showDialogs is true except during a createDialogWithViews call made with show false.
            // In that case the dialog is built and returned but never shown.
            if (showDialogs == true) {
                dialog.show();
            } else {
                // Read back by createDialogWithViews as soon as this method returns.
                pendingTitle = strTitle;
                pendingMessage = strMsg;
            }
        } catch (Exception ex) {
            // Any exception thrown while showing, such as Android refusing to attach the window,
            // is logged and turns the result into null, so callers must handle a null dialog.
            Log2.error("DisplayUtils",
                    "exception raised ", ex);
            dialog = null;
        }
        return dialog;
    }

    /**
     * Creates the dialog for the given id. If show is false, the dialog is not shown
     * and its title and message are put into the given views instead.
     * @param context Context
     * @param id DialogID
     * @param listener OnClickListener
     * @param show boolean
     * @param titleView TextView
     * @param messageView TextView
     * @return Dialog
     */
    public static Dialog createDialogWithViews(Context context, Constants.DialogID id,
            DialogInterface.OnClickListener listener, boolean show,
            TextView titleView, TextView messageView) {
        // The flag must be set before createDialog runs, because createDialog reads it to decide
        // between showing and storing.
        showDialogs = show;

        Dialog result = createDialog(context, id, listener); // will save

        // title and message from dialog if
        // showDialogs = false
        showDialogs = true; // reset to default

        // The views are filled only when show is false and a title view is supplied. With show
        // true, the dialog appears normally and the views are left untouched.
        if (show == false && titleView != null) {
            titleView.setText(pendingTitle);
            if (messageView != null) {
                // An empty message hides the message view instead of leaving a blank line. Ids
                // such as INVALID_EMAIL and GENERAL_INPUT_ERROR produce an empty message and take
                // this path.
                if (pendingMessage == null || pendingMessage.length() == 0) {
                    messageView.setVisibility(View.GONE);
                } else {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(pendingMessage);
                }
            }
        }

        return result;
    }

    // created basic dialog and show it
    public static Dialog createSimpleDialog(Context context, String title,
            String msg, DialogInterface.OnClickListener listener) {
        Dialog dialog = null;
        // The caller supplies the title and message directly; otherwise the dialog is built the
        // same way as in createDialog, without the showDialogs check.
        dialog = new AppDialog.Builder(context).setMessage(msg).setTitle(title)
                .setPositiveButton(ResourceIds.StringRes.ok_string, 1, listener).create();

        // consume the search key while the dialog is shown
        dialog.setOnKeyListener(backKeyListener);

        // As in createDialog, a failure to show is logged and reported as a null return.
        try {
            dialog.show();
        } catch (Exception ex) {
            Log2.error("DisplayUtils",
                    "exception raised ", ex);
            dialog = null;
        }
        return dialog;
    }

   /**
    * getToastMessage
    * @param context Context
    * @param id ToastID
    * @return String
    */
    public static String getToastMessage(Context context, Constants.ToastID id) {
        // Ids without a case fall to default and return this empty string, which showToast would
        // still display.
        String toastMsg = "";
        StateManager stateManager = StateManager.getInstance(context);
        stateManager.getEnrolledPhoneNumber();

        switch (id) {
            case PHONE_NUM_VERIFIED:
                toastMsg = context.getString(ResourceIds.StringRes.ws_activation_msisdn_verification_success);
                break;
            case ACENTER_DEVICE_ADMIN:
                // Uses String.format, so this resource follows java.util.Formatter placeholders.
                // The other cases go through StringFormatter.format, and the short app name is the
                // only argument.
                toastMsg = String.format(context.getString(ResourceIds.StringRes.ws_acenter_toast_device_admin), context.getString(ResourceIds.StringRes.app_short_name));
                break;
            case USER_BEING_TRACKED:
                String parsedString = context.getString(ResourceIds.StringRes.ws_user_being_tracked_toast);
                String[] parsedArray = {stateManager.getEnrolledPhoneNumber()};

                // The enrolled phone number is the single argument; StateManager supplies it at
                // the time of the call.
                toastMsg = StringFormatter.format(parsedString, parsedArray);
                break;
            default:
                break;
        }
        return toastMsg;
    }

    /**
     * showKeyboard
     * @param context Context
     * @param etInput EditText
     */
    public static void showKeyboard(Context context, EditText etInput) {
        // A null context does nothing. With a non-null context, the keyboard is requested only
        // when the configuration reports no hardware keys.
        if (context != null) {
            // Only pull up the soft keyboard when there is no hardware keyboard
            if (context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so the input method may
                // decline.
                imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

   /**
    * show Toast 
    * @param context Context
    * @param id ToastID
    * @param duration int
    */
    public static void showToast(Context context, Constants.ToastID id, int duration) {
        // The ToastID is turned into text first and handed to showLongToast, so the duration is in
        // milliseconds rather than a Toast.LENGTH constant.
        String toastMsg = getToastMessage(context, id);
        showLongToast(context, toastMsg, duration);
    }

    /**
     * Show a toast on the screen for the specified duration.
     * @param context
     * @param msg
     * @param duration: duration is in milliseconds
     */
     public static void showLongToast(Context context, String msg, int duration)
     {
         if (Log2.isLoggable("DisplayUtils", Log.DEBUG))
         {
             Log2.debug("DisplayUtils", "Showing a long toast, msg = " + msg);
             Log2.debug("DisplayUtils", "Showing a long toast, duration = " + duration);
         }
         // Sleep between re-shows inside the background loop, set just under the platform's
         // long-toast display time so the toast does not visibly disappear.
         final int DEFAULT_DURATION = 1850;  // actual duration of the toast
         
         // The first show happens on the caller's thread before the background task starts.
         final ToastFactory.ToastApi toast = ToastFactory.createWithText(context, msg, Toast.LENGTH_LONG);
         toast.show();
         
         // re-show the toast until the requested duration has passed
         Runnable r = new Runnable() {

            public void run() {
                long start = System.currentTimeMillis();
               // Re-shows until duration milliseconds have passed. For duration 5000, it shows at
               // about 0, 1850 and 3700 ms, then exits at about 5550 ms, for four shows in total
               // with the first one above. A duration of 0 or less skips the loop, leaving only
               // the first show.
               while (System.currentTimeMillis() - start < duration) {
                   toast.show();
                   try {
                    // An interrupt only ends the current sleep early; the loop keeps running until
                    // the time check fails.
                    Thread.sleep(DEFAULT_DURATION);  
                } catch (InterruptedException e) {
                }
               }

            }
         };

         // TaskExecutor runs the loop off the calling thread, so showLongToast returns right away.
         TaskExecutor.execute(r);
     }

}

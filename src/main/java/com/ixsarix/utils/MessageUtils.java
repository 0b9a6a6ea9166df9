/*
 * Builds and shows user-facing messages: OK dialogs picked by a dialog ID, free-text dialogs,
 * toasts that can be re-shown to stay up longer, and red styling on input fields with errors.
 * Dialog and toast text comes from string resources, filled with the application name, email or
 * config values through StringFormatter. Static fields carry state between calls:
 * showDialogDeferred sets showDialogs so that showDialog stores its title and message instead of
 * showing them, and showFieldError saves a field's look for clearFieldError to restore later. Each
 * showDialog call also records its dialog ID in lastDialogType.
 */
package com.ixsarix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.DialogBuilder;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.AppConfigStore;

public class MessageUtils
{
	/**
	 * Holds the background of the last field passed to showFieldError so clearFieldError can put
	 * it back; only one value is kept, so it always comes from the latest showFieldError call.
	 */
	static private Drawable savedBackground = null;

	/**
	 * Holds the text colors of the last field passed to showFieldError, kept the same way as
	 * savedBackground and read by clearFieldError.
	 */
	static private ColorStateList savedTextColors = null;

	/**
	 * Set on every dialog from showDialog and showMessageDialog so the search key does nothing
	 * while the dialog is up.
	 */
	public final static DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {

		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes the search key; returning false for every other key leaves
			// it to the dialog's normal handling, so back still works.
			if (KeyEvent.KEYCODE_SEARCH == keyCode) {
				return true;
			}

			return false;
		}
	};
	
	
	/**
	 * Written at the start of each showDialog call, before any early return, so it holds the last
	 * type asked for even when no dialog appeared.
	 */
	public static Constants.DialogID lastDialogType = Constants.DialogID.OK;
	public static Constants.DialogID defaultDialogType = Constants.DialogID.OK;
	
	/**
	 * Passed as-is to StringFormatter.formatTrialInfo with the day count, so the order of these
	 * four IDs is the order that method receives.
	 */
	private static final int[] trialInfoStringIds = new int[] {
			ResourceIds.StringRes.ws_payment_trial_info_days,
			ResourceIds.StringRes.ws_payment_trial_info_1day,
			ResourceIds.StringRes.ws_payment_trial_info_today,
			ResourceIds.StringRes.ws_payment_trial_info_expired,
		};
	
	/**
	 * Read by showDialog to choose between showing a dialog and storing its text; only
	 * showDialogDeferred changes it, and it sets it back to true right after the call.
	 */
	private static boolean showDialogs = true;
	/**
	 * Written by showDialog only when showDialogs is false, then read back by showDialogDeferred.
	 */
	private static String  deferredTitle = "";
	private static String  deferredMessage = "";
	
	/**
	 * Turns a dialog ID into a message and title, builds a single-OK dialog wired to the listener,
	 * and shows it, or only stores its text when showDialogs is false. The title starts as the
	 * application name, and cases that don't set it keep that. Returns null for DISCLAIMER_0 or
	 * when show() throws; when showing is turned off it returns the built dialog unshown.
	 */
	static public Dialog showDialog(Context c, Constants.DialogID dialogType, DialogInterface.OnClickListener listener)
	{
		if (Log2.isLoggable("MessageUtils", Log.DEBUG))
		{
			Log2.debug("MessageUtils", "Showing dialog - " + dialogType.toString());
		}
		lastDialogType = dialogType;

        // Fetched once here because the PIN_TEMP_SENT, TELCO_NOT_SUPPORTED and PAYMENT_TRIAL_INFO
        // cases read it.
        ConfigManager configManager = ConfigManager.getInstance(c);
		
		String strMsg = "";
		String strTitle = AppConfigStore.getInstance(c).getApplicationName();
		switch (dialogType)
		{
			case ERROR_NO_INTERNET:
				strMsg = c.getResources().getString (
						ResourceIds.StringRes.ws_activation_sms_error_timeout);
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case NO_BUDDY_NUM:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_no_buddy_num_error_msg);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_no_buddy_num_error_title);
				break;

			case GENERAL_INPUT_ERROR:
				strMsg = "";
				strTitle = c.getResources().getString(ResourceIds.StringRes.ws_banner_error_message_plural);
				break;
				
			case MSISDN_ZERO_PREFIX:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_zero_prefix_error_msg);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_format_error_title);
				break;
				
			case MSISDN_ERROR:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_format_error_msg);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_format_error_title);
				break;
				
			// The title is set to an empty string here rather than left as the application name.
			case MSISDN_MISMATCH:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_mismatch);
				strTitle = "";
				break;

			case PIN_SMS_DESCRIPTION:
			{
				// Get app-name for msg -
				String appName = AppConfigStore.getInstance(c).getApplicationName();
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_sms_description_msg);
				// Puts the application name into the placeholder of the resource text;
				// PIN_SMS_NOT_ACCEPTED below does the same.
				strMsg = StringFormatter.format(strMsg, new String[]{appName});
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_sms_description_title);
				break;
			}

			case PIN_SMS_NOT_ACCEPTED:
			{
				// Get app-name for msg -
				String appName = AppConfigStore.getInstance(c).getApplicationName();
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_sms_not_accepted_msg);
				strMsg = StringFormatter.format(strMsg, new String[]{appName});
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_sms_not_accepted_title);
				break;
			}

			case PIN_FORMAT_ERROR:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_msg);
				strTitle = c.getString(ResourceIds.StringRes.ws_banner_error_message);
				break;

			case PIN_INCORRECT:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_incorrect_msg);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_incorrect_title);
				break;

			case PIN_OLD_INCORRECT:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_change_pin_old_pin_incorrect);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_title);
				break;

			case PIN_CHANGE_MISMATCH:
				strMsg = "";
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_title);
				break;

			case CHANGE_PIN_MISMATCH:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_change_pin_new_pins_match_error);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_title);
				break;

			case CHANGE_PIN_FORMAT_ERROR:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_msg);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_title);
				break;

			case PIN_TEMP_EXPIRED:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_temp_expired_msg);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_temp_expired_title);
				break;

			case PIN_TEMP_SENT:
			{
				// Turns the validity period from milliseconds into whole minutes by integer
				// division; for example 900000 gives "15" and 90000 gives "1".
				String tempPinValidityPeriod =
					"" + (configManager.getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD)) / (60 * 1000);
				// Get email for msg -
				String email = AppConfigStore.getInstance(c).getEmail(true, false);
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_temp_sent_msg);
				// The email fills the first placeholder and the minute count the second.
				strMsg = StringFormatter.format(strMsg, new String[]{email, tempPinValidityPeriod});
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_temp_sent_title);
				break;
			}

			case PIN_TEMP_INVALID_SIM:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_temp_invalid_sim);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_temp_error);
				break;

			case SIM_IMSI_ADDED:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_sim_imsi_added_msg);
				strTitle = c.getResources().getString (ResourceIds.StringRes.ws_sim_imsi_added_title);
				break;

			case ERROR_INVALID_SIM_STATE:
				strMsg = c.getResources().getString(ResourceIds.StringRes.ws_error_invalid_sim_state);
				strTitle = c.getResources().getString(ResourceIds.StringRes.ws_activation_error_title);
				break;

			// Only the message is set, so the title stays the application name.
			case ERROR_EXPORT_COMPLIANT_BLOCK:
				strMsg = c.getResources().getString(ResourceIds.StringRes.ws_error_export_compliant_block);
				String appName = AppConfigStore.getInstance(c).getApplicationName();
				strMsg = StringFormatter.format(strMsg, new String[]{appName});
				break;

			case TELCO_NOT_SUPPORTED:
				String telco = "";
				// If the lookup throws UseConfigSpecificMethod, telco stays empty and the message
				// below is formatted with an empty second value.
				try {
					telco = configManager.getConfig(ConfigManager.Configuration.ALLOW_TELCO).getValue();
				} catch (UseConfigSpecificMethod ucsm) {
					// not suppose to come here
				}
				strMsg = c.getString(ResourceIds.StringRes.ws_telco_not_supported);
				String name = AppConfigStore.getInstance(c).getApplicationName();
				strMsg = StringFormatter.format(strMsg, new String[]{name, telco});
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;

			case DISCLAIMER_0:
				// No dialog is built or shown for this type, and callers get null; lastDialogType
				// has already been set.
				return null;

			case PAYMENT_UPDATE_SUCCESS:
				strMsg = c.getString(ResourceIds.StringRes.ws_payment_update_success);
				// The whole text built by getLicenseMessage goes into the placeholder of the
				// success message.
				strMsg = StringFormatter.format(strMsg, new String[]{getLicenseMessage(c)});
				break;

			case PAYMENT_TRIAL_INFO:
			{
				boolean isLocalCheck = configManager.isLocalCheck();
				long timeTillExpiration = AppConfigStore.getInstance(c).getTimeTillExpiration(false);
				long daysTillExpiration = 0;
				// A negative time leaves the day count at 0.
				if(timeTillExpiration >= 0)
				{
					// Round up to whole days
					daysTillExpiration = (timeTillExpiration + 86400000L - 1L)/86400000L;
				}
				strMsg = StringFormatter.formatTrialInfo(c, trialInfoStringIds, isLocalCheck, daysTillExpiration);
				break;
			}

			case PAYMENT_CHECK_ERROR:
				strMsg = c.getString(ResourceIds.StringRes.ws_payment_update_error);
				break;

			case INVALID_EMAIL:
				strMsg = "";
				strTitle = c.getString(ResourceIds.StringRes.ws_banner_error_message);
				break;

			case INVALID_PASSWORD:
				strMsg = "";
				strTitle = c.getString(ResourceIds.StringRes.ws_banner_error_message);
				break;
				
			case PASSWORD_MISMATCH:
				strMsg = c.getString(ResourceIds.StringRes.ws_password_mismatch);
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case INVALID_DATA_ENTERED:
				strMsg = "";
				strTitle = c.getString(ResourceIds.StringRes.ws_banner_error_message);
				break;
		
			case C2DM_SUCCESS:
				strMsg = c.getString(ResourceIds.StringRes.ws_c2dm_success);			
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case C2DM_SERVICE_NOT_AVAILABLE_ERROR:
				strMsg = c.getString(ResourceIds.StringRes.ws_c2dm_service_not_available_error);			
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case C2DM_ACCOUNT_MISSING_ERROR:
				strMsg = c.getString(ResourceIds.StringRes.ws_c2dm_account_missing_error);			
				// strTitle still holds the starting application name here, so that is what fills
				// the placeholder before the title is set.
				strMsg = StringFormatter.format(strMsg, new String[]{strTitle});
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case C2DM_AUTHENTICATION_FAILED_ERROR:
				strMsg = c.getString(ResourceIds.StringRes.ws_c2dm_authentication_failed_error);			
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case C2DM_TOO_MANY_REGISTRATIONS_ERROR:
				strMsg = c.getString(ResourceIds.StringRes.ws_c2dm_too_many_registrations_error);			
				strTitle =  AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case C2DM_INVALID_SENDER_ERROR:
				strMsg = c.getString(ResourceIds.StringRes.ws_c2dm_invalid_sender_error);			
				strTitle =AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case C2DM_PHONE_REGISTRATION_ERROR:
				strMsg = c.getString(ResourceIds.StringRes.ws_c2dm_phone_registration_error);			
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case C2DM_TIMEOUT_ERROR:
				strMsg = c.getString(ResourceIds.StringRes.ws_c2dm_timeout_error);			
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;	
				
			case BETA_WELCOME_PROMPT:
				strMsg = c.getString(ResourceIds.StringRes.ws_beta_welcome_prompt);
				strTitle = AppConfigStore.getInstance(c).getApplicationName();
				break;
				
			case ANDROID_VERSION_NOT_SUPPORTED:
				strMsg = c.getString(ResourceIds.StringRes.ws_android_version_not_supported);
				strMsg = StringFormatter.format(strMsg, new String[]{AppConfigStore.getInstance(c).getApplicationName()});
				break;	
				
			case CLEARED_DATA:
				strMsg = c.getString(ResourceIds.StringRes.ws_cleared_data);
				strMsg = StringFormatter.format(strMsg, new String[]{AppConfigStore.getInstance(c).getApplicationName()});
				break;
			case BUDDY_NUM_NO_CC_ERROR:	
				strMsg = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_no_cc_error_msg);			
				strTitle = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_no_cc_error_title);
				break;
				
			case BUDDY_CONTACT_NUMBER_EMPTY:
				strMsg = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_contact_empty);			
				strTitle = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_no_cc_error_title);
				break;

			case BUDDY_CONTACT_NUMBER_EXIST:
				strMsg = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_contact_exist);			
				strTitle = c.getResources().getString(ResourceIds.StringRes.ws_buddy_duplicate_num_error_title);
				break;
				
			case FORGOT_WS_PIN:
			{
				strTitle = c.getString(ResourceIds.StringRes.ws_activation_forgot_email_header_title);
				strMsg = c.getString(ResourceIds.StringRes.ws_pinmanager_forgot_pin_msg);
				String email = StateManager.getInstance(c).getUserEmail();
				// When the stored email has two characters or fewer, for example "" or "a@",
				// BuddyUtils' default contact is shown in its place.
				strMsg = StringFormatter.format(strMsg, new String[]{((email.length() <=2) ? BuddyUtils.getDefaultContact(c) : email) });
				break;
			}

			case BUDDY_MAX_ERROR:
				strMsg = c.getResources().getString (ResourceIds.StringRes.ws_buddy_max_error_msg);
				break;
				
			case RESET_MMS_SERVER_SUCCESS_CLIENT_SUCCESS:
			    strMsg = c.getString(ResourceIds.StringRes.ws_reset_mms_server_success_client_success);			
				strMsg = StringFormatter.format(strMsg, new String[] {  AppConfigStore.getInstance(c).getApplicationName() });
				break;
				
			case RESET_MMS_SERVER_FAIL_CLIENT_SUCCESS:
				strMsg = c.getString(ResourceIds.StringRes.ws_reset_mms_server_fail_client_success);			
				strMsg = StringFormatter.format(strMsg, new String[]{  AppConfigStore.getInstance(c).getApplicationName() });
				break;

			// Types with no case get an empty message under the application name title.
			default:
				strMsg = "";
		}

		if (Log2.isLoggable("MessageUtils", Log.DEBUG))
		{
			Log2.debug("MessageUtils", "strMsg = " + strMsg);
		}

		Dialog dialog = null;
		// Every dialog here has one OK button that calls the given listener; the 0 passed here
		// differs from the 1 used by showMessageDialog and createDialog.
		Dialog dialogBuilder = new DialogBuilder.Builder(c)
						.setMessage(strMsg)
						.setTitle(strTitle)
						.setPositiveButton(ResourceIds.StringRes.ok_string, 0, listener)
						.create();
		dialog = dialogBuilder;
		dialog.setOnKeyListener(searchKeyListener);
		try {
			// When showing is off, the text goes into the deferred fields for showDialogDeferred
			// to read, and the unshown dialog is still returned.
			if (showDialogs)
				dialog.show();
			else {
				deferredTitle = strTitle;
				deferredMessage = strMsg;
			}
		} catch (Exception e) {
			// A failed show is logged and null is returned instead of a dialog that never
			// appeared.
			Log2.error("MessageUtils", "exception raised ", e);
			dialog = null;
		}

        return dialog;
	}

	/**
	 * Calls showDialog with showDialogs set to deffer and then sets it back to true. When deffer
	 * is false nothing is shown, and the stored title and message are written into tvTitle and
	 * tvMsg; tvMsg is used whenever tvTitle is non-null. Returns whatever showDialog returns.
	 */
	static public Dialog showDialogDeferred(Context c, Constants.DialogID dialogType, DialogInterface.OnClickListener listener, boolean deffer, TextView tvTitle, TextView tvMsg)
	{
		showDialogs = deffer;
		Dialog d = showDialog(c, dialogType, listener);
		// Setting the flag back right away keeps later showDialog calls from other callers showing
		// their dialogs as usual.
		showDialogs = true;
		if (!deffer && tvTitle != null) {
			tvTitle.setText(deferredTitle);
			tvMsg.setText(deferredMessage);
		}
		return d;
	}

	/**
	 * Same as showDialog but with the caller's own title and message and no lookup by ID; it
	 * always tries to show the dialog and returns null if show() throws.
	 */
	static public Dialog showMessageDialog(Context c, String title, String msg, DialogInterface.OnClickListener listener)
	{
		Dialog dialog = null;
		Dialog dialogBuilder = new DialogBuilder.Builder(c)
						.setMessage(msg)
						.setTitle(title)
						.setPositiveButton(ResourceIds.StringRes.ok_string, 1, listener)
						.create();
		dialog = dialogBuilder;
		dialog.setOnKeyListener(searchKeyListener);
		try {
			dialog.show();
		} catch (Exception e) {
			Log2.error("MessageUtils", "exception raised ", e);
			dialog = null;
		}
        return dialog;
	}

	/**
	 * Builds the license line from the application name and license name, then changes it by
	 * license type. Type 3 appends a days-left line, types 2 and 4 keep the line as it is, and any
	 * other type replaces it with an expiry message picked by the remaining days.
	 */
	public static String getLicenseMessage(Context context) {
        ConfigManager configManager = ConfigManager.getInstance(context);
		String appName = StateManager.getInstance(context).getApplicationName();
		String message = "";
		message = StringFormatter.format(context.getString (ResourceIds.StringRes.ws_payment_current_license),
									 new String[]{ appName, configManager.getLicenseName() } );

		int licType = ConfigManager.getInstance(context).getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);
		// Read before the branch, although only type 3 and the last branch use it.
		int expiry = configManager.getRemainingDays(false);
		if (licType == 3 ) {
			String days =  ""+ expiry;
			
			message += StringFormatter.format(context.getString (ResourceIds.StringRes.ws_payment_days_left),
					new String[]{ days } );
		}
		else if (licType == 2 || licType == 4){
			// License types 2 and 4 keep the current license message
		}
		else
		{
			// Zero or a negative day count gives the expired text; for example expiry -2 and
			// expiry 0 both land here.
			if(expiry <=0)
			{
				message = context.getString (ResourceIds.StringRes.ws_payment_expired_message);
			}
			else if (expiry==1)
			{
				message = context.getString (ResourceIds.StringRes.ws_payment_expire_message_1);
			}
			else
			{
				// Any count of 2 or more is passed as a format argument to getString; for example
				// 5 fills the resource's placeholder with 5.
				message = context.getString (ResourceIds.StringRes.ws_payment_expire_message_more, expiry);
			}
		}
		return message;
    }

	/**
	 * Wraps Activity.showDialog so that an exception from it is logged and does not reach the
	 * caller.
	 */
	static public void showActivityDialog(Activity activity, int dialogId) {
		try {
			activity.showDialog(dialogId);
		} catch (Exception e) {
			Log2.error("MessageUtils", "exception raised ", e);
		}
	}

	/**
	 * Marks a field as wrong: it saves the field's background and text colors in the static
	 * fields, then gives it a red border, black text and an exclamation icon on the right. The
	 * label, if given, turns red and becomes visible. Either argument may be null, and then that
	 * part is skipped.
	 */
	static public void showFieldError(Activity activity, EditText errorEditText, TextView errorTextView )
	{
		if(errorEditText!=null)
		{
		    // Saved before it is replaced so that clearFieldError can restore it; a second call
		    // before clearing overwrites the saved values.
		    savedBackground =  errorEditText.getBackground();
			errorEditText.setBackgroundDrawable(activity.getResources().getDrawable(ResourceIds.DrawableRes.ws_border_red));
			savedTextColors = errorEditText.getTextColors();
			errorEditText.setTextColor(activity.getResources().getColor(ResourceIds.ColorRes.black));
			errorEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceIds.DrawableRes.error_exclamation, 0);
		}
		if(errorTextView!=null)
		{
			errorTextView.setTextColor(Color.RED);
			errorTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the text from getToastMessage once with Toast.LENGTH_LONG; an ID with no text there
	 * gives an empty toast.
	 */
	static public void showToast(Context context, Constants.ToastID toastId) {			
			ToastFactory.ToastApi toast = ToastFactory.createWithText(context, getToastMessage(context, toastId), Toast.LENGTH_LONG);			
			toast.show();	
	}
	
	/**
	 * Gets the text from getToastMessage, then lets showLongToast keep it on screen for about
	 * duration milliseconds.
	 */
	static public void showToastWithDuration(Context context, Constants.ToastID toastId, final int duration) {			
		String msg = getToastMessage(context, toastId);
		showLongToast(context, msg, duration);
	}	
	
	/**
	 * Shows the toast once, then hands a task to TaskExecutor that keeps showing it again until
	 * duration milliseconds pass from the task's start.
	 */
	static public void showLongToast(Context context, String msg, final int duration) {
		if (Log2.isLoggable("MessageUtils", Log.DEBUG))
		{
			Log2.debug ("MessageUtils", "Showing a long toast, msg = "+msg);
			Log2.debug ("MessageUtils", "Showing a long toast, duration = "+duration);
		}
		final ToastFactory.ToastApi toast = ToastFactory.createWithText(context, msg, Toast.LENGTH_LONG);			
		toast.show();
		
		// Re-show the toast until the requested duration has passed
	    TaskExecutor.execute(new Runnable() {			
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				// Checks the time before each show; with duration 5000 the loop shows at about 0,
				// 1850 and 3700 ms and stops at the 5550 check, after the first show outside the
				// loop.
				while (System.currentTimeMillis() - startTime < duration) {					
					toast.show();
					try {
						// Waits 1850 ms between shows; an interrupt ends only that wait, and the
						// loop goes on until the time runs out.
						Thread.sleep(1850);
					}
					catch (InterruptedException e) {}
				}
			}			
		});	
	}
	
	/**
	 * Undoes showFieldError: it removes the compound icons and puts back the saved background and
	 * text colors when they exist, then hides the label and makes its text white. errorEditText
	 * must be non-null since it is used without a check; errorTextView may be null.
	 */
	static public void clearFieldError(EditText errorEditText, TextView errorTextView)
	{   
		errorEditText.setCompoundDrawables(null, null, null, null);
		// The saved values are not cleared, so a later call restores the same ones again.
		if (savedBackground != null) {
			errorEditText.setBackgroundDrawable(savedBackground);
		}
		if (savedTextColors != null) {
			errorEditText.setTextColor(savedTextColors);
		}
		if(errorTextView!=null)
		{
			errorTextView.setTextColor(Color.WHITE);
			errorTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds, but does not show or attach the search key listener to, a one-button dialog for a
	 * smaller set of dialog IDs; the caller must show it. The title starts as StateManager's
	 * application name. Some IDs differ from showDialog: PIN_FORMAT_ERROR has no message here and
	 * INVALID_EMAIL uses a different title resource.
	 */
	static public Dialog createDialog(Context c, Constants.DialogID dialogType, DialogInterface.OnClickListener listener) {
		String strMsg = "";
		String strTitle = "";
		String appName = "";

		StateManager stateManager = StateManager.getInstance(c);
		appName = stateManager.getApplicationName();
		strTitle = appName;

		switch (dialogType) {

		case GENERAL_INPUT_ERROR:
			strMsg = "";
			strTitle = c.getResources().getString(ResourceIds.StringRes.ws_banner_error_message_plural);
			break;
			
		case MSISDN_ZERO_PREFIX:
			strMsg = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_zero_prefix_error_msg);
			strTitle = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_format_error_title);
			break;
			
		case MSISDN_ERROR:
			strMsg = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_format_error_msg);
			strTitle = c.getResources().getString (ResourceIds.StringRes.ws_msisdn_format_error_title);
			break;

		case PIN_FORMAT_ERROR:
			strMsg = "";
			strTitle = c.getString(ResourceIds.StringRes.ws_banner_error_message);
			break;

		case PIN_CHANGE_MISMATCH:
			strMsg = "";
			strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_title);
			break;

		case CHANGE_PIN_MISMATCH:
			strMsg = c.getResources().getString (ResourceIds.StringRes.ws_change_pin_new_pins_match_error);
			strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_title);
			break;

		case CHANGE_PIN_FORMAT_ERROR:
			strMsg = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_msg);
			strTitle = c.getResources().getString (ResourceIds.StringRes.ws_pin_format_error_title);
			break;

		case INVALID_EMAIL:
			strMsg = "";
			strTitle = c.getString(ResourceIds.StringRes.ws_enter_email_not_valid);
			break;
			
		case BUDDY_NUM_NO_CC_ERROR:	
			strMsg = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_no_cc_error_msg);			
			strTitle = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_no_cc_error_title);
			break;
		
		case BUDDY_CONTACT_NUMBER_EMPTY:
			strMsg = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_contact_empty);			
			strTitle = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_no_cc_error_title);
			break;

		case BUDDY_CONTACT_NUMBER_EXIST:
			strMsg = c.getResources().getString(ResourceIds.StringRes.ws_buddy_num_contact_exist);			
			strTitle = c.getResources().getString(ResourceIds.StringRes.ws_buddy_duplicate_num_error_title);
			break;
			
		case NOT_MOBILE_NUM:
			// The name is read again here although appName already holds the same call's result
			// from above.
			appName = stateManager.getApplicationName();
			strMsg = c.getResources().getString (ResourceIds.StringRes.ws_buddy_num_not_mobile_msg);
			strMsg = StringFormatter.format(strMsg, new String[]{appName});
			strTitle = c.getResources().getString (ResourceIds.StringRes.ws_buddy_num_not_mobile_title);
			break;
			
		case BUDDY_MAX_ERROR:
			strMsg = c.getResources().getString (ResourceIds.StringRes.ws_buddy_max_error_msg);
			break;
			
		case BUDDY_MIN_ERROR:
			appName = stateManager.getApplicationName();
			strMsg = c.getResources().getString (ResourceIds.StringRes.ws_buddy_min_error_msg);
			strMsg = StringFormatter.format(strMsg, new String[]{appName});
			strTitle = c.getResources().getString (ResourceIds.StringRes.ws_buddy_min_error_title);
			break;
			
		case INVALID_COUNTRY_CODE:
			strMsg = c.getString(ResourceIds.StringRes.ws_activation_error_invalid_country_code);
			break;
			
		// Unlisted types give an empty message under the application name title.
		default:
			strMsg = "";
			break;
		}

		Dialog dialogBuilder = new DialogBuilder.Builder(c)
				.setMessage(strMsg).setTitle(strTitle)
				.setPositiveButton(ResourceIds.StringRes.ok_string, 1, listener)
				.create();
		return dialogBuilder;
	}
	
	/**
	 * Maps a toast ID to its text, filling placeholders with the user's email or the application
	 * name; IDs with no case return an empty string.
	 */
	public static String getToastMessage(Context context, Constants.ToastID toastID) {
		String msg = "";
		StateManager stateManager = StateManager.getInstance(context);
		String appName = stateManager.getApplicationName();
		switch (toastID) {
				
			case PHONE_NUM_VERIFIED:
				msg = context.getString(ResourceIds.StringRes.ws_activation_msisdn_verification_success);
				break;

			case EMAIL_DUPLICATE:
				String email = stateManager.getUserEmail();
				msg = context.getString (ResourceIds.StringRes.ws_email_duplicate_error);
				msg = StringFormatter.format(msg, new String[]{ email });
				break;
				
			case EMAIL_INVALID:
				email = stateManager.getUserEmail();
				 msg = context.getString (ResourceIds.StringRes.ws_email_invalid_error);
				 msg = StringFormatter.format(msg, new String[]{appName, email });							
				break;
			case ACENTER_DEVICE_ADMIN:
				// Uses String.format rather than StringFormatter, so the resource's placeholder
				// must be in Java format syntax, and it is filled with the short app name
				// resource.
				msg = String.format(context.getString(ResourceIds.StringRes.ws_acenter_toast_device_admin),
						context.getString(ResourceIds.StringRes.app_short_name));
				break;
			case USER_BEING_TRACKED:
				msg = context.getString(ResourceIds.StringRes.ws_user_being_tracked_toast);
				msg = StringFormatter.format(msg, new String[]{ stateManager.getApplicationName() });
				break;	
			case NO_DATA_TO_BACKUP:
				msg = context.getString(ResourceIds.StringRes.ws_backup_no_data_to_backup);
				break;
			case BACKUP_BEFORE_WIPE_COMPLETED:
				msg = context.getString(ResourceIds.StringRes.ws_backup_all_data_completed);
				break;
			case WIPE_COMPLETED:
				msg = context.getString(ResourceIds.StringRes.ws_wipe_all_data_completed);
				break;
			case BACKUP_UNSUCCESSFUL:
				msg = context.getString(ResourceIds.StringRes.ws_backup_unsuccessful);
				break;
			case WIPE_CANCELLED:
				msg = context.getString(ResourceIds.StringRes.ws_wipe_cancelled);
			    break;
			case RESET_MMS_SERVER_ERROR:
				msg = context.getString(ResourceIds.StringRes.ws_reset_mms_server_error);
				break;
		}
		return msg ;
	}
}

/*
 * Builds the app's alert dialogs for PIN, connectivity and SIM problems, and marks a text field as
 * holding invalid input. createDialog chooses a title, a message, a button label and a cancel flag
 * for a dialog ID, and takes most message text from getDialogMessage. It then builds an AppDialog
 * with the shared search-key listener and either shows it at once or, when showing is deferred,
 * keeps its title and message in static fields. highlightInvalidInput saves the field's background
 * and text colours in static fields before it replaces them, so all callers share that saved
 * state.
 */
package com.zenrivio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.AppDialog;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.BuddyUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.StringFormatter;

public class DisplayUtils {

    /**
     * Holds the background and text colours of the field most recently passed to
     * highlightInvalidInput; each call overwrites them, so only the latest field's original look
     * is kept.
     */
    private static Drawable savedBackground = null;
    private static ColorStateList savedTextColors = null;
    /**
     * Attached to every dialog that createDialog builds. Returning true for the search key
     * consumes it before the dialog's own key handling runs. Any other key returns false and is
     * handled as usual.
     */
    public final static DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_SEARCH == keyCode) { // consume search
                return true;
            }
            return false;
        }
    };

    /**
     * lastDialogId is written at the start of each createDialog call, before the dialog is built,
     * so it changes even when showing later fails.
     */
    public static Constants.DialogID lastDialogId = Constants.DialogID.OK;
    public static Constants.DialogID pendingDialogId = Constants.DialogID.OK;
    /**
     * When false, createDialog builds the dialog without showing it and stores only its title and
     * message in pendingTitle and pendingMessage.
     */
    private static boolean showImmediately = true;
    private static String pendingTitle = "";
    private static String pendingMessage = "";

    /**
     * Creates a dialog for the specified dialog type and shows it unless showing is deferred
     */
    public static Dialog createDialog(Context context, Constants.DialogID id,
                                             DialogInterface.OnClickListener listener) {
        // Starts as cancellable, but every branch below except PIN_TEMP_SENT sets it to false, the
        // default branch included, so PIN_TEMP_SENT is the only cancellable dialog.
        boolean isCancellable = true;
        if (Log2.isLoggable("DisplayUtils", Log.DEBUG)) {
            Log2.debug("DisplayUtils", "Showing dialog - " + id.toString());
        }
        lastDialogId = id;

        ConfigManager configManager = ConfigManager.getInstance(context);
        StateManager stateManager = StateManager.getInstance(context);
        // The button reads OK unless the branch changes it; PIN_TEMP_SENT and FORGOT_WS_PIN switch
        // it to the close label.
        int bttnResourceID = ResourceIds.StringRes.ok;
        // This state-manager title is kept by ERROR_NO_INTERNET and by any ID that falls to the
        // default branch.
        String strTitle = stateManager.getDialogTitle();
        String strMsg = "";

        // Most cases pair getDialogMessage text with a fixed title resource. An ID without its own
        // case keeps an empty message and the fallback title, even when getDialogMessage has text
        // for it, as it does for ERROR_INVALID_SIM_STATE.
        switch (id) {
            case PIN_TEMP_INVALID_SIM:
                strMsg = getDialogMessage(context, id);
                strTitle = context.getResources()
                        .getString(ResourceIds.StringRes.ws_pin_temp_error);
                isCancellable = false;
                break;

            case ERROR_NO_INTERNET:
                strMsg = getDialogMessage(context, id);
                strTitle = stateManager.getDialogTitle();
                isCancellable = false;
                break;

            case PIN_FORMAT_ERROR:
                strMsg = getDialogMessage(context, id);
                strTitle = context.getString(ResourceIds.StringRes.ws_banner_error_message);
                isCancellable = false;
                break;

            case PIN_INCORRECT:
                strMsg = getDialogMessage(context, id);
                strTitle = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_incorrect_title);
                isCancellable = false;
                break;

            case PIN_OLD_INCORRECT:
                strMsg = getDialogMessage(context, id);
                strTitle = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_format_error_title);
                isCancellable = false;
                break;

            // getDialogMessage returns an empty string for this ID, so this dialog shows a title
            // and no message text.
            case PIN_CHANGE_MISMATCH:
                strMsg = getDialogMessage(context, id);
                strTitle = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_format_error_title);
                isCancellable = false;
                break;

            case CHANGE_PIN_MISMATCH:
                strMsg = getDialogMessage(context, id);
                strTitle = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_format_error_title);
                isCancellable = false;
                break;

            case CHANGE_PIN_FORMAT_ERROR:
                strMsg = getDialogMessage(context, id);
                strTitle = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_format_error_title);
                isCancellable = false;
                break;

            case PIN_TEMP_EXPIRED:
                strMsg = getDialogMessage(context, id);
                strTitle = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_temp_expired_title);
                isCancellable = false;
                break;

            case PIN_TEMP_SENT:
                // validity period is stored in milliseconds, shown in minutes
                String val = "" + configManager.getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD) / (1000 * 60);
                String strBuddies = StateManager.getInstance(context).getBuddyNamesText(true, false);
                strMsg = context.getResources()
                        .getString(ResourceIds.StringRes.ws_forgot_pin_temp_sent_msg);
                // The template's placeholders are filled with the buddy names first and the minute
                // count second.
                strMsg = StringFormatter.format(strMsg, new String[]{
                        strBuddies, val
                });

                strTitle = context.getResources().getString(
                        ResourceIds.StringRes.ws_forgot_pin_temp_sent_title);

                bttnResourceID = ResourceIds.StringRes.btn_close;
                break;

            case FORGOT_WS_PIN:
                strTitle = context.getString(ResourceIds.StringRes.ws_activation_forgot_email_header_title);
                strMsg = context.getString(ResourceIds.StringRes.ws_pinmanager_forgot_pin_msg);
                String email = StateManager.getInstance(context).getUserEmail();
                // An email of two characters or fewer counts as absent, and the default contact
                // from BuddyUtils is put into the message in its place.
                strMsg = StringFormatter.format(strMsg, new String[]{(email.length() <= 2) ? BuddyUtils.getDefaultContact(context) : email});
                bttnResourceID = ResourceIds.StringRes.btn_close;
                isCancellable = false;
                break;

            default:
                isCancellable = false;
                break;
        }

        if (Log2.isLoggable("DisplayUtils", Log.DEBUG)) {
            Log2.debug("DisplayUtils", "strMsg = " + strMsg);
        }
        // The listener is attached to the single positive button; the 0 passed between the label
        // and the listener goes to the builder unchanged.
        AppDialog dialog = new AppDialog.DialogBuilder(context)
                .setMessage(strMsg).setCancelable(isCancellable)
                .setTitle(strTitle)
                .setPositiveButton(bttnResourceID, 0, listener)
                .create();
        dialog.setOnKeyListener(searchKeyListener);
        // Any exception from show() is logged and the method returns null, so callers have to
        // handle a null dialog.
        try {
            if (showImmediately) {
                dialog.show();
            } else {
                // In deferred mode the built dialog is returned unshown; keeping it and showing it
                // later is left to the caller.
                pendingTitle = strTitle;
                pendingMessage = strMsg;
            }
        } catch (Exception e) {
            Log2.error("DisplayUtils", "exception raised ", e);
            dialog = null;
        }
        return dialog;
    }

    /**
     * Returns the string for the given input dialog type
     */
    public static String getDialogMessage(Context context, Constants.DialogID id) {
        // Maps a dialog ID to its message resource. PIN_CHANGE_MISMATCH and every unlisted ID,
        // PIN_TEMP_SENT and FORGOT_WS_PIN among them, give an empty string; createDialog builds
        // the text for those two itself.
        String message = "";

        switch (id) {

            case PIN_CHANGE_MISMATCH:
                message = "";
                break;

            case PIN_INCORRECT:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_incorrect_msg);
                break;

            case PIN_OLD_INCORRECT:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_change_pin_old_pin_incorrect);
                break;

            case CHANGE_PIN_MISMATCH:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_change_pin_new_pins_match_error);
                break;

            case PIN_FORMAT_ERROR:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_format_error_msg);
                break;

            // This ID gets the same text as PIN_FORMAT_ERROR.
            case CHANGE_PIN_FORMAT_ERROR:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_format_error_msg);
                break;

            case PIN_TEMP_EXPIRED:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_temp_expired_msg);
                break;

            case PIN_TEMP_INVALID_SIM:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_temp_invalid_sim);
                break;

            case ERROR_NO_INTERNET:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_activation_sms_error_timeout);
                break;

            case ERROR_INVALID_SIM_STATE:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_error_invalid_sim_state);
                break;

            case DEVICE_LOCK_AIRPLANE_MODE_ON:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_error_airplane_mode_on);
                break;
                
            case INFO_PIN_CHANGE_SYNC_LATER:
                message = context.getResources().getString(
                        ResourceIds.StringRes.ws_pin_changed_sync_later);
                break;

            default:
                message = "";
                break;
        }

        return message;
    }

    /**
     * Calls Activity.showDialog with an integer dialog ID and logs any exception instead of
     * throwing it, so the caller is not told when showing fails.
     */
    public static void showDialogSafely(Activity act, int dialog) {
        try {
            act.showDialog(dialog);
        } catch (Exception e) {
            Log2.error("DisplayUtils", "exception raised ", e);
        }

    }

    /**
     * Either view may be null and is then left alone. The field gets a red border drawable, black
     * text and an exclamation icon.
     */
    public static void highlightInvalidInput(Context context, EditText inputBox, TextView errorMsg) {
        if (null != inputBox) {
            Resources resources = context.getResources();
            // A second call on a field that is already highlighted overwrites the saved original
            // with the red border.
            savedBackground = inputBox.getBackground();
            inputBox.setBackgroundDrawable(resources
                    .getDrawable(ResourceIds.DrawableRes.ws_border_red));
            savedTextColors = inputBox.getTextColors();
            inputBox.setTextColor(resources.getColor(ResourceIds.ColorRes.black));
            // The arguments are left, top, right and bottom resource IDs, and 0 means none. The
            // icon therefore goes on the right, and any other compound drawables on the field are
            // cleared.
            inputBox.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    ResourceIds.DrawableRes.error_exclamation, 0);
        }

        if (null != errorMsg) {
            // The error label is turned red and made visible; its text is not changed here.
            errorMsg.setTextColor(Color.RED);
            errorMsg.setVisibility(View.VISIBLE);
        }
    }
}

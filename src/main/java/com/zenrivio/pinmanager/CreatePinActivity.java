/*
 * Runs the screen where the user creates a new PIN by typing it twice. ensureRebuildTask looks up
 * the views and attaches text watchers, so it has to run after setContentView. The watchers enable
 * the submit button only when both fields pass the PINUtils format check. submitPin then checks
 * that the two entries match, checks the format again and checks the network. If all pass, it
 * sends a "UU" command carrying the PIN on a background task and stores the PIN once the server
 * gives a non-empty reply. The activity finishes with result 3 right after scheduling that task,
 * and the back key finishes it with result 4.
 */
package com.zenrivio.pinmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.DisplayUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.StateFlag;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

public class CreatePinActivity extends BaseActivity {
    private EditText enterPasswordEditText;
    private EditText confirmPasswordEditText;
    private Button submitButton;
    private static final String TAG = "CreatePinActivity";
    // Consumes the search key.
    public static final DialogInterface.OnKeyListener SEARCH_KEY_LISTENER =
            new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Returning true marks the search key as handled, so the dialog does nothing
                    // with it; every other key returns false and gets the dialog's default
                    // handling.
                    if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                        result = true;
                    }
                    return result;
                }
    };
    /**
     * submitPin writes this on the UI thread before it starts the background task; the task and
     * the response listener read it later.
     */
    private String pin = "";
    /**
     * Handed to the ServerInterface that is built at the start of the background task.
     */
    StateFlag serviceCallback = new StateFlag();
    /**
     * Holds the last views picked by showErrorBanner; a dialog id that the switch does not match
     * reuses these, which may still be null.
     */
    EditText errorEditText = null;
    TextView errorTextView = null;

    /**
     * Always calls setEnrollmentData, and calls CDCInitialize only when the IS_CDC_DRAWER_ENABLED
     * config flag is true; it is static, so no activity instance is needed.
     */
    public static void initCspForDrawer(Context context) {
        Log2.info(TAG, "Calling setEnrollmentData.");
        CSPUtility.invokeSetEnrollmentData(context);
        // call CDCInitialize if the drawer is enabled.
        boolean isDrawerEnabled = ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
        Log2.info(TAG, "For CDCInitialize: Is the drawer enabled? " + isDrawerEnabled);
        if (isDrawerEnabled) {
            CSPUtility.invokeCDCInitialize(context);
        }
    }

    /**
     * Checks run in a fixed order: mismatch, then format, then network. For example, "1234"
     * against "1235" shows the mismatch banner even though both are well formed.
     */
    private void submitPin(final Context _context) {
        String str = enterPasswordEditText.getText().toString();
        String str1 = confirmPasswordEditText.getText().toString();
        // compareTo returns 0 only for identical strings, so any difference in characters, or in
        // length, counts as a mismatch.
        if (str.compareTo(str1) != 0) {
            showErrorBanner(this, Constants.DialogID.CHANGE_PIN_MISMATCH);
        } else if (PINUtils.validatePinFormat(str) != PINUtils.PIN_CHECK.FORMAT_OK) {
            showErrorBanner(this, Constants.DialogID.CHANGE_PIN_FORMAT_ERROR);
        } else {

            final NetworkInfo.State networkState = CommonPhoneUtils.getNetworkState(CreatePinActivity.this);
            // When offline, dialog 3 is shown and the method returns before finishing, so the user
            // stays on the screen and can submit again.
            if (NetworkInfo.State.DISCONNECTED.equals(networkState)) {
                showDialog(3);
                return;
            }

            pin = str;
            TaskExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    final ServerInterface si = new ServerInterface(CreatePinActivity.this, true,
                            serviceCallback);
                    StateManager state = StateManager.getInstance(CreatePinActivity.this);
                    boolean c2dmTokenSentInUu = state.isC2dmTokenSentInUu();
                    // Drawer initialization runs only when the state manager reports false, and it
                    // runs before the UU command is built.
                    if (c2dmTokenSentInUu == false) {
                        initCspForDrawer(CreatePinActivity.this);
                    }
                    // The new PIN travels under key "p"; sendCommand returns at once and reports
                    // back through the listener.
                    Command command = CommandManager.getInstance(CreatePinActivity.this).createCommand("UU");
                    command.setKeyValue("p", pin);
                    CommandManager.getInstance(CreatePinActivity.this).sendCommand(command, new CommandListener() {
                        @Override
                        public void onError(Command[] commands, int errorCode) {

                        }

                        @Override
                        public void onResponse(Command[] commands, String status) {
                            // The stored user PIN changes only on a non-empty server reply.
                            // onError does nothing, so a failed send leaves the stored PIN
                            // unchanged.
                            if (!TextUtils.isEmpty(status)) {
                                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                                    Log2.debug(TAG, "server reply" + status);
                                }
                                final StateManager state1 = StateManager.getInstance(CreatePinActivity.this);
                                state1.setUserPinAndNotify(pin);
                            }

                        }
                    });
                }
            });

            // Runs right after the task is queued, so the activity closes without waiting for the
            // server; the task and the listener still use this activity as their context.
            setResult(3);
            finish();
        }
    }

    /**
     * Looks up views by id, so this only works after setContentView has inflated
     * activity_create_pin. The submit button starts out disabled until a watcher enables it.
     */
    private void ensureRebuildTask() {
        enterPasswordEditText = (EditText) findViewById(ResourceIds.IdRes.enter_password_edit_text);
        confirmPasswordEditText = (EditText) findViewById(ResourceIds.IdRes.confirm_password_edit_text);
        submitButton = (Button) findViewById(ResourceIds.IdRes.button_submit);
        // Enabling only needs both fields to be well formed, not equal; equality is checked in
        // submitPin. If this field is valid but the confirm field is not, focus moves to the
        // confirm field.
        enterPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String pin1 = enterPasswordEditText.getText().toString();
                if (PINUtils.validatePinFormat(pin1) != PINUtils.PIN_CHECK.FORMAT_OK) {
                    submitButton.setEnabled(false);
                } else {

                    pin1 = confirmPasswordEditText.getText().toString();
                    if (PINUtils.validatePinFormat(pin1) != PINUtils.PIN_CHECK.FORMAT_OK) {
                        submitButton.setEnabled(false);
                        confirmPasswordEditText.requestFocus();
                    } else {
                        submitButton.setEnabled(true);
                        submitButton.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Mirror of the first watcher: if this field is valid and the first is not, focus goes
        // back to the first field. If both are valid, the button is enabled and focused.
        confirmPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String pin = confirmPasswordEditText.getText().toString();
                if (PINUtils.validatePinFormat(pin) != PINUtils.PIN_CHECK.FORMAT_OK) {
                    submitButton.setEnabled(false);
                } else {

                    pin = enterPasswordEditText.getText().toString();
                    if (PINUtils.validatePinFormat(pin) != PINUtils.PIN_CHECK.FORMAT_OK) {
                        submitButton.setEnabled(false);
                        enterPasswordEditText.requestFocus();
                    } else {
                        submitButton.setEnabled(true);
                        submitButton.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin(CreatePinActivity.this);
            }
        });
    }

    /**
     * The looked-up message only decides whether to go on; if it is empty, no banner is shown. The
     * banner itself always shows the generic banner_error_message text.
     */
    public void showErrorBanner(final Context context, final Constants.DialogID id) {
        String msgStr = DisplayUtils.getDialogMessage(context, id);

        if (TextUtils.isEmpty(msgStr)) {
            Log2.debug(TAG, "Should not come here");
            return;
        }
        final View v;
        switch (id) {
        case CHANGE_PIN_MISMATCH:
            errorEditText = (EditText) findViewById(ResourceIds.IdRes.confirm_password_edit_text);
            errorTextView = (TextView) findViewById(ResourceIds.IdRes.pins_mismatch_error);
            break;
        case CHANGE_PIN_FORMAT_ERROR:
            errorEditText = (EditText) findViewById(ResourceIds.IdRes.enter_password_edit_text);
            errorTextView = (TextView) findViewById(ResourceIds.IdRes.pin_format_error_text);
            break;
        // Other ids leave the error fields as they were, so the highlight goes to the views from
        // the previous call.
        default:
            break;
        }
        // Marks the chosen field and its error text before the banner is made visible.
        DisplayUtils.highlightInvalidInput(CreatePinActivity.this, errorEditText, errorTextView);
        v = findViewById(ResourceIds.IdRes.msgBanner);
        ((TextView) v.findViewById(ResourceIds.IdRes.pm_errorText))
                .setText(getString(ResourceIds.StringRes.banner_error_message));
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutRes.activity_create_pin);
        ensureRebuildTask();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back sets result 4, finishes, and consumes the event; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(4);
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}

package com.zenrivio.activation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DisplayUtils;

/**
 * The activation screen's input fields: the PIN fields take six characters, a field in error is
 * marked (activated state) with the error label shown, and the screen's dialogs come from
 * DisplayUtils by their DialogID.
 */
final class PinInputHelper {
    private static PinInputHelper instance;

    private final Activity activity;

    private PinInputHelper(Activity activity) {
        this.activity = activity;
    }

    /** The first caller's activity is kept until the activation screen ends (clearInstance). */
    static synchronized PinInputHelper getInstance(Context context, ActivationActivity activity) {
        if (instance == null) {
            instance = new PinInputHelper(activity);
        }
        return instance;
    }

    static synchronized void clearInstance() {
        instance = null;
    }

    void initInputFields() {
        InputFilter[] sixChars = {new InputFilter.LengthFilter(6)};
        ((EditText) activity.findViewById(ResourceIds.IdRes.EnterPINEditText)).setFilters(sixChars);
        ((EditText) activity.findViewById(ResourceIds.IdRes.ConfirmPINEditText)).setFilters(sixChars);
    }

    void setupViews() {
        clearErrors();
    }

    void clearErrors() {
        TextView label = (TextView) activity.findViewById(ResourceIds.IdRes.ActivationSubLabelError);
        label.setText("");
        label.setVisibility(View.GONE);
    }

    void markValid(EditText field, TextView errorLabel) {
        field.setActivated(false);
    }

    void markInvalid(EditText field, TextView errorLabel) {
        field.setActivated(true);
        if (errorLabel != null) {
            errorLabel.setVisibility(View.VISIBLE);
        }
    }

    /** The keyboard goes before a dialog shows. */
    void prepareForDialog() {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shows the dialog of id; finishOnOk closes the screen with it, cancelable lets back close it. */
    Dialog showDialog(final Activity activity, Constants.DialogID id, boolean finishOnOk, boolean cancelable) {
        Dialog dialog = DisplayUtils.createDialog(activity, id, !finishOnOk ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
        return dialog;
    }

    Dialog showErrorDialog(Activity activity, Constants.DialogID id, boolean finishOnOk) {
        return showDialog(activity, id, finishOnOk, true);
    }
}

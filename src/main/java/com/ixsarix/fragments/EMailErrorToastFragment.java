package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.Constant;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;

public class EMailErrorToastFragment extends BaseFragment {

    /**
     * Maps the stored "UserEmailError" name to the enum. An empty, unknown or unreadable value
     * becomes None.
     */
    private Constant.UserUpdateErr getUserUpdateError() {
        Context context = getActivity().getApplicationContext();
        StateManager stateManager = StateManager.getInstance(context);

        Constant.UserUpdateErr updateError = Constant.UserUpdateErr.None;
        try {
            // The empty default makes valueOf throw, which the catch turns into None.
            String errString = stateManager.getString2("UserEmailError", "");
            updateError = Constant.UserUpdateErr.valueOf(errString);
        } catch (Exception ex) {
            updateError = Constant.UserUpdateErr.None;
        }

        return updateError;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs only on first creation, so a restore from saved state does not show the toast
        // again.
        if (b == null) {
            Context context = getActivity().getApplicationContext();
            Constant.UserUpdateErr err = getUserUpdateError();
            switch (err) {
                case InvalidEmail:
                    MessageUtils.showToast(context, Constants.ToastID.EMAIL_INVALID);
                    break;
                case DuplicateEmail:
                    MessageUtils.showToast(context, Constants.ToastID.EMAIL_DUPLICATE);
                    break;
                case None:
                default:
                    break;
            }
        }
    }
}

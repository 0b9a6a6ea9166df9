/*
 * Shows a toast about a failed email update when the fragment is first created. onCreate calls
 * getUserUpdateError, which reads the stored error name from StateManager and maps it to the
 * UserUpdateError enum, then picks a toast for the invalid and duplicate cases.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;

public class EMailErrorToastFragment extends BaseFragment {

    private UserUpdateCommand.UserUpdateError getUserUpdateError() {
        Context context = getActivity().getApplicationContext();
        StateManager stateManager = StateManager.getInstance(context);

        // An unknown or unreadable stored name makes valueOf throw, which is caught and mapped to
        // None, so no toast is shown.
        UserUpdateCommand.UserUpdateError updateError = UserUpdateCommand.UserUpdateError.None;
        try {
            String errString = stateManager.getString2("UserEmailError", "");
            updateError = UserUpdateCommand.UserUpdateError.valueOf(errString);
        } catch (Exception ex) {
            updateError = UserUpdateCommand.UserUpdateError.None;
        }

        return updateError;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // A non-null bundle means the fragment is being recreated from saved state, so the toast
        // is not repeated then.
        if (b == null) {
            Context context = getActivity().getApplicationContext();
            UserUpdateCommand.UserUpdateError err = getUserUpdateError();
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

/*
 * Shows a dialog offering a switch to the main mode or to one of two other saved modes, built from
 * the profiles that ProfileRepository loads. onCreateView removes the active mode from that list
 * and fills the second and third buttons from the first two entries that remain. onClick depends
 * on those same index positions to read each mode's lock state. A locked mode, or the main mode,
 * is handed to AskMmsPinActivity. An unlocked mode is switched to directly through activateMode,
 * which saves the new current mode, notifies the hosting HomeActivity and sends a report event.
 */
package com.zenrivio.modes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.font.view.FontTypefaceSpan;
import com.zenrivio.fragment.DialogFragmentEx;
import com.zenrivio.modes.apps.ModeCredentials;
import com.zenrivio.modes.apps.ProfileRepository;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;

public class ChangeModeDialogFragment extends DialogFragmentEx implements View.OnClickListener {

    Button modeButton1;
    Button modeButton2;
    Button modeButton3;
    Button mapButton;
    String selectedModeName;

    /**
     * Holds the loaded profiles with the active one removed; index 0 backs modeButton2 and index 1
     * backs modeButton3, both here and in onClick.
     */
    ArrayList<ProfileInfo> modeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {

        ProfileRepository profileRepository = new ProfileRepository(
                getActivity());

        modeList = profileRepository.loadProfiles();

        View contentView = inflater.inflate(R.layout.launchscreen,
                container);

        modeButton1 = (Button) contentView.findViewById(R.id.btn_mode1);
        modeButton1.setOnClickListener(this);

        modeButton2 = (Button) contentView.findViewById(R.id.btn_mode2);
        modeButton2.setOnClickListener(this);

        modeButton3 = (Button) contentView.findViewById(R.id.btn_mode3);
        modeButton3.setOnClickListener(this);

        mapButton = (Button) contentView.findViewById(R.id.map);
        mapButton.setOnClickListener(this);

        // The first button always stands for the main mode, whatever profiles were loaded.
        modeButton1.setText(getActivity().getResources().getString(R.string.mode_main));
        CommonPhoneUtils.setDrawables(modeButton1, R.drawable.mainprofile, 0, 0, 0);

        // The currently active mode is not offered as a choice
        for (int i = 0; i < modeList.size(); i++) {
            // A null current mode leaves the list untouched, so no entry is removed.
            if (ModeCredentials.getCurrentMode(getActivity()) !=null){
            if (ModeCredentials.getCurrentMode(getActivity()).equalsIgnoreCase(
                    modeList.get(i).getName())) {
                modeList.remove(i);
            }
        }
        }

        // Needs at least two profiles left after the removal; with fewer, get(0) or get(1) throws
        // IndexOutOfBoundsException.
        modeButton2.setText(modeList.get(0).getName());
        // A lock state of 1 selects the locked icon; any other value selects the plain guest icon.
        if (modeList.get(0).getLockState() == 1) {
            CommonPhoneUtils.setDrawables(modeButton2, R.drawable.guestprofile_locked, 0, 0, 0);

        } else {
            CommonPhoneUtils.setDrawables(modeButton2, R.drawable.guestprofile, 0, 0, 0);

        }
        modeButton3.setText(modeList.get(1).getName());
        if (modeList.get(1).getLockState() == 1) {
            CommonPhoneUtils.setDrawables(modeButton3, R.drawable.guestprofile_locked, 0, 0, 0);

        } else {
            CommonPhoneUtils.setDrawables(modeButton3, R.drawable.guestprofile, 0, 0, 0);

        }

        Typeface robotoTypeface = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);
        SpannableStringBuilder titleText = new SpannableStringBuilder(getContext().getResources().getString(R.string.change_mode_title));
        // The span covers the whole title, from 0 to its length, so every character is drawn in
        // the cached normal-style typeface.
        titleText.setSpan(new FontTypefaceSpan("Telefonica-Regular.ttf", robotoTypeface), 0, titleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        getDialog().setTitle(titleText);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E9EAE8")));
        return contentView;
    }

    @Override
    public void onClick(View v) {

        // Clicks can arrive when getActivity() returns null. Without an activity no intent or toast can be
        // built, so the click is dropped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The main mode always goes through AskMmsPinActivity, with an empty selectedMode extra in
        // place of a mode name.
        if (v == modeButton1) {
            AskMmsPinActivity.pendingAction = 1;

            Intent intent = new Intent(activity, AskMmsPinActivity.class);
            intent.putExtra("selectedMode", "");
            startActivity(intent);
            dismiss();
        }

        if (v == modeButton2) {

            // A mode with no packages is not switched to; the user gets the not-activated toast
            // and the dialog closes.
            if (ProfileRepository.hasNoPackages(activity,
                    modeButton2.getText().toString())) {
                ToastFactory.createWithText(activity, modeButton2.getText().toString() + " " + activity.getResources().getString(R.string.lbl_mode_not_activated), Toast.LENGTH_LONG).show();
                this.dismiss();
            } else {
                // Index 0 matches the entry whose name was put on modeButton2 in onCreateView, so
                // its lock state decides whether a PIN prompt comes first.
                if (modeList.get(0).getLockState()==1) {
                    AskMmsPinActivity.pendingAction = 1;
                    Intent intent = new Intent(activity,
                            AskMmsPinActivity.class);
                    intent.putExtra("selectedMode",
                            modeButton2.getText().toString());
                    startActivity(intent);
                    dismiss();
                } else {

                    activateMode(modeButton2.getText().toString());
                    dismiss();
                }
            }
        }

        if (v == modeButton3) {
            if (ProfileRepository.hasNoPackages(activity,
                    modeButton3.getText().toString())) {
                ToastFactory.createWithText(activity,modeButton3.getText().toString()+" "+activity.getResources().getString(R.string.lbl_mode_not_activated),Toast.LENGTH_LONG).show();
                this.dismiss();
            } else {
                // Index 1 pairs with modeButton3 in the same way that index 0 pairs with
                // modeButton2.
                if (modeList.get(1).getLockState()==1) {
                    AskMmsPinActivity.pendingAction = 1;
                    Intent intent = new Intent(activity,
                            AskMmsPinActivity.class);
                    intent.putExtra("selectedMode",
                            modeButton3.getText().toString());
                    startActivity(intent);
                    dismiss();
                } else {
                    activateMode(modeButton3.getText().toString());
                    dismiss();
                }
            }
        }
        // The map button only closes the dialog.
        if (v == mapButton) {
            dismiss();
        }
    }

    /**
     * Called only from onClick after the activity null check, so activity is non-null here. The
     * host must be a HomeActivity or the cast below throws ClassCastException.
     */
    private void activateMode(String modetoBeActavtive) {
        Activity activity = getActivity();

        // Read before setCurrentMode so the report can send the mode being left as its trigger.
        String previousMode = ModeCredentials.getCurrentMode(activity
                .getApplicationContext());
        this.selectedModeName = modetoBeActavtive;
        ModeCredentials.setCurrentMode(selectedModeName,
                activity);

        ToastFactory.createWithText(
                activity,
                selectedModeName
                        + " "
                        + activity.getResources().getString(
                        R.string.lbl_mode_activated),
                Toast.LENGTH_LONG).show();

        ((HomeActivity) activity).onModeActivated(selectedModeName);
        reportProfileChanged(activity.getApplicationContext(), previousMode,
                selectedModeName);
    }

    /**
     * Sends nothing when the report manager says it is unavailable. Example: switching from "Work"
     * to "Guest" sends label "Guest" and trigger "Work".
     */
    private void reportProfileChanged(Context context, String previousMode,
                                      String currentMode) {

        ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("event");

            report.putField("event",
                    "privacy_profile_changed");
            report.putField("category",
                    "Profile");
            report.putField("action", "Profile Changed");
            report.putField("label", currentMode);
            report.putField("feature",
                    "Privacy");
            report.putField("trigger", previousMode);
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");

            reportManager.report2(report);

            Log2.debug("REPORT", "reportEventProfileChanged");
        }
    }

}

/*
 * Lists the main mode plus three named profiles as radio entries and lets the user switch into the
 * selected one. onActivityCreated finds the child group fragment, fixes the profile order and
 * wires the activate button. onResume checks the feature, subscribes to mode changes and calls
 * refreshModes, which loads profile data into each entry and marks the current mode; onPause
 * unsubscribes. onActivateClick reads the selected entry and takes one of three paths: it returns
 * to the main mode, refuses a profile with no packages, or stores the new mode, restarts
 * HomeActivity and reports the change.
 */
package com.zenrivio.modes;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.applock.AppLockFacade;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SelectableGroupFragment;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.modes.apps.ModeCredentials;
import com.zenrivio.modes.apps.ProfileRepository;
import com.zenrivio.modes.apps.LauncherApps;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.widget.TextView;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.StringFormatter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fragment to list all modes available
 */
public class LaunchModeFragment extends SubPaneFragment {
    /**
     * Profile data keyed by name, reloaded on each refreshModes and looked up through modeNames.
     */
    Map<String, ProfileInfo> modes;
    /**
     * Set from the selected entry's clickable flag on each activation attempt.
     */
    private boolean blocked;
    LauncherApps modeHelper;
    SelectableGroupFragment modeGroup;
    /**
     * Fixed profile order: group entry i, counting from 1, shows modeNames.get(i-1), so the group
     * must hold one main entry followed by these three.
     */
    ArrayList<String> modeNames;
    String selectedMode;

    /**
     * Each emitted mode change reloads the entries while the fragment is between onResume and
     * onPause.
     */
    private final Observer<Boolean> modeListener = new Observer<Boolean>() {

        @Override
        public void onChanged(Boolean value) {
            refreshModes();
        }
    };

    /**
     * Sends one analytics event only when the report manager says reporting is available;
     * prevProfileName goes in as the trigger and profileName as the label.
     */
    private void reportProfileActivated(Context ctx,String prevProfileName,String profileName) {
        ReportManager2 reportManager = new ReportManagerDelegate(ctx);
        if(reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("event");
            report.putField("event", "privacy_profile_activated");
            report.putField("category", "Profile");
            report.putField("action", "Profile Activated");
            report.putField("label", profileName);
            report.putField("feature", "Privacy");
            report.putField("trigger", prevProfileName);
            report.putField("screen", "Privacy - Profiles");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");
            reportManager.report2(report);
            Log2.debug("REPORT", "reportEventProfileChanged");
        }
    }

    /**
     * Screen-view counterpart of reportProfileActivated, sent from onActivityCreated.
     */
    private void reportScreenView(Context ctx) {
        ReportManager2 reportManager = new ReportManagerDelegate(ctx);
        if(reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("screen");
            report.putField("screen", "Privacy - Profiles");
            report.putField("feature", "Privacy");
            report.putField("userInitiated", "true");
            reportManager.report2(report);
            Log2.debug("REPORT", "reportScreenSetProfileReport");
        }

    }


    /**
     * Runs from onResume and from the observer, and each run overwrites every entry's name, title,
     * icon and lock flag from freshly loaded data.
     */
    private void refreshModes() {
        Activity activityFragment = getActivity();
        if (activityFragment == null)
            return;
        ProfileRepository profileRepository = new ProfileRepository(activityFragment.getApplicationContext());
        modes = profileRepository.loadProfileMap();

        if(Log2.isLoggable("LaunchModeFragment", Log.DEBUG))
            Log2.debug("LaunchModeFragment", "Mode Details:" + modes);

        // Entry 0 is the main mode: its name and title come from a string resource and its edit
        // button is hidden.
        RadioEntryFragment fragmentRadio = (RadioEntryFragment) modeGroup.getItem(0).getFragment();
        fragmentRadio.profileName = getResources().getString(ResourceIds.StringRes.mode_main);
        fragmentRadio.modeTitle = getResources().getString(ResourceIds.StringRes.mode_main);
        fragmentRadio.nextButton.setVisibility(View.INVISIBLE);

        for (int i = 1; i < modeGroup.getItemCount(); i++) {
            RadioEntryFragment fragment = (RadioEntryFragment) modeGroup.getItem(i).getFragment();
            // Entry i reads the map value stored under modeNames.get(i-1); for example, entry 2
            // reads the "Kids" profile.
            ProfileInfo profile = modes.get(modeNames.get(i-1));
            fragment.profileName = profile.getProfileName();
            fragment.modeTitle = profile.getModeTitle();
            fragment.setTitle(fragment.modeTitle);
            // A lock state of 1 gives the locked icon and sets locked, which the entry passes on
            // when opening the editor; any other value counts as unlocked.
            if(profile.getLockState() == 1) {
                fragment.setIcon(ResourceIds.DrawableRes.guestprofile_locked);
                fragment.locked = true;
            }else{
                fragment.setIcon(ResourceIds.DrawableRes.guestprofile);
                fragment.locked = false;
            }
           
            // The stored current mode is compared with the title, ignoring case; a match selects
            // this entry and appends the current-mode label to its title.
            if(fragment.getModeTitle()!=null && fragment.getModeTitle().equalsIgnoreCase(ModeCredentials.getCurrentMode(activityFragment.getApplicationContext())))
            {
                modeGroup.setSelection(i);
                fragment.setTitle(fragment.modeTitle+" "+getResources().getString(ResourceIds.StringRes.current_mode));
            }
        }
        // Activating the main mode stores an empty current mode, so an empty value selects entry 0
        // and labels it current; otherwise entry 0 keeps its plain title.
        if(ModeCredentials.getCurrentMode(activityFragment.getApplicationContext())!=null && ModeCredentials.getCurrentMode(activityFragment.getApplicationContext()).equalsIgnoreCase(""))
        {
            modeGroup.setSelection(0);
            fragmentRadio.setTitle(getResources().getString(ResourceIds.StringRes.mode_main)+" "+getResources().getString(ResourceIds.StringRes.current_mode));
        }else
        {
            fragmentRadio.setTitle(getResources().getString(ResourceIds.StringRes.mode_main));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activityFragment = getActivity();
        if (activityFragment == null)
            return;
        
        // When the feature is off, the hosting activity closes instead of showing the list, and no
        // observer is registered.
        if (!isFeatureEnabled()) {
            activityFragment.finish();
            return;
        }
        // Registered here and removed in onPause, so updates arrive only while the fragment is
        // resumed; refreshModes then runs once directly to load the current state.
        ModeCredentials.getModeChanges().observe(this, modeListener);
        refreshModes();
    }

    @Override
    public void onPause() {
        super.onPause();
        ModeCredentials.getModeChanges().removeObserver(modeListener);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // title and feature both come from the same string resource.
        this.title=context.getString(ResourceIds.StringRes.feature_modes) ;
        feature = context.getString(ResourceIds.StringRes.feature_modes);
        layoutResId = ResourceIds.LayoutRes.activity_modeselector;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManagerEx manager = getChildFragmentManagerEx();
        // Pending child transactions run first so the group fragment declared in the layout can be
        // found on the next line.
        manager.executePendingTransactions();
        modeGroup = (SelectableGroupFragment)manager.findFragmentById(ResourceIds.IdRes.modeGroup).getFragment();
        modeHelper = new LauncherApps(getActivity().getApplicationContext());
        modeNames = new ArrayList<String>() ;
        modeNames.add("Office");
        modeNames.add("Kids");
        modeNames.add("Guest");
        // The summary text is formatted with the application name as its single argument.
        String formattedDesc = StringFormatter.format(this.getString(ResourceIds.StringRes.text_setmode_content),new String[]{StateManager.getInstance(getActivity()).getApplicationName()});
        TextView text = (TextView)getView().findViewById(ResourceIds.IdRes.pageSummary);
        text.setText(formattedDesc);
        getView().findViewById(ResourceIds.IdRes.btn_activate)
        .setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onActivateClick(v);
            }
        });


        // The screen view is reported only when an activity, and so an application context, is
        // available.
        Context context = null;
        if(getActivity() == null)
            context = null;
        else
            context = getActivity().getApplicationContext();

        if(context != null) {
            reportScreenView(context);
        }

    }

    /**
     * Reads the selected entry and switches to its mode; the main mode and the profiles follow
     * different paths.
     */
    public void onActivateClick(View v) {
        Activity activityFragment = getActivity();
        if (activityFragment == null)
            return;

        int position = modeGroup.getSelection();
        RadioEntryFragment fragment = (RadioEntryFragment) modeGroup.getItem(position).getFragment();

        selectedMode = fragment.getModeTitle();

        // Choosing the main mode stores an empty current mode and hides the launcher alias,
        // without restarting HomeActivity.
        if(selectedMode.equals(activityFragment.getString(ResourceIds.StringRes.mode_main)))
        {
            ModeCredentials.setCurrentMode("",activityFragment.getApplicationContext());
            ToastFactory.createWithText(activityFragment.getApplicationContext(), getResources().getString(ResourceIds.StringRes.lbl_admin_mode_activated), 1).show();
            modeHelper.hideLauncherAlias();

        }else {
            // blocked is the inverse of the entry's clickable flag.
            if ((fragment.isModeClickable())){
                blocked = false;
            }
            else
                blocked = true;

            // Both branches end the same way: a profile with no packages only shows the
            // not-activated toast and leaves the current mode unchanged, whether or not the entry
            // is clickable.
            if(!blocked && ProfileRepository.hasNoPackages(activityFragment.getApplicationContext(), selectedMode)){
                ToastFactory.createWithText(activityFragment.getApplicationContext(), selectedMode+" "+getResources().getString(ResourceIds.StringRes.lbl_mode_not_activated), 1).show();

            }else if(ProfileRepository.hasNoPackages(activityFragment.getApplicationContext(), selectedMode)){
                ToastFactory.createWithText(activityFragment.getApplicationContext(), selectedMode+" "+getResources().getString(ResourceIds.StringRes.lbl_mode_not_activated), 1).show();
            }
            else{
                Context applicationContext = activityFragment.getApplicationContext();
                // The previous mode is read before setCurrentMode overwrites it, so the report can
                // name the mode being left.
                final String previousMode = ModeCredentials.getCurrentMode(applicationContext);
                modeHelper.showLauncherAlias();
                ModeCredentials.suppressTemporarily();

                AppLockFacade instance = AppLockFacade.getInstance(activityFragment);
                instance.rescheduleCheck() ;
                HomeActivity.modeSwitched = true;

                ToastFactory.createWithText(activityFragment.getApplicationContext(), selectedMode+" "+getResources().getString(ResourceIds.StringRes.lbl_mode_activated), 1).show();
                ModeCredentials.setCurrentMode(selectedMode, activityFragment.getApplicationContext());
                // HomeActivity is started with the mode title as EXTRA_MODE_TITLE; CLEAR_TOP
                // removes any activities above an existing HomeActivity instance.
                Intent intent = new Intent(activityFragment.getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXTRA_MODE_TITLE", selectedMode);
                startActivity(intent);
                RateTheApp.showFeedbackPopup(false);
                activityFragment.finish();

                // Reported last, with the application context, which stays valid after this
                // activity finishes.
                reportProfileActivated(applicationContext,previousMode,selectedMode);
            }
        }

    }

}

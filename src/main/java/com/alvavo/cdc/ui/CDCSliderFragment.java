/*
 * Decides whether a drawer entry is shown and lines up a bottom banner with the drawer handle
 * arrow. onCreateView attaches a one-shot pre-draw listener that, once the arrow has a height,
 * climbs the view tree to find the banner and gives the main pane a negative bottom margin.
 * License changes, received while registered between onResume and onPause, and notifications from
 * CDCInitializeObserver both post the same Runnable to the UI thread. That Runnable runs
 * refreshDrawerState, which combines configuration, registration, quick tour and subscription type
 * into one flag, sends a show event the first time the flag is true, and toggles the hidden state.
 * mainContainer is written by both banner-search methods and read by the positioning code.
 */
package com.alvavo.cdc.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvavo.cdc.CDCEventReporter;
import com.alvavo.csp.CDCInitializeObserver;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.policy.PolicyManager;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.MainActivity;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Observable;
import java.util.Observer;

public class CDCSliderFragment extends EntryFragment implements View.OnClickListener, Component, Observer {

    private static final String TAG = "CDCSliderFragment";
    /**
     * One shared instance is posted by both onLicenseChanged and update, so every refresh from
     * either source goes through runOnUiThread.
     */
    private final Runnable licenseChangeUpdater =
            new Runnable()
            {
                @Override
                public void run()
                {
					refreshDrawerState();
                    Log2.debug(TAG, "updating from lic change");
            	}
            };
    /**
     * Set true the first time the drawer counts as active and never reset, so sendShowDrawerEvent
     * fires at most once per fragment instance.
     */
    private boolean drawerShown = false;
    /**
     * Overwritten during each banner search, so after findBottomBanner it names the group in which
     * the banner was located.
     */
    private ViewGroup mainContainer = null;


    /**
     * Searches the given group for the banner and, if it is absent, retries in the parent and
     * recurses one level higher each time until a match or a non-ViewGroup parent is reached,
     * returning null in the latter case. On a match in the given group mainContainer becomes that
     * group; on a match in a parent it becomes the banner's direct parent.
     */
    private View findBottomBanner(ViewGroup container) {
        View mView = null;
        try {
            mView = container.findViewById(ResourceIds.IdRes.bottomBanner);
            if(mView != null) {
                mainContainer = container;
            }
            else {
                // The top of the hierarchy has a parent that is not a ViewGroup, which is what
                // stops the recursion.
                if(container.getParent() instanceof ViewGroup) {
                    ViewGroup cont = (ViewGroup) (container.getParent());
                    if (cont != null) {
                        mView = cont.findViewById(ResourceIds.IdRes.bottomBanner);
                        if (mView == null) {
                            mView = findBottomBanner(cont);
                        }
                        else {
                            mainContainer = (ViewGroup) mView.getParent();
                        }
                    }

                }
            }

        }
        catch(Exception e) {
			// Any exception is swallowed, so the caller gets whatever was found before it,
			// possibly null.
			Log2.debug(TAG, "error in getBottomBanner: " + e.toString());
        }

        return mView;

    }

    /**
     * top is the arrow's measured height in pixels; the pane's bottom margin becomes -top - 10, so
     * an arrow 48 px tall gives a margin of -58.
     */
    private void positionBanner(int top, View view) {

		Log2.debug(TAG, "Set top: " + top);
        if(view != null) {
			Log2.debug(TAG, "view not null");

            ViewGroup cont = (ViewGroup) view.getParent();
            if(cont != null) {
				Log2.debug(TAG, "cont not null");

                //Get the main container
                mainContainer = (ViewGroup) cont.getParent();
                if(mainContainer != null) {
					Log2.debug(TAG, "main not null");

                    //Get Banner
                    View bannerView = findBottomBanner(mainContainer);
                    if(bannerView != null) {
						Log2.debug(TAG, "banner not null");

                        //Get View where we need to put margin
                        View mainPane = mainContainer.findViewById(ResourceIds.IdRes.mainPaneScroll);
                        if(mainPane != null) {

							Log2.debug(TAG, "main pane not null");

                            if(mainPane instanceof ScrollView) {
								Log2.debug(TAG, "instance of scroll view");

                                ScrollView mainPaneScroll = (ScrollView)mainContainer.findViewById(ResourceIds.IdRes.mainPaneScroll);
                                // The cast assumes the pane sits in a RelativeLayout; a
                                // ClassCastException here is caught around the call in onPreDraw.
                                RelativeLayout.LayoutParams bottomBannerParams  = (RelativeLayout.LayoutParams) mainPaneScroll.getLayoutParams();
                                bottomBannerParams.bottomMargin = -top - 10;
                                mainPaneScroll.setLayoutParams(bottomBannerParams);
                            }

                            else if(mainPane instanceof LinearLayout){
								Log2.debug(TAG, "instance of LL");

                                LinearLayout  mainPane1 = (LinearLayout)mainContainer.findViewById(ResourceIds.IdRes.mainPaneScroll);
                                RelativeLayout.LayoutParams bottomMarginParams  = (RelativeLayout.LayoutParams) mainPane1.getLayoutParams();
                                bottomMarginParams.bottomMargin = -top - 10;
                                mainPane1.setLayoutParams(bottomMarginParams);
                            }
                            // Reordering makes the banner draw above the pane that now overlaps
                            // it; requestLayout and invalidate apply the new margin and order.
                            mainContainer.bringChildToFront(bannerView);
							Log2.debug(TAG, "brought to front");

                            bannerView.requestLayout();
							Log2.debug(TAG, "req lay");

                            bannerView.invalidate();
							Log2.debug(TAG, "inval");
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Sets the inherited layout resource and action identifier used by the base entry
        // fragment.
        layoutResId = ResourceIds.LayoutRes.cdc_fragment;
        action = QuaveVexIntents.SHOW_CDC_DRAWER.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRoot = super.onCreateView(inflater, container, savedInstanceState);

		Log2.debug(TAG, "onCreateView: ");

        final View view = mRoot;
        final ImageView arrow = (ImageView) mRoot.findViewById(ResourceIds.IdRes.drawer_handle_arrow);
        ViewTreeObserver vto = arrow.getViewTreeObserver();
        // The arrow's size is unknown until layout, so the banner is placed on the first pre-draw
        // that sees a positive measured height. Until then, unless the arrow is gone, the listener
        // stays attached and fires again on every draw.
        vto.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        try {

                            int arrowHeight = arrow.getMeasuredHeight();
                            if (arrowHeight > 0) {

								Log2.debug(TAG, "arrow height: " + arrowHeight);

                                try {
                                    positionBanner(arrowHeight, view);
                                }
                                catch(Exception e) {
                                    Log2.debug(TAG, "err: " + e.toString());
                                }
                                // The listener is removed even if positionBanner threw, so
                                // placement is tried only once per view.
                                arrow.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            else if (arrow.getVisibility() == View.GONE) {
                                // An arrow that is gone and was never measured keeps a height of
                                // 0, so this branch detaches the listener instead of waiting
                                // forever.
                                arrow.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                        }
                        catch(Exception e) {
                            Log2.debug(TAG, "err in predraw: : " + e.toString());
                        }

                        // Always returning true lets every frame draw, including the ones where
                        // the banner is not placed yet.
                        return true;
                    }
                }
                );

        // The fragment adds itself only when the shared observable has no observers at all, so a
        // second instance does not register while another is still attached.
        if(CDCInitializeObserver.getInstance(getActivity()).countObservers() == 0 ) {
            CDCInitializeObserver.getInstance(getActivity()).addObserver(this);
			Log2.debug(TAG, "Added observer.");
        }

        // Hiding the arrow here sends the pre-draw listener into its GONE branch, so the banner is
        // not moved.
        if(StateManager.getInstance(getActivity()).shouldHideDrawerArrow()) {
            arrow.setVisibility(View.GONE);
        }

        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // java.util.Observable ignores deleteObserver for an observer that was never added, so
        // this is harmless when the count check skipped registration.
        CDCInitializeObserver.getInstance(getActivity()).deleteObserver(this);
        Log2.debug(TAG, "Deleted observer.");
    }

    @Override
    public void onResume() {
        super.onResume();

		Log2.debug(TAG, "onresume");

        // Registration here is undone in onPause(). The refresh afterwards picks up license changes
        // missed while unregistered.
        ComponentRegistrar cr = new ComponentRegistrar(getActivity());
        cr.register(this);
        refreshDrawerState();
    }

    @Override
    public void onPause()	{
        super.onPause();
        // Pairs with the register call in onResume; license callbacks stop while the fragment is
        // paused.
        ComponentRegistrar cr = new ComponentRegistrar(getActivity());
        cr.unregister(this);
    }

    @Override
    public boolean onActionSelected() {
        // The console-open event is reported before the registration check, so it is sent on both
        // paths.
        trackConsoleOpened();
        boolean mHandled;
        if (PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            mHandled = super.onActionSelected();
        }
        else {
			Log2.debug(TAG, "not registered, should jump to registration");

            // Unregistered users are sent to phone activation with the console action to run
            // afterwards and trigger id 5, stored in the inherited extras field before
            // launchAction; returning true marks the selection handled without opening the drawer.
            Bundle mBundle = new Bundle();
            mBundle.putString("action_after_activation", "com.alvavo.cdc.show_cdc");
            mBundle.putInt("trigger_id", 5);
            extras = mBundle;
            launchAction(QuaveVexIntents.ACTIVATE_PHONE.toString());

            mHandled = true;
        }
        return mHandled;
    }

    private void trackConsoleOpened() {
    	ReportManager2 reportMgr = new ReportManagerDelegate(getActivity());
    	
    	// When the report manager is unavailable nothing is built or sent.
    	if(reportMgr.isAvailable2()) {
    		Report mConnectReport = ReportBuilder.create("event");
            mConnectReport.putField("event", "cross_device_console_open");
            mConnectReport.putField("category", "Cross Device Console");
            mConnectReport.putField("action", "Open Console");
            mConnectReport.putField("feature", "Cross Device Console");
            mConnectReport.putField("screen", "Cross Device Console - Main Screen");
            mConnectReport.putField("interactive", "true");
            mConnectReport.putField("userInitiated", "true");

            reportMgr.report2(mConnectReport);    		
    	}
    }
    @Override
    public void onLicenseChanged() {

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "onLicenseChanged: " + (new ComponentRegistrar(getActivity())).getSubscriptionType());
		}

        // getActivity is null once detached, and the callback is then dropped; runOnUiThread runs
        // the Runnable at once if already on the UI thread.
        final Activity act = getActivity();
        if(act != null)
        {
        	act.runOnUiThread(licenseChangeUpdater);
        }
    }

    @Override
    public void update(final Observable arg0, final Object arg1) {
        final Activity act = getActivity();
        if(act != null)
        {
			Log2.debug(TAG, "Observer got notified.");

        	act.runOnUiThread(licenseChangeUpdater);
        }
    }

    private void sendShowDrawerEvent() {
        // Class equality matches only MainActivity itself, not subclasses; callers reach this only
        // after checking the activity is non-null.
        if(getActivity().getClass().equals(MainActivity.class)) {
			CDCEventReporter.reportTypedEvent(getActivity(),
					CSPReportEventTask.EventType.genappevent,
					"showdevicedrawer", "",
					"", "", "");
		}
    }

    /**
     * Computes whether the drawer is active from current configuration and state each time, rather
     * than from what triggered the call, and does nothing when detached.
     */
    private final void refreshDrawerState() {
    	Activity a = getActivity();
        if(a != null) {
            boolean isFlex = ConfigManager.getInstance(a).isFlex();
            boolean isPreinstall = ConfigManager.getInstance(a).isPreinstall();
            boolean isCdcEnabled = ConfigManager.
                    getInstance(a).getBooleanConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
            boolean isUserReg = PreferenceUtils.getBoolean(a, "user_registered");
            boolean isCspInit = PolicyManager.getInstance2(a).getCdcInitializeStatus();
            boolean shouldShowQuickTourActivity = ConfigManager.getInstance(a).shouldShowQuickTour();
            boolean isQuicktourActivityComplete = StateManager.getInstance(a).isQuickTourComplete();


            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Is flex: " + isFlex);
                Log2.debug(TAG, "Is Preinstall: " + isPreinstall);
                Log2.debug(TAG, "Is cdc enabled: " + isCdcEnabled);
                Log2.debug(TAG, "Is user reg: " + isUserReg);
                Log2.debug(TAG, "Is cdc init: " + isCspInit);
                Log2.debug(TAG, "should show mls quicktour" + shouldShowQuickTourActivity);
                Log2.debug(TAG, "mls quicktour complete" + isQuicktourActivityComplete);
            }
        	
        	boolean isLicActive = false;
        	
        	// On flex preinstall builds the CDC initialize status is not consulted; for example,
        	// CDC enabled, no quick tour required and user unregistered makes the drawer active
        	// without reading the subscription type.
        	if(isFlex && isPreinstall) {
    			if(isCdcEnabled) {
    				// A required but unfinished quick tour keeps the drawer inactive even when
    				// every other condition holds.
    				if( shouldShowQuickTourActivity && !isQuicktourActivityComplete ) {
    					isLicActive = false;
    				}
    				else if( !isUserReg ) {
    					isLicActive = true;
    				}
    				else {
    		        	ComponentRegistrar cr = new ComponentRegistrar(a);
    		        	int s = cr.getSubscriptionType();
    		        	
    		        	// License states 1, 3 and 4 count as active
    		        	if ((s == 1)
                                || (s == 3)
                                || (s == 4)) {
                            isLicActive = true;
                        } else {
                            isLicActive = false;
                        }
    				}
    			}
    		}
    		else if (isCdcEnabled && isUserReg && isCspInit){
    			
	        	ComponentRegistrar cr = new ComponentRegistrar(a);
	        	int s = cr.getSubscriptionType();
	        	
	        	
	        	if ((s == 1)
                    || (s == 3)
                    || (s == 4)) {
                    isLicActive = true;
                } else {
                    isLicActive = false;
                }
    		}

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "is lic active: " + isLicActive);
			}

            // The first active result sends the show event once; later refreshes skip it via
            // drawerShown.
            if(isLicActive && drawerShown == false) {
				Log2.debug(TAG, "in show first time");
                drawerShown = true;
            	sendShowDrawerEvent();
            }
            // Only update the drawer state if it has actually changed
            if(isLicActive == isHidden())
			{
				// When hidden equals active the state is wrong: active and hidden leads to
				// setHidden(false), inactive and visible leads to setHidden(true).
				setHidden(!isLicActive);
			}
        }
    }
}

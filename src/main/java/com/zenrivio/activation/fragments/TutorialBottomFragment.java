/*
 * Inflates the tutorial's bottom bar. When its button is tapped, it ends the welcome flow by
 * clearing the welcome-screen flag and going back to the main screen.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.ResourceIds;

public class TutorialBottomFragment extends ActionFragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(ResourceIds.LayoutRes.tutorial_bottom, container, false);

		Drawable background = result.getBackground();
		if (background != null) {
			// Selects level 2 of the background drawable if the layout has one.
			background.setLevel(2);
		}

		View tutorialButton = result.findViewById(ResourceIds.IdRes.ButtonGoToMainMenu);
		// A layout without this button simply gets no click handling.
		if (tutorialButton != null) {
			tutorialButton.setOnClickListener(this);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
	    Activity activity = getActivity();
		RegPolicyManager registrationManager = RegPolicyManager.getInstance(activity);
		registrationManager.setShowingWelcomeScreen(false);

		// CLEAR_TOP with SINGLE_TOP reuses a main activity already on the back stack and removes
		// those above it; finishing then closes this screen too.
		Intent mainActivity = GuideIntentFactory.createIntent(activity, "mcafee.intent.action.main")
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(mainActivity);
		activity.finish();
	}
}

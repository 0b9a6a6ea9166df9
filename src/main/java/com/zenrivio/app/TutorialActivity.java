package com.zenrivio.app;

import android.os.Bundle;

import com.zenrivio.resources.ResourceIds.LayoutRes;

/**
 * The tutorial screen ("mcafee.intent.action.tutorial", from the tutorial menu): an entry per
 * feature that shows its tutorial page, and a bar back to the main screen.
 */
public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.tutorial_screen);
    }
}

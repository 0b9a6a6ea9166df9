package com.ixsarix.activities;

import com.zenrivio.app.BaseActivity;

/**
 * The base of the app's own plain screens: the framework's BaseActivity, with its decor and
 * lifecycle.
 */
public class WSBaseActivity extends BaseActivity {
}

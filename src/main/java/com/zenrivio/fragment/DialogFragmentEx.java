package com.zenrivio.fragment;

import android.support.v4.app.DialogFragment;

/**
 * The app's dialog fragment: the support library's DialogFragment.
 */
public class DialogFragmentEx extends DialogFragment {
}

/*
 * Creates a fragment from its class name with Fragment.instantiate and returns it wrapped.
 */
package com.zenrivio.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

public final class FragmentFactory {

	public static final FragmentWrapper instantiate(Context ctx, String frgName) {
		return new FragmentWrapper(Fragment.instantiate(ctx, frgName));
	}
}

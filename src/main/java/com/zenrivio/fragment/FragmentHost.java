package com.zenrivio.fragment;

/**
 * A host of fragments that hands out its fragment manager (the app's activities).
 */
public interface FragmentHost {
    FragmentManagerEx getFragmentManagerEx();
}

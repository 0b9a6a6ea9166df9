package com.zenrivio.fragment.toolkit;

/**
 * A fragment known by a unique tag, counted as a level unless its level preference says otherwise.
 */
public interface CountableFragment {
    String getUniqueTag();

    String getLevelPreference();
}

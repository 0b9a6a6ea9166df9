package com.zenrivio.actionbar;

/**
 * Marks an activity that shows the app's action bar.
 */
public interface ActionBarCallbacks {
}

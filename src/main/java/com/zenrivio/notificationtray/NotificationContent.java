/*
 * Contract for objects that build a notification's view from an inflater and react to its
 * dismissal.
 */
package com.zenrivio.notificationtray;

import android.view.LayoutInflater;
import android.view.View;

public interface NotificationContent {

    View createView(LayoutInflater inflater);

    void onDismissed();
}

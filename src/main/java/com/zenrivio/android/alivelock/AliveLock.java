/*
 * Handle that keeps the app's process alive and can be passed in a Parcel.
 */
package com.zenrivio.android.alivelock;

import android.content.Context;
import android.os.Parcelable;

public interface AliveLock extends Parcelable {

	void release(Context context);

	void acquireFor(Context context, int flag, long duration);
}

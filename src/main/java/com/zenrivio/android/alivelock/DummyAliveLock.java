/*
 * Do-nothing alive lock handed out when no manager is registered: release and acquireFor have no
 * effect, and since writeToParcel writes nothing, the creator rebuilds an instance without reading
 * from the parcel.
 */
package com.zenrivio.android.alivelock;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

final class DummyAliveLock implements AliveLock {

	public DummyAliveLock() {

	}

	@Override
	public void release(final Context parent) {

	}

	@Override
	public void acquireFor(Context context, int flags, long timeout) {

	}

	@Override
	public int describeContents() {
		return (0);
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<DummyAliveLock> CREATOR = new Parcelable.Creator() {

		// Reads no bytes, matching the empty writeToParcel; reading here would consume data that
		// belongs to whatever follows in the parcel.
		public DummyAliveLock fromParcel(final Parcel parcel) {
			return new DummyAliveLock();
		}

		public DummyAliveLock[] newTypedArray(final int length) {
			return (new DummyAliveLock[length]);
		}

		@Override
		public Object createFromParcel(final Parcel parcel) {
			return this.fromParcel(parcel);
		}

		@Override
		public Object[] newArray(final int length) {
			return this.newTypedArray(length);
		}
	};

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {

	}
}

/*
 * Alive lock identified by a repository stub and a tag that forwards release and timed acquisition
 * to the framework item registered as "mfe.alivelock". Each call looks that item up again through
 * FrameworkManager with the given Context. The call does nothing when the item is missing or is
 * not an AliveLockManagerImpl. The stub is written to a parcel first and the tag second, and the
 * parcel constructor reads them back in that order.
 */
package com.zenrivio.android.alivelock;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.framework.Module;
import com.zenrivio.android.utils.RuntimeRepository;

final class AliveLockImpl implements AliveLock {

	/**
	 * Key of this lock's entry in the manager's repository; the manager removes the entry and
	 * attaches wake-lock timers through it.
	 */
	final RuntimeRepository.Stub stub;
	final String tag;

	/**
	 * Reads in the same order writeToParcel writes; changing one side alone would make the tag
	 * read from the wrong bytes.
	 */
	private AliveLockImpl(final Parcel parcel) {
		stub = RuntimeRepository.Stub.CREATOR.createFromParcel(parcel);
		tag = parcel.readString();
	}

	public AliveLockImpl(final RuntimeRepository.Stub stub, final String tag) {
		this.stub = stub;
		this.tag = tag;
	}

	private static AliveLockManagerImpl getManager(final Context parent) {
		Module module;
		module = FrameworkManager.getInstance(parent).findItem("mfe.alivelock");
		if (module != null) {
			if (module instanceof AliveLockManagerImpl) {
				return ((AliveLockManagerImpl) module);
			}
		}
		return (null);
	}

	@Override
	public void release(final Context parent) {
		final AliveLockManagerImpl delegate;

		delegate = getManager(parent);
		if (delegate != null) {
			delegate.release(this);
		}
	}

	@Override
	public void acquireFor(final Context parent, final int flags, final long duration) {
		final AliveLockManagerImpl delegate;

		delegate = getManager(parent);
		if (delegate != null) {
			delegate.acquireFor(this, flags, duration);
		}
	}

	@Override
	public int describeContents() {
		return (0);
	}

	/**
	 * Raw creator whose createFromParcel and newArray hand off to typed helpers, so unparceling
	 * yields AliveLockImpl objects and arrays.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<AliveLockImpl> CREATOR = new Parcelable.Creator() {

		public AliveLockImpl fromParcel(final Parcel parcel) {
			return new AliveLockImpl(parcel);
		}

		public AliveLockImpl[] newTypedArray(final int length) {
			return (new AliveLockImpl[length]);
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
	public String toString() {
		return "AliveLockImpl { stub = " + stub + ", tag = " + tag + " }";
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		stub.writeToParcel(parcel, flags);
		parcel.writeString(tag);
	}
}

package com.zenrivio.android.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.zenrivio.android.diagnostics.Log2;

/**
 * A simple in-process database.
 * <p/>
 * This allows you to add objects of any type to the database which are only valid while your
 * app remains alive.
 */
@SuppressWarnings("unused")
public final class RuntimeRepository {

    /**
     * Volatile so a thread that skips the lock still sees a fully constructed instance.
     */
    private static volatile RuntimeRepository sInstance = null;

    private final String mTag;
    /**
     * Together with mWallStart, this identifies this instance. Stubs carry both, and a stub from
     * another instance or an earlier process is rejected.
     */
    private final long mElapsedStart;
    private final long mWallStart;
    /**
     * Guarded by mValues. Ids only grow and are never reused after a remove.
     */
    private int mNextId;
    private final SparseArray<Object> mValues;

    private RuntimeRepository(String tag) {
        mTag = tag;
        mElapsedStart = SystemClock.elapsedRealtime();
        mWallStart = System.currentTimeMillis();
        mNextId = 0;
        mValues = new SparseArray<>();
    }

    /**
     * Gets the singleton repository.
     * <p/>
     * This may be used throughout the process lifetime.
     *
     * @return The repository instance.
     */
    public static RuntimeRepository getInstance() {
        // The first check avoids locking once the instance exists. The second stops two threads
        // from both creating one.
        if (sInstance == null) {
            synchronized (RuntimeRepository.class) {
                if (sInstance == null) {
                    sInstance = create("RuntimeRepository");
                }
            }
        }

        return sInstance;
    }

    /**
     * Creates a new database that may be used only for the process lifetime.
     *
     * @param tag The logging tag to use.
     * @return The repository instance to use.
     */
    public static RuntimeRepository create(String tag) {
        // Each call gives an independent repository. Its stubs are rejected by every other
        // instance.
        return new RuntimeRepository(tag);
    }

    /**
     * Only the start times are compared. Whether the id is still present is checked separately by
     * each caller.
     */
    private boolean isValid(Stub stub) {
        return stub.elapsedStart == mElapsedStart && stub.wallStart == mWallStart;
    }

    /**
     * Replace a value.
     * <p/>
     * Any values already installed under the stub will be replaced to the given value and returned
     * to the caller. If no value existed under the stub, null is returned.
     * <p/>
     * The first item in the return pair is used to denote if the stub was found. This value will
     * be true if the stub was found. Otherwise, this value is false and one should be added.
     *
     * @param stub The stub to replace with the given value.
     * @param value The value to replace with.
     * @param <T> The type of the value.
     * @return A pair of types. The first element is a boolean value that is true if we replaced
     * the value or false if the stub was not found. The second value is the old value stored at
     * the stub.
     */
    @SuppressWarnings({"unchecked", "boxing"})
    public <T> Pair<Boolean, T> replace(Stub stub, T value) {
        boolean replaced = false;
        T old = null;

        // An invalid stub or a removed id returns (false, null), and nothing is added.
        if (isValid(stub)) {
            synchronized (mValues) {
                int index = mValues.indexOfKey(stub.id);
                if (index >= 0) {
                    replaced = true;
                    old = (T) mValues.valueAt(index);
                    mValues.setValueAt(index, value);
                }
            }
        }

        Pair<Boolean, T> retValue = Pair.create(replaced, old);
        if (Log2.isLoggable(mTag, Log.DEBUG)) {
            Log2.debug(mTag,
                    toString() + " set(" + stub + ", " + value + ") = [" + retValue.first + ", " + retValue.second + "]");
        }
        return retValue;
    }

    /**
     * Adds a value to the repository.
     *
     * @param value The value to add.
     * @param <T> The type of the value to add.
     * @return An object used to get, set, remove the value.
     */
    @SuppressWarnings({"WeakerAccess"})
    public <T> Stub add2(T value) {
        Stub stub;
        synchronized (mValues) {
            // Ids rise monotonically, so append always adds at the end of the SparseArray's sorted
            // keys, its cheap path.
            mValues.append(mNextId, value);
            // Built inside the lock so the stub's id is the key just appended. The post-increment
            // uses the current id, then advances it.
            stub = new Stub(mElapsedStart, mWallStart, mNextId++);
        }
        if (Log2.isLoggable(mTag, Log.DEBUG)) {
            Log2.debug(mTag, toString() + " add(" + value + ") = " + stub);
        }
        return stub;
    }

    /**
     * Retrieves a value from the repository.
     *
     * @param stub The value to get.
     * @param <T> The type of the request.
     * @return The item retrieved from the repository. If no value exists or the stub is not valid,
     * then null is returned.
     */
    @SuppressWarnings("unchecked")
    public <T> T get2(Stub stub) {
        T value = null;

        if (isValid(stub)) {
            synchronized (mValues) {
                // Null both for a missing id and for a stored null value. A wrong T surfaces as
                // ClassCastException at the caller.
                value = (T) mValues.get(stub.id);
            }
        }

        if (Log2.isLoggable(mTag, Log.DEBUG)) {
            Log2.debug(mTag, toString() + " get(" + stub + ") = " + value);
        }
        return value;
    }

    /**
     * Gets the number of values in the repository.
     *
     * @return The size of the repository.
     */
    public int size() {
        synchronized (mValues) {
            return mValues.size();
        }
    }

    /**
     * Removes the entry for the given stub, if it exists.
     *
     * @param stub The stub to remove.
     * @param <T> The expected type of the value returned.
     * @return null if no such value existed, the value that is removed otherwise.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public <T> T remove2(Stub stub) {
        T value = null;

        if (isValid(stub)) {
            synchronized (mValues) {
                int index = mValues.indexOfKey(stub.id);
                if (index >= 0) {
                    value = (T) mValues.valueAt(index);
                    // On newer APIs, removal uses the index already found and avoids a second key
                    // lookup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mValues.removeAt(index);
                    } else {
                        mValues.remove(stub.id);
                    }
                }
            }
        }

        if (Log2.isLoggable(mTag, Log.DEBUG)) {
            Log2.debug(mTag, toString() + " remove(" + stub + ") = " + value);
        }
        return value;
    }

    @Override
    public String toString() {
        // magic1 and magic2 are the two start times used to validate stubs.
        return "RuntimeRepository { magic1 = " + mElapsedStart + ", magic2 = " + mWallStart + ", " +
                "size = " + size() + " }";
    }

    /**
     * This defines a method for accessing the repository.
     * <p/>
     * This object has a few properties:
     * <p/>
     * It is immutable.
     * It is validated before use.
     * It is parcelable so it can be sent across process boundaries.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final class Stub implements Parcelable {

        // The parcel order is elapsedStart, wallStart, id. The reading constructor and
        // writeToParcel must stay in that order.
        final long elapsedStart;
        final long wallStart;
        final int id;

        Stub(long elapsedStart, long wallStart, int id) {
            this.elapsedStart = elapsedStart;
            this.wallStart = wallStart;
            this.id = id;
        }

        private Stub(Parcel in) {
            this.elapsedStart = in.readLong();
            this.wallStart = in.readLong();
            this.id = in.readInt();
        }

        @Override
        public String toString() {
            return "RuntimeRepository.Stub { " +
                    "magic1 = " + elapsedStart + ", " +
                    "magic2 = " + wallStart + ", " +
                    "id = " + id +
                    " }";
        }

        @Override
        public int describeContents() {
            // Holds only primitives, with no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.elapsedStart);
            dest.writeLong(this.wallStart);
            dest.writeInt(this.id);
        }

        public static final Parcelable.Creator<Stub> CREATOR = new Parcelable.Creator<Stub>() {
            @Override
            public Stub createFromParcel(Parcel source) {
                return new Stub(source);
            }

            @Override
            public Stub[] newArray(int size) {
                return new Stub[size];
            }
        };
    }
}

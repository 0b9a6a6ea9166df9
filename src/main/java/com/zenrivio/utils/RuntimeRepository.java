/*
 * Keeps objects in a registry and hands back small Stub tokens that can be parcelled or
 * serialized, so a caller can keep a token in saved state and later fetch or remove the object
 * with it. Each repository stamps its stubs with its own elapsedRealtime creation time and keys
 * values in a SparseArray by a rising counter. get and remove honour only stubs carrying this
 * repository's stamp. Every public method that touches the array is synchronized on the
 * repository.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.android.diagnostics.Log2;

import java.io.Serializable;

/**
 * RuntimeRepository is a class to hold arbitrary objects within application runtime that
 * are guaranteed not being re-instantiated by underlying framework, for example, during
 * android configuration changes with Activities or Fragments.
 */
public final class RuntimeRepository {
    /**
     * volatile lets the double-checked locking in getDefault publish a fully built instance to
     * other threads.
     */
    private static volatile RuntimeRepository instance = null;
    /**
     * Used as the magic written into every Stub; a stub is honoured only where its magic equals
     * this value.
     */
    private final long creationElapsedTime;
    /**
     * Only ever grows, so each SparseArray.append adds a key past the current last key.
     */
    private int nextId;
    private final String name;
    private final SparseArray<Object> values;
    
    private RuntimeRepository(String name) {
        creationElapsedTime = SystemClock.elapsedRealtime();
        nextId = 0;
        this.name = name;
        values = new SparseArray<Object>();
    }
    
    public static RuntimeRepository getDefault() {
        if (instance == null) {
            // The second null check inside the lock stops two racing threads from each creating a
            // repository.
            synchronized(RuntimeRepository.class) {
                if (instance == null) {
                    instance = RuntimeRepository.create("RuntimeRepository");
                }
            }
        }
        return instance;
    }
    
    /**
     * Each call builds a separate repository with its own counter starting at 0, independent of
     * the default one.
     */
    public static RuntimeRepository create(String name) {
        return new RuntimeRepository(name);
    }
    
    /**
     * Stores obj, which may be null, under the current counter; on a repository created at 5000,
     * the first add returns magic 5000, id 0, and the next returns id 1.
     */
    public synchronized <T> Stub add(T obj) {
        values.append(nextId, obj);
        Stub stub = new Stub(creationElapsedTime, nextId++);
        if (Log2.isLoggable(name, Log.DEBUG)) {
            Log2.debug(name, toString() + " add(" + obj + ") = " + stub);
        }
        return stub;
    }

    /**
     * Returns null for a foreign stub, an unknown or removed id, a stored null, or a value that is
     * not a cls instance; the value always stays stored.
     */
    public synchronized <T> T get(Stub stub, Class<T> cls) {
        Object obj = (stub.magic == creationElapsedTime) ? values.get(stub.id) : null;
        T res = cls.isInstance(obj) ? cls.cast(obj) : null;
        if (Log2.isLoggable(name, Log.DEBUG)) {
            Log2.debug(name, toString() + " get(" + stub + ", " + cls.getName() + ") = " + res);
        }
        return res;
    }
    
    @SuppressLint("NewApi")
    public synchronized <T> T remove(Stub stub, Class<T> cls) {
        T res = null;
        if (stub.magic == creationElapsedTime) {
            int index = values.indexOfKey(stub.id);
            if (index >= 0) {
                Object obj = values.valueAt(index);
                if (obj != null && !cls.isInstance(obj)) {
                    // There is a value of incompatible type. Do not remove.
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    values.removeAt(index);
                    res = cls.cast(obj);
                }
                else {
                    values.remove(stub.id);
                    res = cls.cast(obj);
                }
            }
        }
        if (Log2.isLoggable(name, Log.DEBUG)) {
            Log2.debug(name, toString() + " remove(" + stub + ", " + cls + ") = " + res);
        }
        return res;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("RuntimeRepository { ")
            .append("magic = ").append(creationElapsedTime)
            .append(", size = ").append(values.size())
            .append(" }");
        return sb.toString();
    }
    
    public final static class Stub implements Parcelable, Serializable {
        /**
         * Changing this value stops stubs serialized with the current value from deserializing.
         */
        private static final long serialVersionUID = 2202536899216474585L;

        final long magic;
        
        final int id;
        
        Stub(long magic, int id) {
            this.magic = magic;
            this.id = id;
        }
        
        @SuppressWarnings("unused")
        private Stub(Parcel src) {
            this.magic = src.readLong();
            this.id = src.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append(RuntimeRepository.class.getSimpleName())
                .append('.').append(Stub.class.getSimpleName())
                .append(" { ")
                .append("magic = ").append(magic)
                .append(", id = ").append(id)
                .append(" }");
            return sb.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(magic);
            dest.writeInt(id);
        }
        
        /**
         * Public factory methods, explicitly setting up public interface
         */
        public final static Parcelable.Creator<Stub> CREATOR = new Parcelable.Creator<Stub>() {
            @Override
            public Stub createFromParcel(Parcel src) {
                // Delegates to the private Parcel constructor through parseStub, so parcelled
                // stubs come back with the same magic and id.
                return parseStub(src);
            }

            @Override
            public Stub[] newArray(int size) {
                return newStubArray(size);
            }
            
            public Stub parseStub(Parcel src) {
                return new Stub(src);
            }
            
            public Stub[] newStubArray(int size) {
                return new Stub[size];
            }
        };
    }
}

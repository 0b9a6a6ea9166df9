/*
 * Tracks held alive locks as entries in a RuntimeRepository and runs AliveService while any entry
 * exists. acquire adds an empty entry, starts the service and wraps the returned stub with the
 * tag. acquireFor builds a timed wake lock and stores it against the lock's stub. release removes
 * the entry, stops the service once no entry remains and releases any stored wake lock. isHeld is
 * true exactly when the repository is non-empty.
 */
package com.zenrivio.android.alivelock;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableWakeLock;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.utils.RuntimeRepository;

/**
 * @see AliveLockManager
 */
public class AliveLockManagerImpl extends BaseFrameworkItem implements AliveLockManager {

    private final RuntimeRepository repository = RuntimeRepository.create("AliveLockManagerImpl");

    public AliveLockManagerImpl(Context context) {
        super(context);
    }

    /**
     * Keeps at most one timer per lock: on a successful replace the displaced wake lock, if any,
     * is released, and on a failed replace the new one is released at once so it is not left held
     * with no entry to own it.
     */
    private void attachTimer(
            final AliveLockImpl aliveLock, final TraceableWakeLock timer) {
        final Pair<Boolean, TraceableWakeLock> result;

        result = repository.replace(aliveLock.stub, timer);
        if (Boolean.TRUE.equals(result.first)) {
            if (result.second != null) {
                result.second.release();
            }
        } else {
            timer.release();
        }
    }

    @Override
    public AliveLock acquire(String tag) {
        final RuntimeRepository.Stub stub;
        final AliveLockImpl lock;
        final boolean diagnose;

        // The entry starts with no value; the stub is its only handle, so a lock that is never
        // released keeps isHeld true.
        stub = repository.add2(null);
        AliveService.start(getContext());
        lock = new AliveLockImpl(stub, tag);
        diagnose = Log2.isLoggable(TAG, Log.DEBUG);
        if (diagnose) {
            Log2.debug(TAG, "Acquired alive lock: " + lock);
        }
        return (lock);
    }

    void release(final AliveLockImpl aliveLock) {
        final boolean diagnose;
        final TraceableWakeLock timer;

        // Removing first means the isHeld check already excludes this lock, so the service stops
        // when it was the last one.
        timer = (TraceableWakeLock) repository.remove2(aliveLock.stub);
        if (!isHeld()) {
            AliveService.stop(getContext());
        }
        if (timer != null) {
            timer.release();
        }
        diagnose = Log2.isLoggable(TAG, Log.DEBUG);
        if (diagnose) {
            Log2.debug(TAG, "Release alive lock: " + aliveLock);
        }
    }

    void acquireFor(final AliveLockImpl aliveLock, final int flags, final long duration) {
        TraceableWakeLock timer;

        timer = new TraceableWakeLock(getContext(), flags, "base", aliveLock.tag);
        // Reference counting is switched off before the timed acquire, and the wake lock is then
        // handed to attachTimer, which may release it straight away.
        timer.setReferenceCounted(false);
        timer.acquireTimed(duration);
        attachTimer(aliveLock, timer);
    }

    @Override
    public boolean isHeld() {
        return repository.size() > 0;
    }

    @Override
    public String getName2() {
        return "mfe.alivelock";
    }

    private static final String TAG = "AliveLockManagerImpl";

}

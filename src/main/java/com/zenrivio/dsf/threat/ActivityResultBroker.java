package com.zenrivio.dsf.threat;

import android.content.Intent;
import android.util.SparseArray;

import com.zenrivio.android.diagnostics.Log2;

import java.lang.reflect.Method;

/**
 * This class provides a utility to launch a new activity and
 * get the result from it; it works with the Activity and
 * can constructed & called from the activity.
 */
public final class ActivityResultBroker {
    /**
     * This interface provides the callback method to handle the
     * callback.
     */
    public interface ResultCallback {
        /**
         * This method is called when the result is available.
         * 
         * @param resultCode Indicates the result code.
         *  
         * @param result Indicates the result intent to process.
         * 
         */
        public void onResult(final int resultCode, final Intent result);
    }

    /**
     * indicates the instance of this object. 
     */
    private static ActivityResultBroker instance = null;

    /* the lower bound of the request code range */
    private final int minRequestCode = 60001;
    /* the upper bound of the request code range */
    private final int maxRequestCode = 63999;

    /**
     * This is used to store the callbacks map based on request code. 
     */
    private final SparseArray<ResultCallback> pendingCallbacks = new SparseArray<ResultCallback>();
    /** the next request code to assign */
    private int nextRequestCode = minRequestCode;

    /**
     * This constructor is marked as private to prevent instantiations outside
     * the class.
     */
    private ActivityResultBroker() {
        // default empty constructor
    }

    /**
     * This method provides an instance of this class.
     * 
     * @return ActivityResultBroker Indicates the instance of this object.
     */
    public static synchronized ActivityResultBroker getInstance() {
        if (instance == null) {
            instance = new ActivityResultBroker();
        }

        return instance;
    }

    /**
     * This method calculates the next request code 
     */
    private void advanceRequestCode() {
        // Codes cycle through 60001..63999, 3999 values; after 63999 the next code is 60001. A
        // callback still pending after 3999 later launches is replaced by the new one.
        ++nextRequestCode;
        if (nextRequestCode > maxRequestCode) {
            nextRequestCode = minRequestCode;
        }
    }

    /**
     * This method will be called when the result is received to
     * delete the callback & deliver the result. 
     * 
     * @param requestCode Indicates the requestCode of the result.
     * 
     * @param resultCode Indicates the result code of the result.
     * 
     * @param result Indicates the result to process.
     * 
     */
    public void deliverResult(final int requestCode, final int resultCode,
            final Intent result) {
        // Each callback runs at most once. It is removed before it is invoked, so a second result
        // with the same code is ignored. Unknown codes are dropped silently.
        final ResultCallback callback = this.pendingCallbacks.get(requestCode);

        if (callback != null) {
            this.pendingCallbacks.remove(requestCode);
            callback.onResult(resultCode, result);
        }
    }

    /**
     * This method spawns a new activity and will get the
     * result intent with an callback.
     * 
     * @param host Indicates the host to start the activity for result.
     * 
     * @param intent Indicates the intent to launch.
     * 
     * @param callback The callback result interface.
     * 
     */
    public synchronized void startActivityForResult(final Object host,
                                                    final Intent intent,
                                                    final ResultCallback callback) {
        Method startActivityMethod = null;
        
        try {
            // The host is any object with a public startActivityForResult(Intent, int), such as an
            // Activity. If the lookup fails, the method stays null and the invoke below ends in
            // IllegalArgumentException.
            startActivityMethod = host.getClass().getMethod("startActivityForResult", Intent.class, int.class);
        } catch (NoSuchMethodException e) {
            Log2.debug("ActivityResultBroker", "startActivityForResult", e);
        }

        // The callback is registered before launching, so a result that arrives during the launch
        // still finds it.
        this.pendingCallbacks.put(this.nextRequestCode, callback);
        
        try {
            startActivityMethod.invoke(host, intent, this.nextRequestCode);
        } catch (Exception e) {
            Log2.debug("ActivityResultBroker", "startActivityForResult", e);
            // On failure the callback is unregistered and the code is not advanced, so the next
            // launch reuses it.
            this.pendingCallbacks.remove(this.nextRequestCode);
            throw new IllegalArgumentException("Invalid host provided");
        }

        // The code advances only after a successful launch.
        advanceRequestCode();
    }
}

/*
 * Contract for an update manager that runs update tasks described by an UpdateRequest, reports
 * each task's Status and progress to listeners, and cancels tasks picked by a filter.
 * UpdateRequest holds final fields, and its equality depends on its type: path for TYPE_CDAT, and
 * source plus channel for TYPE_ONLINE. Two requests for the same update therefore compare equal
 * and hash alike.
 */
package com.zenrivio.vsm.sdk;

import android.text.TextUtils;

import com.zenrivio.engine.UpdateProfile;

public interface McsUpdateMgr {
    /**
     * States an UpdateTask reports through getStatus().
     */
    enum Status {
        Ready,
        Connecting,
        Downloading,
        Installing,
        Canceling,
        Canceled,
        Failed,
        Succeeded
    }
    
    public static class UpdateRequest {
        final public static int TYPE_CDAT = 1;
        final public static int TYPE_ONLINE = 2;
        
        final public int type;
        final public String source;
        final public String channel;
        final public String path;
        
        /**
         * Create update request.
         */
        public UpdateRequest(int type, String source, String channel, String path) {
            // TYPE_CDAT needs a non-null path (an empty one passes), and TYPE_ONLINE needs a
            // non-empty source; any other type value passes without checks.
            if ((type == TYPE_CDAT && path == null) || 
                    (type == TYPE_ONLINE && TextUtils.isEmpty(source))) {
                throw new IllegalArgumentException(
                        "Please make sure you have passed valid update request.");
            }
            
            this.type = type;
            this.source = source;
            this.channel = channel;
            this.path = path;
        }
        
        @Override
        public boolean equals(Object another) {
            boolean ret = false;
            
            if(another instanceof UpdateRequest) {
                if(this.type == ((UpdateRequest)another).type) {
                    switch(type) {
                        case TYPE_CDAT:
                            ret = TextUtils.equals(this.path, ((UpdateRequest)another).path);
                            break;
                        case TYPE_ONLINE:
                            // TextUtils.equals treats two nulls as equal, so two TYPE_ONLINE
                            // requests with source "s" and a null channel on both compare equal.
                            ret =  (TextUtils.equals(this.source, ((UpdateRequest)another).source)) && 
                             (TextUtils.equals(this.channel, ((UpdateRequest)another).channel));
                            break;
                        default:    // other types are equal when their types match
                            ret = true;
                    }
                }
            }
            
            return ret;
        }

        @Override
        public int hashCode() {
            // Concatenates the type with each non-null field that equals compares for that type;
            // for example, type 1 with path "/a"
            // hashes the string "1/a".
            String code = Integer.toString(type);
            if(type == TYPE_CDAT && this.path != null) {
                code += this.path;
            }
            if(type == TYPE_ONLINE && this.source != null) {
                code += this.source;
            }
            if(type == TYPE_ONLINE && this.channel != null) {
                code += this.channel;
            }
            
            // Different requests can produce the same string; for example, source "ab" with
            // channel "c" and source "a" with channel "bc" both give "2abc". equals still tells
            // them apart.
            return code.hashCode();
        }
    }

    interface UpdateFilter {
        boolean accept(UpdateTask task, boolean running);
    }
    
    interface UpdateTask {
        UpdateRequest getRequest();
        Status getStatus();
        boolean isRunning();
        float getProgress();
        void cancel();
    }
    
    interface UpdateListener {
        void onStarted(UpdateTask task);
        void onProgress(UpdateTask task);
        void onFinished(UpdateTask task);
        void onProfileLoaded(UpdateProfile profile);
    }
    
    void addListener(UpdateListener listener);
    void removeListener(UpdateListener listener);
    /**
     * Returns a task handle that can be polled for status and progress or cancelled.
     */
    UpdateTask startUpdate(UpdateRequest request, UpdateListener listener);
    UpdateTask getCurrentTask();
    
    /**
     * Get current update version information.
     */
    String getUpdateVersion();
    
    void cancelMatching(UpdateFilter filter, boolean runningOnly);
}

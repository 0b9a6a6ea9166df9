/*
 * A condition that always reports enabled, shared as one instance that the synchronized
 * getInstance creates lazily.
 */
package com.zenrivio.utils;

import android.content.Context;

public class NoRestriction implements ContextCondition{
    
    private static NoRestriction sInstance = null;
    
    public synchronized static ContextCondition getInstance(){
        if (sInstance == null)
            sInstance = new NoRestriction();
        return sInstance;
    }
    
    @Override
    public synchronized boolean isEnabled(final Context context) {
        return true;
    }

}

/*
 * Reports whether /proc/net/arp exists, through a lazily created singleton that checks the file
 * once and keeps the result.
 */
package com.zenrivio.utils;

import android.content.Context;

import java.io.File;

public class ArpChecker implements ContextCondition {
	private static ArpChecker instance = null;
	private Boolean cached = null;
    
    protected ArpChecker() {
    	//nothing to do
	}
    
    public static synchronized ContextCondition getInstance() {
    	if(instance == null) {
    		instance = new ArpChecker();
    	}
    	
    	return instance;
    }

    @Override
    public synchronized boolean isEnabled(Context context) {
    	// Null marks not yet checked; later calls reuse the stored answer.
    	if(cached == null) {
        	File file = new File("/proc/net/arp");
        	cached = file.exists();
    	}
    	
    	return cached;
    }
}

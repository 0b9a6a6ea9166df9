package com.zenrivio.fragment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.component.MonetizationConfigFetcher;
import com.zenrivio.component.MonetizationUtil;
import com.zenrivio.fragment.toolkit.TaskFragment;

public class MonetizationInitTaskFragment extends TaskFragment {

    /**
     * finishTask runs in finally right after both runnables are queued, without waiting for them,
     * and also when getActivity() is null or an exception is thrown.
     */
    @Override
    public void runTask() {
    	final Context context;
    	Activity act = null;
    	try {
    		act = getActivity();
    		if (act != null) {
    			// Only the application context reaches the runnables, so they keep no reference to
    			// the activity.
    			context = act.getApplicationContext();
    			TaskExecutor.execute(new Runnable(){

    				@Override
    				public void run() {

    					MonetizationConfigFetcher fetcher = new MonetizationConfigFetcher(context);
    					fetcher.fetchConfig();

    				}
    			});

    			/* Preload ads once monetization is initialized, checking up to
    			 * 3 times at 2 second intervals.
    			 */
    	        TaskExecutor.execute(new Runnable() {

    				@Override
    				public void run() {

    					// Checks at most three times, sleeping 2 s after each miss, about 6 s in
    					// all. If all three miss, it returns without preloading. A hit on the
    					// first check logs "retry 1"; a hit on the third logs "retry 3".
    					int retry = 0;
    					while (true)
    					{
    						if (retry++ >= 3)
    						{
    							return;
    						}
    						if(MonetizationUtil.isInitialized())
    						{
    							break;
    						}
    						try {
    							Thread.sleep(2000);
    						} catch (Exception Ex) {
    							Log2.debug(TAG, "sleep 2 seconds exception");
    						}

    					}

    					MonetizationUtil.preloadAds(context);
    					Log2.debug(TAG, "Preload ads...retry " + retry);
    				}
    			});

    		}

    	}
    	catch (Exception e) {
    		if (Log2.isLoggable(TAG, Log.DEBUG)) {
    			Log2.debug(TAG, "Encountered exception while executing task.");
    		}
    	}
    	finally {
    		finishTask();
    	}
    }

    private static final String TAG = "MonetizationInitTaskFragment";
}

/*
 * Gives process-wide access to OOBE options. The silent, tablet and retry values are read from the
 * oobe.cfg store and fall back to built-in defaults when a key is absent. The activation URL comes
 * from ConfigManager instead.
 */
package com.zenrivio.oobe.storage;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

public final class OobeSettings {
    private static OobeSettings instance = null;
    private Context appContext = null;
    private OobeConfig config = null;
    
    /**
     * These defaults apply when a key is missing: silent mode and tablet support are on, and the
     * retry period and count are 0.
     */
    private final boolean defaultSilent = true;
    private final boolean defaultTabletSupport = true;
    private final Long defaultRetryPeriod = 0l;
    private final int defaultRetryCount = 0;
    
    private OobeSettings(Context ctx) {
    	appContext = ctx.getApplicationContext();
    	config = new OobeConfig(appContext);
    }
    
    synchronized
    public static OobeSettings getInstance(Context ctx) {
    	if(ctx == null)
    		throw new IllegalArgumentException();
    	if(instance == null) {
    		instance = new OobeSettings(ctx);
    	}
    	return instance;
    }
    
    public String getActivationUrl(){
        return ConfigManager.getInstance(appContext).getStringConfig(ConfigManager.Configuration.OOBE_ACTIVATION_WEB_URL);
    }
    
    public boolean isSilent() {
    	return config.getBoolean("is_silent", defaultSilent);
    }
    
    public boolean isTabletSupported(){
    	return config.getBoolean("support_tablet", defaultTabletSupport);
    }
    
    /**
     * Get the configured retry period.
     *
     * @return retry period, 0 when not configured.
     */
    public long getRetryPeriod() {
    	return config.getLong("retry_period", defaultRetryPeriod);
    }
    
    /**
     * Get the configured retry count.
     *
     * @return number of retries, 0 when not configured.
     */
    public long getRetryCount() {
    	return config.getInt("retry_count", defaultRetryCount);
    }
}

/*
 * Abstract base for CSP tasks that also need the CDC module; subclasses get the parent's client
 * setup plus CDC, and can read the CSP application id from the shared configuration.
 */
package com.alvavo.cdc;

import android.content.Context;

import com.alvavo.csp.CSPTask;
import com.zenrivio.csp.cdc.CdcModule;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.wsstorage.ConfigManager;

public abstract class CDCBaseTask<T extends ApiResponse> extends CSPTask<T> {
	public CDCBaseTask(Context context) {
		super(context);
	}

	protected final String getConfigValue() {
		return ConfigManager.getInstance(getApplicationContext()).getCspApplicationId();
	}

	@Override
	protected void addRequiredAPI(CspClient.Builder builder) {
		super.addRequiredAPI(builder);
		// CDC is added after the parent's modules, so the builder carries both.
		builder.addModule(CdcModule.instance);
	}    
}

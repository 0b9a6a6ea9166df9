package com.zenrivio.csp.cdc;

import android.content.Context;

import com.zenrivio.csp.cdc.internal.constants.CdcConstants;
import com.zenrivio.csp.common.interfaces.Module;

/**
 * CDC module.  Exposes the module name, support check and version, and holds the
 * single service factory and module instance.
 */
public class CdcModule implements Module 
{
	/**
	 * The service factory of this module.
	 */
	public static CdcService factory = new CdcServiceImpl();
	/**
	 * Single shared module instance; the private constructor keeps it the only one, and
	 * CdcServiceImpl passes it to checkPreconditions.
	 */
	public static Module  instance = new CdcModule();

	private CdcModule() {}

    /** 
     * Get module name, return the module identifier
     * 
     * @return string module name
     */
	@Override
	public String getName() { return CdcConstants.moduleName;}

	/** 
	 * isSupported call for the service module adapter. 
	 * 
	 * @param args android context
	 * @return return true all the time 
	 */
	@Override
	public boolean isSupported(Context args) { return true; }

	/** 
	 * getVersion call for the service module adapter. 
	 * 
	 * @return string product version; an unfilled version placeholder is replaced with "2.6.0.0". 
	 */ 
	@Override
	public String getVersion() { 
		// An unfilled placeholder is replaced with the fixed default. The static field itself is
		// overwritten, so later calls return the default directly.
		if(CdcConstants.version.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0")==0)
			CdcConstants.version = "2.6.0.0";
		return CdcConstants.version; 
	}
}

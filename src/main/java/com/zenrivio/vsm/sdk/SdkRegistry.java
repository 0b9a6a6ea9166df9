package com.zenrivio.vsm.sdk;

/**
 * This class contains the interface for application object registry.
 */
public interface SdkRegistry {
	/**
	 * Registers an object. The name should be unique in the system.
	 * 
	 * @param name	the unique name.
	 * @param obj	the object.
	 */
	public void registerManager(String name, Object obj);
	
	/**
     * Begins to register objects.
	 */
	public void beginInit();
	
	/**
     * Ends of registering objects.
	 */
	public void endInit();
}

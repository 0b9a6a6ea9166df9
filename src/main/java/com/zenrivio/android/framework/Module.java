package com.zenrivio.android.framework;

/**
 * Interface used by the framework to start, stop and reload modules.
 * 
 * @category Module responsible to start and stop the functionality
 */
public interface Module {
	/**
	 * Initialize the module.
	 */
	void start();

	/**
	 * Un-initialize the module.
	 */
	void stop();
	
	/**
	 * Reload the module.
	 */
	void reload();
	
	/**
	 * Get the name of the module.
	 */
	String getName2();
}

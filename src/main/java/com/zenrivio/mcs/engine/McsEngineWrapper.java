package com.zenrivio.mcs.engine;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.engine.android.MCSEngine;

public class McsEngineWrapper {
	private MCSEngine engine = null;
	
	/**
	 * Construct an object of MCSEngineWrapper class using MCSEngine
	 * 
	 * @param context   the application context
	 * @param atoms     environment variable from config atom.
	 * @throws EngineException  If it failed to create MCSEngine.
	 */
	public McsEngineWrapper(Context context, ConfigAtom[] atoms) throws EngineException {
		try {
		    engine = new MCSEngine(context, atoms);
	    } catch (LinkageError e) {
			Log2.debug("MCSEngineWrapper", "", e);
		}
	}
	
	/**
	 * Update the engine itself and the KDB/SDB files.
	 * Before calling this function, need to define the updated version by the environment variables.
	 * 
	 * @see EngineConfig to see how to set the environment variables. 
	 * @param atoms   environment variable
	 * @param cb      the update engine notification
	 * @return        the engine's result, or -1 if there is no engine
	 * @throws EngineException  It failed to update the engine related tasks.
	 */
    public synchronized int update(ConfigAtom[] atoms, MCSEngineBase.UpdateCB cb) throws EngineException {
    	return engine != null? engine.scanUpdate(atoms, cb) : -1;
    }
    
    /**
     * Get the version of the engine component.
     * 
     * @return  the version of the engine component.
     */
    public synchronized MCSVersion getVersion() {
    	return engine != null? engine.getVersion() : null;
    }
  
    /**
     * Scan the package
     * 
     * @param path     the full path of the package
     * @param info     the per session config atoms.
     * @param cb       this notification will be called back every time to report the scanning status.
     * @param options  the option of this scan
     * @return         the scan result
     * @throws EngineException  It failed to scan the package.
     */
    public synchronized ScanResult scanPackage(String path, ConfigAtom[] info, MCSEngineBase.ScanCB cb, ScanOptions options)
        throws EngineException {
    	ScanResult result;
    	if (engine != null) {
        	result = engine.scanPackage(path, info, cb, options);
    	} else {
    		cb.reportScanning(path);
    		result = new ScanResult(null,null);
    	}
    	return result;
    }
  
    /**
     * scan the data buffer.
     * 
     * @param buf      the data of the buffer.
     * @param info     the per session config atoms.
     * @param cb       this notification will be called back every time to report the scanning status.
     * @param options  the option of this scan
     * @return         the scan result
     */
    public synchronized ScanResult scanData(byte[] buf, ConfigAtom[] info, MCSEngineBase.ScanCB cb, ScanOptions options) {
    	ScanResult result;
    	if (engine != null) {
        	result = engine.scanData(buf, info, cb, options);
    	} else {
    		cb.reportScanning(buf.toString());
    		result = new ScanResult(null,null);
    	}
    	return result;
    }
  
    /***
     * scan one file.
     * 
     * @param path     the full path of the file
     * @param info     the per session config atoms.
     * @param cb       this notification will be called back every time to report the scanning status.
     * @param options  the option of this scan
     * @return         the scan result
     */
    public synchronized ScanResult scanFile(String path, ConfigAtom[] info, MCSEngineBase.ScanCB cb, ScanOptions options) {
    	ScanResult result;
    	if (engine != null) {
        	result = engine.scanFile(path, info, cb, options);
    	} else {
    		cb.reportScanning(path);
    		result = new ScanResult(null,null);
    	}
      	return result;
    }
    
    /**
     * Close and release the engine.
     */
    public synchronized void close() {
    	if (engine != null) {
        	engine.close();
    	}
    }
    
}

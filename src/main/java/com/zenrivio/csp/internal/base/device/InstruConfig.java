package com.zenrivio.csp.internal.base.device;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.constants.SyncDefaults;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Reads and writes the instrumentation settings kept in instru.cfg.
 */
public class InstruConfig {
	static final String tag = InstruConfig.class.getSimpleName();
	
	/**
	 * Writes the defaults only when instru.cfg is absent, then reads the file back. A differing
	 * file value replaces SyncDefaults.enabled and clears DatabaseSetup.ready. Reading also
	 * updates SyncDefaults.syncIntervalSeconds.
	 */
	public static void syncInstruConfig(Context context) {
		if (context != null) { 
			
			InstruConfig.writeInstruConfig(context, SyncDefaults.enabled, SyncDefaults.syncIntervalSeconds,false);
			boolean instruEnabled = readInstruConfig(context);
			
			if (SyncDefaults.enabled != instruEnabled) {
				//reset the ready flag when the setting changed
				DatabaseSetup.ready = false;
				SyncDefaults.enabled = instruEnabled;
			}
		}
	}
	
	/**
	 * write to file instru.cfg
	 * @param context, boolean: Instru mode or not, seconds: sync interval in seconds
	 */
	public static void writeInstruConfig(Context context, boolean enableInstru, int seconds, boolean overwriteConfig) {
		if (context != null) {
	    	final String appPackageName = context.getFilesDir().toString();
			File appDir = new File(appPackageName);
			if(!appDir.exists()){
			    //Create directory
			    appDir.mkdirs();
			}

			File file = new File(appDir, "instru.cfg");

			//Do not overwrite file if already existing
			if(FileUtils.fileExists(context,file) && !overwriteConfig) {
				return;
			} 

			try {
				Writer output = new OutputStreamWriter(new FileOutputStream(appDir+File.separator+"instru.cfg",false),"UTF-8" /* charset */);
				
				// File format: the first line holds the flag, the second the interval. Disabled
				// with 300 seconds gives "false" then "300". Only the exact marker counts as
				// enabled when read back.
				if(enableInstru)
					output.write("C2CINSTRU");
				else
					output.write(String.valueOf(enableInstru));
				
				output.write(System.getProperty("line.separator"));
				output.write(String.valueOf(seconds));
				output.flush();
				output.close();
				
			} catch (UnsupportedEncodingException ex) {
				LogManager.error(tag, ex.getMessage());
			} catch (FileNotFoundException ex) {
				LogManager.error(tag, ex.getMessage());
			} catch (IOException ex) {
				LogManager.error(tag, ex.getMessage());
			}
		}
	}
	
	/**
	 * Returns whether instrumentation is enabled by instru.cfg or by default
	 */
	public static boolean isInstruEnabled(Context context) {
		boolean ret = false;
		if (context == null)
			return ret;
		
		// Only a true result is taken as is. False falls back to SyncDefaults.enabled, so the file
		// can enable instrumentation but not disable it.
		ret = InstruConfig.readInstruConfig(context);
		if(ret){
			return ret;
		}else{
			return SyncDefaults.enabled;
		}
	}
	
	/**
	 * Reads the instrumentation flag and the sync interval from instru.cfg
	 * @param context
	 */
	public static boolean readInstruConfig(Context context) {
		boolean isEnabled = false;
		if (context == null)
			return false;
		
    	final String appPackageName = context.getFilesDir().toString();
		File appDir = new File(appPackageName);
		// A missing directory or file gives the current default rather than false.
		if(!appDir.exists()){
		    //directory does not exist
		    return SyncDefaults.enabled;
		}

		File file = new File(appDir, "instru.cfg");

		//Fall back to the default if file is not existing
		if(!FileUtils.fileExists(context,file)){
		    return SyncDefaults.enabled;
		}
		
		StringBuilder content = new StringBuilder();
		StringBuilder syncConfig = new StringBuilder();
	
		try {
			BufferedReader input =  new BufferedReader(new FileReader(file));
			String line = null; //not declared within while loop
			/*
			 * readLine is a bit quirky :
			 * it returns the content of a line MINUS the newline.
			 * it returns null only for the END of the stream.
			 * it returns an empty String if two newlines appear in a row.
			 */
			line = input.readLine();
			if ( line != null){
				content.append(line.trim());
			}
			
			line = input.readLine();
			if ( line != null){
				syncConfig.append(line.trim());
				try {
					// Side effect: a numeric second line replaces the global sync interval. A
					// non-number is logged and the previous interval stays.
					SyncDefaults.syncIntervalSeconds = Integer.parseInt(syncConfig.toString().trim());
				} catch (Exception e) {
					LogManager.error(tag, e.getMessage());
				}
			}
			
			input.close();
			
			if (content != null) {
				String str = content.toString().trim();
				// Case-sensitive exact match after trimming. Any other first line, including an
				// empty file, reads as disabled.
				if (str!=null && str.contentEquals("C2CINSTRU")) {
					isEnabled =  true;
				}
			}
		} catch (IOException ex) {
			LogManager.error(tag, ex.getMessage());
			// On a read error the current default is returned.
			isEnabled = SyncDefaults.enabled;
		}

		return isEnabled;
	}
}

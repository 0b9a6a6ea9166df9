package com.zenrivio.csp.internal.base.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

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
 * Reads and writes the deployment environment name, from env.cfg in test mode
 * or from the manifest meta-data otherwise.
 */
public class EnvConfig {
	static final String tag = EnvConfig.class.getSimpleName();
	
	/**
	 * Clear the environment info from env.cfg
	 * @param context
	 */
	public static void clearEnvConfig(Context context) {
		// Only test mode reads env.cfg, so the file is cleared only then. Clearing leaves an empty
		// file, which reads back as "".
		if (context != null) {
			if (isTestMode())
				writeEnvConfig(context,"",false);
		}
	}
	
	/**
	 * Write environment name to file env.cfg
	 * In Test mode, this will be read instead of AndroidManifest.xml in all calls to this class 
	 * @param context
	 * @param envName	environment name to write
	 */
	public static void writeEnvConfig(Context context, String envName, boolean overwriteEnv) {
		if (context != null) {
	    	// env.cfg sits directly in the app's files directory, which is created here if absent.
	    	final String appPackageName = context.getFilesDir().toString();
			File appDir = new File(appPackageName);
			if(!appDir.exists()){
			    //Create directory
			    appDir.mkdirs();
			}

			// An existing file is left as is unless overwriteEnv is true.
			File file = new File(appDir, "env.cfg");

			//DO not overwrite file if already existing
			if(!FileUtils.fileExists(context,file) || overwriteEnv) {
				try {
					// Opened without append, so any earlier content is replaced. A null envName
					// produces an empty file.
					Writer output = new OutputStreamWriter(new FileOutputStream(appDir+File.separator+"env.cfg",false),"UTF-8" /* charset */);
					if (envName!=null)
						output.write(envName);
					else
						output.write("");
					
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
	}
	
	/**
	 * Is this environment for which client is testing cdc
	 */
	public static boolean isTestMode() {
		return SyncDefaults.autoEnroll;
	}
	
	/**
	 * Get the deployment environment name
	 * @param context
	 */
	public static String getEnvironment(Context context) {
		// Returns null only for a null context. Otherwise the value is never null, and is "" when
		// nothing is configured.
		String envName = null;
		if (context == null)
			return envName;
		
		if (isTestMode()) {
			envName = readEnvFromFile(context);
		} else {
			envName = readEnvFromMetaData(context);
		}
		
		return envName;
	}
	
	private static String readEnvFromFile(Context context) {
		String envName = "";
    	final String appPackageName = context.getFilesDir().toString();
		File appDir = new File(appPackageName);
		if(!appDir.exists()){
		    //directory does not exist
		    return envName;
		}

		File file = new File(appDir, "env.cfg");

		//Return empty string if file is not existing
		if(!FileUtils.fileExists(context,file)){
		    return envName;
		}
		
		StringBuilder content = new StringBuilder();

		try {
			BufferedReader input =  new BufferedReader(new FileReader(file));
			String line = null; //not declared within while loop
			/*
			 * readLine is a bit quirky :
			 * it returns the content of a line MINUS the newline.
			 * it returns null only for the END of the stream.
			 * it returns an empty String if two newlines appear in a row.
			 */
			while (( line = input.readLine()) != null){
				// Lines are trimmed and joined with no separator, so "dev" and "de" followed by
				// "v" on the next line both read as "dev".
				content.append(line.trim());
			}
			input.close();

			if (content != null) {
				String str = content.toString().trim();
				if (str == null) { 
					str = "";
				}
				envName =  str;
			}
		} catch (IOException ex) {
			LogManager.error(tag, ex.getMessage());
		}

		return envName;
	}
	
	private static String readEnvFromMetaData(Context ctx) {
		String envName = null;

		try {
		   ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle aBundle = ai.metaData;
		    // metaData is null when the manifest has no meta-data. The resulting
		    // NullPointerException is caught and "" is returned.
		    envName = aBundle.getString("env");
		} catch (PackageManager.NameNotFoundException e) {
			LogManager.error(tag, "Failed to load env meta-data, NameNotFoundException");
		} catch (NullPointerException e) {
			LogManager.error(tag, "Failed to load env meta-data, NullPointerException");
		}
		
		return (envName==null) ? "":envName;
	}
}

package com.zenrivio.utils;

/**
 * JniSafeCalls is a wrapper class on top of JNI calls that returns
 * safe results when the native call fails.
 * 
 * All methods catch Exception and Error and do not rethrow
 * it to the caller.  
 */
public class JniSafeCalls {
    
    /**
     * Returns JNI implementation of File.getStat() function.
     * @param path the absolute or relative path of the file-system entry.
     * @return a FileStat object, even if the method fails to retrieve
     * information for the file object.
     */
    public static FileStat getFileStat(String path) {
        FileStat fstat = null;
        try {
            fstat = com.zenrivio.utils.JniHelper.getFileStat(path);
        } catch (Throwable e){
            // Any Throwable, including a missing native library, yields a default FileStat, so
            // callers never get null from this path.
            fstat = new FileStat();
        }
        return fstat;
    }
    
    /**
     * This method calculates the hash of the given data in native code.
     * @param data The data to hash.
     * @return byte array, empty if some error occurs
     */
    public static byte[] hashData(byte[] data) {
    	byte[] hash = null;
        try {
            hash = JniHelper.hashData(data);
        } catch (Throwable e) {
        	// do not throw on any error
        	hash = new byte[0];
        }
        return hash;    	
    }

    /**
     * This method decrypts the data with the given password in native code.
     * @param data Data to decrypt
     * @param passwd The user password
     * @return byte array, empty if some error occurs
     */
    public static byte[] decryptData(byte[] data, byte[] passwd) {
    	byte[] decrypted = null;
        try {
            decrypted = JniHelper.decryptData(data, passwd);
        } catch (Throwable e) {
        	// An empty array is the only failure signal; callers cannot tell it apart from an
        	// empty result.
        	decrypted = new byte[0];
        }
        return decrypted;    	    	
    }    

    /**
     * This method returns the absolute path of the target of the symlink.
     * @param path: The symlink
     * @return absolute path if no exception occurs otherwise empty string
     */
    public static String resolveSymLink(String path) {
    	// An empty string signals failure.
    	String resolved = "";
    	try {
    		resolved = JniHelper.resolveSymLink(path);
    	} catch(Throwable e) {
    		
    	}
    	
    	return resolved;
    }
}

/*
 * Contract for scanning one package or a list of packages. Each call returns a completion
 * listener, and results and progress are reported through the given observer. Every scan method
 * may throw.
 */
package com.zenrivio.cloudscan.mc20;

import java.util.List;

public interface  CloudScanner {

    public interface ScanCompleteListener {
        public void onComplete();
    }
    
    public interface ScanObserver {
        public void onResult(int type, String path, ScanResult2 result);
        
        public void onProgress(int beginTime);
    }
    
    /** 
     * Scan flags, which will be send to ScanEngine.
     */
    public static class ScanFlags {
        /**
         * Starts as false.
         */
        public boolean enabled;
        
        public ScanFlags() {
            enabled = false;
        }
    }
    
    public ScanCompleteListener scan(String pkgName, ScanObserver observer) throws Exception;
    
    public ScanCompleteListener scan(String pkgName, ScanObserver observer, int delaySeconds) throws Exception;
    
    public ScanCompleteListener scanPackages(List<String> pkgList, ScanFlags scanFlags, ScanObserver observer) throws Exception;
}

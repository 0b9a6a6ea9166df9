/*
 * Decides whether the device looks rooted by running several independent checks. These look for
 * build tags with test keys, a su command found by which, a su file in known directories, getprop
 * values for debuggable or insecure builds, and system mount points mounted read-write.
 * isDeviceRooted runs the checks in that order and stops at the first positive, so the getprop and
 * mount shell commands run only when earlier checks find nothing. Shell output is read whole and
 * split into lines for the parsing methods.
 */
package com.zenrivio.root;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class RootChecker {

    /**
     * Mount points compared exactly, ignoring case, against field 1 of each mount line.
     */
    private static final String[] systemPaths = new String[] {
            "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin",
            "/etc"
    };

    /**
     * Each entry ends with a slash because hasBinary appends the file name directly.
     */
    private static final String[] binaryPaths = new String[] {
            "/system/bin/", "/system/xbin/", "/su/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/system/usr/we-need-root/"
    };

    private Context context = null;

    public RootChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isDeviceRooted() {

        if (this.hasTestKeys()) {
            Log2.debug("RootUtils", "hasTestKeys detected");
            return true;
        } else if (this.hasSuCommand()) {
            Log2.debug("RootUtils", "checkSuExists detected");
            return true;
        } else if (this.hasBinary("su")) {
            Log2.debug("RootUtils", "checkForBinary su detected");
            return true;
        } else if (this.hasDangerousProps()) {
            Log2.debug("RootUtils", "checkForDangerousProps detected");
            return true;
        } else if (this.hasRwSystemPaths()) {
            Log2.debug("RootUtils", "checkForRWPaths detected");
            return true;
        } else {
            Log2.debug("RootUtils", "detected failed");
            return false;
        }
    }

    public boolean hasBinary(String fileName) {
        for (String path : binaryPaths) {
            String completePath = path + fileName;
            File f = new File(completePath);
            boolean fileExists = f.exists();
            if(fileExists) {
                // The matched path is logged only when debug logging is enabled for the tag.
                if(Log2.isLoggable("RootUtils", Log.DEBUG)) {
                    Log2.verbose("RootUtils", "checkForBinary: " + completePath + " binary detected!");
                }
                return true;
            }
        }
        return false;
    }

    public boolean hasTestKeys() {
        String buildTags = this.getBuildTags();
        // Build.TAGS can be null, which counts as no test keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    public String getBuildTags() {
        return Build.TAGS;
    }

    public String[] getProps() {
        String properties = "";
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            InputStream inputstream = process.getInputStream();
            // The \A delimiter makes next return the whole stream as one token. Empty output makes
            // next throw, and the catch leaves an empty string.
            properties = new Scanner(inputstream).useDelimiter("\\A").next();
        } catch (Exception e) {
            Log2.verbose("RootUtils", "Exception: ", e);
        }
        // After a failure, the empty string splits into one empty line, which matches no property.
        return properties.split("\n");
    }

    public String[] getMounts() {
        String mounts = "";
        try {
            Process process = Runtime.getRuntime().exec("mount");
            InputStream inputstream = process.getInputStream();
            mounts = new Scanner(inputstream).useDelimiter("\\A").next();
        } catch (Exception e) {
            Log2.verbose("RootUtils", "Exception: ", e);
        }
        return mounts.split("\n");

    }

    public boolean hasDangerousProps() {
        Map<String, String> damngerousProps = new HashMap<String, String>();
        damngerousProps.put("ro.debuggable", "1");
        damngerousProps.put("ro.secure", "0");

        // getprop lines have the form [key]: [value]. A line like [ro.secure]: [0] contains both
        // the key and the bracketed bad value, so it returns true.
        for (String line : this.getProps()) {
            for (String key : damngerousProps.keySet()) {
                if (line.contains(key)) {
                    String badValue = "[" + damngerousProps.get(key) + "]";
                    if (line.contains(badValue)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasRwSystemPaths() {
        for (String line : getMounts()) {
            // Fields are read as device, mount point, type and options. For example,
            // /dev/block/sda1 /system ext4 rw,relatime gives mount point /system with options
            // rw,relatime. Shorter lines are skipped, including the empty line left by a failed
            // mount call.
            String[] args = line.split(" ");
            if (args.length < 4)
                continue;
            String mountPoint = args[1];
            String mountOptions = args[3];
            for (String path : systemPaths) {
                if (mountPoint.equalsIgnoreCase(path)) {
                    // Options are compared whole, so relatime alone does not count as rw.
                    for (String option : mountOptions.split(","))
                        if (option.equalsIgnoreCase("rw"))
                            return true;
                }
            }
        }
        return false;
    }

    public boolean hasSuCommand() {
        Process process = null;
        BufferedReader in = null;
        try {
            process = Runtime.getRuntime().exec(
                    new String[] {
                            "/system/xbin/which", "su"
                    });
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any line of output means which located su; no output means it was not found.
            return in.readLine() != null;
        } catch (Throwable t) {
            // Any failure to run which, for example when it is absent at that path, counts as no
            // su.
            return false;
        } finally {
            // The child process is destroyed on every path after its first line is read.
            if (process != null)
                process.destroy();
        }
    }

}

package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collects what the cloud is told about an installed app: hashes of its APK and certificate, its
 * installer, version and size.
 */
public class AppInfoCollector {
    private static AppInfoCollector instance = null;
    private final PackageManager pm;

    private AppInfoCollector(Context context) {
        pm = context.getApplicationContext().getPackageManager();
    }

    public static synchronized AppInfoCollector getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoCollector(context);
        }
        return instance;
    }

    public void open() {
    }

    public void close() {
    }

    public void prepare() {
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The SHA-256 of the file, or null when it cannot be read.
     */
    public String getFileHash(String path) {
        if (path == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buf = new byte[8192];
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    md.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            return hex(md.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public long getFileSize(String path) {
        return (path == null) ? 0 : new File(path).length();
    }

    private PackageInfo info(String packageName, int flags) {
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getApkHash(String packageName) {
        PackageInfo p = info(packageName, 0);
        return (p == null || p.applicationInfo == null) ? null : getFileHash(p.applicationInfo.sourceDir);
    }

    /**
     * The hash that names the app to the cloud: its APK's, or else one of its package name and
     * version.
     */
    public String getPackageHash(String packageName) {
        String h = getApkHash(packageName);
        if (h == null) {
            PackageInfo p = info(packageName, 0);
            h = (p == null) ? null : sha256((packageName + ":" + p.versionCode).getBytes());
        }
        return h;
    }

    public String getSignature(String packageName) {
        PackageInfo p = info(packageName, PackageManager.GET_SIGNATURES);
        if (p == null || p.signatures == null || p.signatures.length == 0) {
            return null;
        }
        Signature s = p.signatures[0];
        return s.toCharsString();
    }

    public String getCertificate(String packageName) {
        String sig = getSignature(packageName);
        return (sig == null) ? null : sha256(sig.getBytes());
    }

    public String getInstaller(String packageName) {
        try {
            return pm.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public AppInfo getAppInfo(String packageName) {
        PackageInfo p = info(packageName, 0);
        if (p == null) {
            return null;
        }
        AppInfo a = new AppInfo();
        a.packageName = packageName;
        a.versionCode = p.versionCode;
        ApplicationInfo ai = p.applicationInfo;
        a.size = (ai == null) ? 0 : getFileSize(ai.sourceDir);
        a.hash = getPackageHash(packageName);
        return a;
    }
}

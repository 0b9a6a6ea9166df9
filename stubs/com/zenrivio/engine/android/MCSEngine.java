/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine.android;

import android.content.Context;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.engine.UpdateProfile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Signature list format, one entry a line: "kind|value|threat name|threat type", kind being pkg
 * (a package name), md5 or sha256 (of the file's bytes); "version N" gives the list's version;
 * "#" starts a comment.
 */
public class MCSEngine extends MCSEngineBase {
    private static final String ENGINE_VERSION = "1.0";
    private static final String XLM_VERSION = "1";
    private static final String SDB_FILE = "vsm.sdb";
    private static final String SDB_ASSET = "mcs/vsm.sdb";

    private final Context context;
    private final File home;
    private Map<String, String[]> signatures = new HashMap<String, String[]>();
    private String sdbVersion = "0";

    public MCSEngine(Context context, ConfigAtom[] atoms) throws EngineException {
        this.context = context.getApplicationContext();
        String dir = null;
        for (ConfigAtom a : atoms) {
            if (a instanceof ConfigEnvAtom && "XM_HOME".equals(((ConfigEnvAtom) a).getName())) {
                dir = (String) a.getValue();
            }
        }
        if (dir == null) {
            throw new EngineException(-1, "XM_HOME is not set");
        }
        home = new File(dir);
        load();
    }

    private void load() throws EngineException {
        File sdb = new File(home, SDB_FILE);
        try {
            InputStream in = sdb.isFile() ? new FileInputStream(sdb) : context.getAssets().open(SDB_ASSET);
            try {
                parse(readAll(in, null, null));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new EngineException(-2, "no signature list: " + e.getMessage());
        }
    }

    /**
     * Parses a signature list and keeps it when its version differs from the loaded one's; throws
     * when it has no version line.
     */
    private void parse(byte[] data) throws IOException {
        Map<String, String[]> map = new HashMap<String, String[]>();
        String version = null;
        BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data),
                StandardCharsets.UTF_8));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("version ")) {
                version = line.substring(8).trim();
                continue;
            }
            String[] f = line.split("\\|");
            if (f.length == 4) {
                map.put(f[0] + ":" + f[1].toLowerCase(), new String[] {f[2], f[3]});
            }
        }
        if (version == null) {
            throw new IOException("not a signature list");
        }
        if (version.equals(sdbVersion)) {
            return;
        }
        signatures = map;
        sdbVersion = version;
    }

    public synchronized MCSVersion getVersion() {
        return new MCSVersion(ENGINE_VERSION, XLM_VERSION, sdbVersion);
    }

    private synchronized ScanResult lookup(String kind, String value) {
        String[] hit = (value == null) ? null : signatures.get(kind + ":" + value.toLowerCase());
        return (hit == null) ? null : new ScanResult(hit[0], hit[1]);
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public ScanResult scanData(byte[] buf, ConfigAtom[] info, ScanCB cb, ScanOptions options) {
        if (cb != null) {
            cb.reportScanning("data");
        }
        ScanResult r = lookup("md5", hex("MD5", buf));
        if (r == null) {
            r = lookup("sha256", hex("SHA-256", buf));
        }
        return (r == null) ? new ScanResult(null, null) : r;
    }

    public ScanResult scanFile(String path, ConfigAtom[] info, ScanCB cb, ScanOptions options) {
        if (cb != null) {
            cb.reportScanning(path);
        }
        File f = new File(path);
        long max = (options == null) ? 0 : options.maxFileSize;
        if (!f.isFile() || !f.canRead() || (max > 0 && f.length() > max)) {
            return new ScanResult(null, null);
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                return scanData(readAll(in, null, null), info, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new ScanResult(null, null);
        }
    }

    /**
     * Scans an app by its package name (atom 30) and by its APK file.
     */
    public ScanResult scanPackage(String path, ConfigAtom[] info, ScanCB cb, ScanOptions options)
            throws EngineException {
        if (info != null) {
            for (ConfigAtom a : info) {
                if (a.getId() == ConfigAtom.PACKAGE_NAME) {
                    ScanResult r = lookup("pkg", (String) a.getValue());
                    if (r != null) {
                        if (cb != null) {
                            cb.reportScanning(path);
                        }
                        return r;
                    }
                }
            }
        }
        return (path == null) ? new ScanResult(null, null) : scanFile(path, info, cb, options);
    }

    /**
     * Installs a new signature list from a local file (atom 9) or the SDB URL (atom 18), reporting
     * download (stage 0) and install (stage 1) progress; throws when the update fails or is
     * cancelled.
     */
    public int scanUpdate(ConfigAtom[] atoms, UpdateCB cb) throws EngineException {
        String file = null;
        String url = null;
        UpdateProfileCB profileCb = null;
        for (ConfigAtom a : atoms) {
            if (a == null) {
                continue;
            }
            if (a.getId() == ConfigAtom.UPDATE_FILE) {
                file = (String) a.getValue();
            } else if (a.getId() == ConfigAtom.SDB_URL) {
                url = (String) a.getValue();
            } else if (a.getId() == ConfigAtom.PROFILE_CB) {
                profileCb = (UpdateProfileCB) a.getValue();
            }
        }
        String oldVer = sdbVersion;
        int status = -1;
        try {
            byte[] data;
            if (file != null) {
                data = readAll(new FileInputStream(file), cb, null);
            } else if (url != null) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);
                try {
                    if (c.getResponseCode() != 200) {
                        throw new IOException("HTTP " + c.getResponseCode());
                    }
                    data = readAll(c.getInputStream(), cb, c.getContentLength());
                } finally {
                    c.disconnect();
                }
            } else {
                throw new IOException("no update source");
            }
            status = -2;
            cb.reportStatus(0, 1, 1);
            synchronized (this) {
                parse(data);
                if (oldVer.equals(sdbVersion)) {
                    status = 1;
                } else {
                    home.mkdirs();
                    FileOutputStream out = new FileOutputStream(new File(home, SDB_FILE));
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                    status = 0;
                }
            }
            cb.reportStatus(1, 1, 1);
            return 0;
        } catch (IOException e) {
            if (e instanceof CancelledException) {
                status = -3;
            }
            throw new EngineException(status, e.getMessage());
        } finally {
            if (profileCb != null) {
                profileCb.reportUpdateProfile(new UpdateProfile(status, oldVer, sdbVersion));
            }
        }
    }

    private static final class CancelledException extends IOException {
        CancelledException() {
            super("cancelled");
        }
    }

    private static byte[] readAll(InputStream in, UpdateCB cb, Integer length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = (length == null || length < 0) ? 0 : length;
        try {
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
                if (cb != null) {
                    if (cb.reportCancel() != 0) {
                        throw new CancelledException();
                    }
                    cb.reportStatus(out.size(), Math.max(total, out.size()), 0);
                }
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public void close() {
    }
}

package com.zenrivio.cloudscan.mc20;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrivio.android.diagnostics.Log2;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Looks apps up on the cloud scan server (CloudSettingsImpl.getScanServer): one JSON POST per
 * request, {"client": {...}, "apps": [{"package", "hash", "certificate", "installer",
 * "versionCode", "size"}]}, answered by {"apps": [{"package", "rating", "category":
 * {"infectionType", "name"}, "descriptions": [...], "urls": [{"name", "rating"}], "privacy":
 * {"category", "categoryScore", "categoryCode", "summary", "riskyLibs": [...]}}]}.
 * Observers get onResult for each app and then onProgress with the error code: 0 = done,
 * 1 = no network or no server, 2 = the server failed, 8 = the answer was unreadable or the
 * request was ended.
 */
final class ScanEngine {
    private static final String TAG = "CloudScanEngine";
    private static ScanEngine instance = null;
    private final Context context;
    private ScheduledExecutorService worker = null;

    private ScanEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized ScanEngine getInstance(Context context) {
        if (instance == null) {
            instance = new ScanEngine(context);
        }
        return instance;
    }

    synchronized void start() {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor();
        }
    }

    synchronized void stop() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    CloudScanner.ScanCompleteListener scan(String pkgName, CloudScanner.ScanObserver observer, int delaySeconds) {
        return submit(Collections.singletonList(pkgName), observer, delaySeconds);
    }

    CloudScanner.ScanCompleteListener scanPackages(List<String> pkgList, CloudScanner.ScanFlags flags,
            CloudScanner.ScanObserver observer, int delaySeconds) {
        return submit(new ArrayList<String>(pkgList), observer, delaySeconds);
    }

    private synchronized CloudScanner.ScanCompleteListener submit(List<String> packages,
            CloudScanner.ScanObserver observer, int delaySeconds) {
        Request r = new Request(packages, observer);
        worker.schedule(r, Math.max(0, delaySeconds), TimeUnit.SECONDS);
        return r;
    }

    /**
     * One lookup; onComplete() ends it early.
     */
    private final class Request implements Runnable, CloudScanner.ScanCompleteListener {
        private final List<String> packages;
        private final CloudScanner.ScanObserver observer;
        private boolean finished = false;
        private HttpURLConnection connection = null;

        Request(List<String> packages, CloudScanner.ScanObserver observer) {
            this.packages = packages;
            this.observer = observer;
        }

        private synchronized boolean finish() {
            if (finished) {
                return false;
            }
            finished = true;
            return true;
        }

        @Override
        public void onComplete() {
            HttpURLConnection c;
            synchronized (this) {
                c = connection;
            }
            if (c != null) {
                c.disconnect();
            } else if (finish()) {
                observer.onProgress(8);
            }
        }

        @Override
        public void run() {
            int code = lookup();
            if (finish()) {
                observer.onProgress(code);
            }
        }

        private int lookup() {
            CloudSettingsImpl settings = SettingsProvider.getSettings(context);
            CloudScanManager.StringPair server = settings.getScanServer();
            if (server.first == null || !NetworkUtils.isNetworkConnected(context)) {
                return 1;
            }
            AppInfoCollector collector = AppInfoCollector.getInstance(context);
            JsonArray apps = new JsonArray();
            List<AppInfo> infos = new ArrayList<AppInfo>();
            for (String pkg : packages) {
                AppInfo a = collector.getAppInfo(pkg);
                if (a == null) {
                    continue;
                }
                if (settings.isEnhancedScanEnabled()) {
                    a.certificate = collector.getCertificate(pkg);
                    a.installer = collector.getInstaller(pkg);
                }
                infos.add(a);
                JsonObject o = new JsonObject();
                o.addProperty("package", a.packageName);
                o.addProperty("hash", a.hash);
                o.addProperty("certificate", a.certificate);
                o.addProperty("installer", a.installer);
                o.addProperty("versionCode", a.versionCode);
                o.addProperty("size", a.size);
                apps.add(o);
            }
            JsonObject client = new JsonObject();
            client.addProperty("uuid", NetworkUtils.getUuid(context));
            client.addProperty("name", NetworkUtils.getClientName(context));
            client.addProperty("version", NetworkUtils.getClientVersion(context));
            client.addProperty("locale", settings.getLocale());
            client.addProperty("deviceId", settings.getDeviceIdentifier());
            JsonObject body = new JsonObject();
            body.add("client", client);
            body.add("apps", apps);
            JsonObject reply;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server.first).openConnection();
                synchronized (this) {
                    if (finished) {
                        return 8;
                    }
                    connection = c;
                }
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);
                c.setRequestProperty("Content-Type", "application/json");
                if (server.second != null) {
                    c.setRequestProperty("X-Api-Key", server.second);
                }
                OutputStream out = c.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                if (c.getResponseCode() != 200) {
                    return 2;
                }
                reply = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
            } catch (Exception e) {
                Log2.debug(TAG, "lookup failed", e);
                return finished ? 8 : 2;
            }
            try {
                ScanResultStore store = ScanResultStore.getInstance(context);
                List<ScanResult2> results = new ArrayList<ScanResult2>();
                for (JsonElement e : reply.getAsJsonArray("apps")) {
                    JsonObject o = e.getAsJsonObject();
                    String pkg = o.get("package").getAsString();
                    AppInfo info = null;
                    for (AppInfo a : infos) {
                        if (a.packageName.equals(pkg)) {
                            info = a;
                        }
                    }
                    if (info == null) {
                        continue;
                    }
                    ScanResult2 r = new ScanResult2(info, parse(o, pkg), System.currentTimeMillis());
                    store.putScanResult(r);
                    results.add(r);
                    observer.onResult(0, pkg, r);
                }
                CloudScanManager.getInstance(context).getCallbackManager().dispatchResults(results);
                return 0;
            } catch (RuntimeException e) {
                Log2.debug(TAG, "unreadable answer", e);
                return 8;
            }
        }
    }

    private static ReputationResult parse(JsonObject o, String pkg) {
        Gson gson = new Gson();
        JsonObject privacy = o.getAsJsonObject("privacy");
        ReputationResult r;
        if (privacy != null) {
            PrivacyReputation p = gson.fromJson(privacy, PrivacyReputation.class);
            p.packageName = pkg;
            r = p;
        } else {
            r = new ReputationResult();
            r.packageName = pkg;
        }
        r.rating = o.has("rating") ? o.get("rating").getAsInt() : 0;
        if (o.has("category")) {
            r.category = gson.fromJson(o.get("category"), ReputationResult.Category.class);
        }
        if (o.has("descriptions")) {
            for (JsonElement d : o.getAsJsonArray("descriptions")) {
                r.descriptions.add(new ReputationDesc(d.getAsString()));
            }
        }
        if (o.has("urls")) {
            for (JsonElement u : o.getAsJsonArray("urls")) {
                JsonObject uo = u.getAsJsonObject();
                r.urls.add(new RatingURL(uo.get("name").getAsString(), uo.get("rating").getAsInt()));
            }
        }
        return r;
    }
}

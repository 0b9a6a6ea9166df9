/*
 * Stand-in for the ads' offer, news and revenue servers (not the real services, which cannot be
 * had): a small HTTP server on loopback that answers from what it is given.
 * - GET /offers/<id>.zip: the offer package given by putOffer.
 * - GET /offer_index.json: the index of the packages it holds, {"offers":[{"id","md5"}]}, each
 *   md5 the hex MD5 of that package's bytes.
 * - Any other path (the revenue sheet /revenue/<name>, news /news?source=..., feeds /feed?count=N):
 *   the body given for that path in files; a path given nothing answers 404.
 * It keeps the path of each request. Point the remote-config settings at it (see README):
 * storage_url = url(""), news_api_url = url("news?source="), techNews_urls = {"<source>": url("feed?count=%#%")}.
 */
package offerserver;

import loopbackserver.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OfferServerStandIn extends LoopbackServer {
    /** Bodies served by request path (with its query). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The path of each request received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> offers = new ConcurrentHashMap<>();

    public OfferServerStandIn() throws IOException {
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().toString();
            requests.add(path);
            byte[] body = path.equals("/offer_index.json") ? index() : files.get(path);
            if (body == null && path.startsWith("/offers/") && path.endsWith(".zip")) {
                body = offers.get(path.substring("/offers/".length(), path.length() - ".zip".length()));
            }
            reply(ex, body == null ? 404 : 200, null, body == null ? new byte[0] : body);
        });
        server.start();
    }

    /** Holds the offer package (a zip) served under the given offer id. */
    public void putOffer(String id, byte[] zip) {
        offers.put(id, zip);
    }

    public String url(String path) {
        return super.url("/" + path);
    }

    private byte[] index() {
        StringJoiner list = new StringJoiner(",", "{\"offers\":[", "]}");
        for (Map.Entry<String, byte[]> offer : offers.entrySet()) {
            list.add("{\"id\":\"" + offer.getKey() + "\",\"md5\":\"" + md5(offer.getValue()) + "\"}");
        }
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A zip of name/content pairs, as an offer package is; names ending in "/" are folders. */
    public static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}

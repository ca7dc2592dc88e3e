/*
 * Stand-in for the app's four servers (own backend app-api.backend.example, JiSu API api.jisuapi.com,
 * Kuyinyun ring API api.kuyinyun.com, colour-ring pages iring.diyring.cc), used by the tests and the start program. It listens with TLS on
 * 127.0.0.1:443 and computes every answer from data.json and the request (paging, search, feedback, ranges).
 * Key store: system properties javax.net.ssl.trustStore / javax.net.ssl.trustStorePassword, else main's args.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each request enters handle, which records its headers in lastHeaders, picks a handler by the
 * Host header with its port removed, and answers from the data object plus the query, body or
 * Range header. start loads data and binds the listener, and the handlers read data, so
 * ensureStarted or main must run first. ensureStarted, stop and main's call to start share the
 * class lock, and started also becomes true when another listener already holds the port. Every
 * response goes through send; bad numbers, escapes or JSON become HTTP 400, and any other
 * exception becomes 500.
 */
public final class StubServer {
    /** Feedback objects stored by /ntyyap/agmbrv/feedback/add.json (thread-safe). */
    public static final List<Map<String, Object>> feedbacks = Collections.synchronizedList(new ArrayList<>());
    /** Request headers of the most recent request, names lower-cased. */
    public static volatile Map<String, List<String>> lastHeaders = Collections.emptyMap();

    /**
     * handle compares these constants with the lower-cased Host header, without its port, to pick
     * a handler.
     */
    static final String OWN = "app-api.backend.example", JISU = "api.jisuapi.com", KUYIN = "api.kuyinyun.com", IRING = "iring.diyring.cc";
    static final String JSON = "application/json; charset=utf-8";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Matches a single range with a start, such as "bytes=0-99" or "bytes=100-". Suffix ranges
     * ("bytes=-500") and lists of ranges do not match, so they get the whole file.
     */
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At 8000 samples a second, 130,000 samples make a tone of 16.25 seconds. The file is 44
     * header bytes plus one byte per sample, 130,044 bytes in all.
     */
    static final int WAV_SAMPLES = 130_000;
    private static boolean started;
    private static HttpsServer server;
    private static JsonObject data;

    private StubServer() {}

    /** Starts the server once per JVM; returns quietly if another process already listens on port 443. */
    public static synchronized void ensureStarted() {
        // start throws IllegalStateException when no key store is set. started then stays false,
        // so a later call tries again.
        if (!started) start(System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    /** Stops listening and drops the open connections (no network); ensureStarted() serves again. */
    public static synchronized void stop() {
        // server is null when start found the port already served, so in that case only the
        // started flag is reset.
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdown();
        }
        server = null;
        started = false;
    }

    public static void main(String[] args) throws InterruptedException {
        String ks = System.getProperty("javax.net.ssl.trustStore"), pw = System.getProperty("javax.net.ssl.trustStorePassword");
        if (ks == null && args.length > 0) ks = args[0];
        if (pw == null && args.length > 1) pw = args[1];
        boolean bound;
        // Holding the class lock keeps this from racing with ensureStarted, which holds the same
        // lock because it is static synchronized.
        synchronized (StubServer.class) { bound = !started && start(ks, pw); }
        if (!bound) { System.out.println("stubserver: port 443 is already served, not starting another"); return; }
        System.out.println("stubserver: listening on https://127.0.0.1:443 for " + OWN + ", " + JISU + ", " + KUYIN + ", " + IRING);
        // The pool and starter threads are daemons, so main waits here forever to keep the JVM
        // running.
        Thread.currentThread().join();
    }

    private static boolean start(String keyStore, String password) {
        if (keyStore == null) throw new IllegalStateException("stubserver: no key store; set javax.net.ssl.trustStore or pass <keystore> [password]");
        try {
            // The same password unlocks both the store and its private key. "changeit" is used
            // when none is given.
            char[] pass = (password == null ? "changeit" : password).toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // This KeyStore.getInstance overload detects the store type from the file.
            kmf.init(KeyStore.getInstance(new File(keyStore), pass), pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // The null trust managers and random source select the defaults. Only the key managers
            // matter, because the server presents a certificate and does not check the clients.
            ssl.init(kmf.getKeyManagers(), null, null);
            // data is loaded before binding, so the first request a new listener dispatches
            // already finds it set.
            data = loadData();
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            try {
                // A backlog of 0 lets the system choose the queue length.
                server = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            } catch (BindException e) {
                // The port is taken but nothing accepts connections on it, so the original
                // BindException is rethrown. The outer catch wraps it as "failed to start".
                try { new Socket(lo, 443).close(); } catch (IOException notListening) { throw e; }
                started = true; // someone (assumed ours) already listens there
                return false;
            }
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            // stop casts the executor back to ExecutorService, which works because it is always
            // this pool.
            server.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
            server.createContext("/", StubServer::handle);
            Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon status
            starter.setDaemon(true);
            starter.start();
            // Joining means start returns only after server.start() has returned, so callers see a
            // running listener once started is true.
            starter.join();
            started = true;
            return true;
        } catch (Exception e) {
            throw new IllegalStateException("stubserver: failed to start", e);
        }
    }

    static JsonObject loadData() throws IOException {
        // The class path copy wins. Otherwise the search walks up from the working directory, so
        // running from any folder inside the project tree finds stubs/server/stubserver/data.json
        // at the project root.
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json")) {
            if (in != null) return GSON.fromJson(new String(in.readAllBytes(), UTF_8), JsonObject.class);
        }
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path f = dir.resolve("stubs/server/stubserver/data.json");
            if (Files.isRegularFile(f)) return GSON.fromJson(Files.readString(f), JsonObject.class);
        }
        throw new IOException("stubserver: data.json not found on the class path or under stubs/server/stubserver");
    }

    static void handle(HttpExchange ex) {
        try {
            Map<String, List<String>> h = new LinkedHashMap<>();
            // Header lists are copied into an unmodifiable map, so readers of lastHeaders get a
            // snapshot that keys are lower-cased in.
            ex.getRequestHeaders().forEach((k, v) -> h.put(k.toLowerCase(Locale.ROOT), List.copyOf(v)));
            lastHeaders = Collections.unmodifiableMap(h);
            String host = ex.getRequestHeaders().getFirst("Host");
            // A Host of "name:443" matches as "name". A missing Host becomes "" and falls to the
            // 404 branch.
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            try {
                switch (host) {
                    case OWN -> own(ex, path);
                    case JISU -> jisu(ex, path, q);
                    case KUYIN -> kuyin(ex, path, q);
                    case IRING -> iring(ex, path, q);
                    default -> text(ex, 404, "unknown host");
                }
            } catch (IllegalArgumentException | JsonParseException e) { // bad numbers, bad escapes, bad JSON
                text(ex, 400, "bad request: " + e.getMessage());
            }
        } catch (Exception e) {
            // Sending the 500 can itself fail, for example when headers were already sent. That
            // failure is ignored, and finally still closes the exchange.
            try { text(ex, 500, String.valueOf(e)); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    // ---- own backend ----
    static void own(HttpExchange ex, String path) throws IOException {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        // A request without "sid=" in any Cookie header gets a new session id: 16 random bytes
        // written as 32 hex digits, valid for the whole path.
        if (cookies == null || !String.join(";", cookies).contains("sid=")) {
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            StringBuilder sid = new StringBuilder();
            for (byte x : b) sid.append(String.format("%02x", x));
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        }
        if (path.startsWith("/pages/") && path.endsWith(".html")) {
            // The slice drops "/pages/" (7 characters) and ".html" (5), so "/pages/about.html"
            // looks up the pages entry whose page is "about". The entry's name becomes the title
            // and its text the body.
            html(ex, find("pages", "page", path.substring(7, path.length() - 5)), "name", "text");
            return;
        }
        switch (path) {
            case "/ntyyap/agmbrv/configInfo/list.json" -> {
                JsonObject d = new JsonObject();
                d.addProperty("status", 1);
                // configValue holds the update object as JSON text, a string inside the JSON, not
                // a nested object.
                d.addProperty("configValue", GSON.toJson(data.get("update")));
                ownJson(ex, 200, "ok", d);
            }
            case "/ntyyap/agmbrv/protocol/config/getConfig.json" -> {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("pages")) {
                    JsonObject p = new JsonObject();
                    p.addProperty("name", e.getAsJsonObject().get("name").getAsString());
                    // Each URL points back at OWN's /pages/ route above, so following it lands on
                    // the html branch of this handler.
                    p.addProperty("url", "https://" + OWN + "/pages/" + e.getAsJsonObject().get("page").getAsString() + ".html");
                    list.add(p);
                }
                ownJson(ex, 200, "ok", list);
            }
            case "/ntyyap/agmbrv/feedback/add.json" -> {
                // An empty body parses to null, so fb is null and the request is refused below.
                // Numbers in the body come back as Double in the stored map.
                Map<String, Object> fb = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), UTF_8),
                        new TypeToken<Map<String, Object>>() {}.getType());
                Object content = fb == null ? null : fb.get("content");
                // A missing or blank content gets code 400 inside the envelope, while the HTTP
                // status stays 200.
                if (content == null || content.toString().trim().isEmpty()) {
                    ownJson(ex, 400, "反馈内容不能为空", JsonNull.INSTANCE);
                } else {
                    feedbacks.add(fb);
                    ownJson(ex, 200, "ok", new JsonPrimitive("反馈成功"));
                }
            }
            default -> text(ex, 404, "not found");
        }
    }

    static void ownJson(HttpExchange ex, int code, String message, JsonElement d) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", d);
        // The HTTP status is always 200; the code argument only fills the envelope's code field.
        send(ex, 200, JSON, GSON.toJson(o).getBytes(UTF_8));
    }

    // ---- JiSu API ----
    static void jisu(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (!path.equals("/jzw/search")) { text(ex, 404, "not found"); return; }
        // pagenum counts from 1 and is passed to page as pageNum - 1. For example, pagenum=2 with
        // pagesize=10 returns teasers 10 to 19, while total always counts all teasers.
        int pageNum = num(q, "pagenum", 1, 1), pageSize = num(q, "pagesize", 10, 1);
        JsonArray all = data.getAsJsonArray("teasers");
        JsonObject result = new JsonObject();
        result.addProperty("total", all.size());
        result.addProperty("pagenum", pageNum);
        result.addProperty("pagesize", pageSize);
        List<JsonElement> items = new ArrayList<>();
        all.forEach(items::add);
        result.add("list", toArray(page(items, pageNum - 1, pageSize)));
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("msg", "ok");
        o.add("result", result);
        send(ex, 200, JSON, GSON.toJson(o).getBytes(UTF_8));
    }

    // ---- Kuyinyun ring API ----
    static void kuyin(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/audio/") && path.endsWith(".wav")) { audio(ex, path.substring(7, path.length() - 4)); return; }
        // data stays null for an unknown column id, a sub-column id that matches nothing, or a
        // search with no hits, so those answer retcode "0000" with null data rather than 404.
        JsonElement d = JsonNull.INSTANCE;
        switch (path) {
            case "/p/q_col_sub" -> {
                JsonObject cols = data.getAsJsonObject("columns");
                String id = q.getOrDefault("id", "");
                if (cols.has(id)) {
                    JsonObject o = new JsonObject();
                    o.add("cols", cols.get(id));
                    d = o;
                }
            }
            case "/p/q_colres" -> {
                // px is a page index counting from 0 and ps the page size. px=1 with ps=20 returns
                // rings 20 to 39.
                int px = num(q, "px", 0, 0), ps = num(q, "ps", 20, 1);
                String id = q.getOrDefault("id", "");
                // Only ids listed inside some column's sub-column array are accepted. An unknown
                // id leaves data null, while a known id past the last page gives an empty array.
                if (subColumnIds().contains(id)) {
                    List<JsonElement> rings = new ArrayList<>();
                    for (JsonElement r : data.getAsJsonArray("rings"))
                        if (r.getAsJsonObject().getAsJsonArray("cols").contains(new JsonPrimitive(id))) rings.add(ring(r));
                    d = toArray(page(rings, px, ps));
                }
            }
            case "/p/q_skw" -> d = data.get("hotWords");
            case "/p/search" -> {
                int px = num(q, "px", 0, 0), ps = num(q, "ps", 20, 1);
                // The match is case-insensitive on the trimmed word. An empty w matches nothing.
                String w = q.getOrDefault("w", "").trim().toLowerCase(Locale.ROOT);
                List<JsonElement> hits = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                for (JsonElement r : data.getAsJsonArray("rings")) {
                    JsonObject o = r.getAsJsonObject();
                    // The newline between title and singer stops a word from matching across the
                    // end of one and the start of the other.
                    String text = (o.get("title").getAsString() + "\n" + o.get("singer").getAsString()).toLowerCase(Locale.ROOT);
                    // seen drops a second ring with an id already found, so each id appears at
                    // most once.
                    if (!w.isEmpty() && text.contains(w) && seen.add(o.get("id").getAsString())) hits.add(ring(r));
                }
                if (!hits.isEmpty()) d = toArray(page(hits, px, ps));
            }
            default -> { text(ex, 404, "not found"); return; }
        }
        JsonObject o = new JsonObject();
        o.addProperty("retcode", "0000");
        o.addProperty("retdesc", "success");
        o.add("data", d);
        send(ex, 200, JSON, GSON.toJson(o).getBytes(UTF_8));
    }

    // ---- colour-ring pages ----
    /** /friend/<id>?wno=RING_ID: a page naming the ring whose id is wno. */
    static void iring(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        // A path outside /friend/ or a missing wno both lead to html with null, which gives the
        // 404 page.
        html(ex, path.startsWith("/friend/") ? find("rings", "id", q.get("wno")) : null, "title", "singer");
    }

    static Set<String> subColumnIds() {
        Set<String> ids = new HashSet<>();
        // The set is rebuilt from data on each call. It holds the id of every object in every
        // array value of columns.
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("columns").entrySet())
            for (JsonElement c : e.getValue().getAsJsonArray()) ids.add(c.getAsJsonObject().get("id").getAsString());
        return ids;
    }

    static JsonObject ring(JsonElement r) {
        JsonObject src = r.getAsJsonObject(), o = new JsonObject();
        // A key missing from the source is added as JSON null, which serializeNulls keeps in the
        // output.
        for (String k : new String[]{"id", "title", "aword", "singer"}) o.add(k, src.get(k));
        // audiourl points back at KUYIN's /audio/ route, so players fetch the tone from this same
        // server.
        o.addProperty("audiourl", "https://" + KUYIN + "/audio/" + src.get("id").getAsString() + ".wav");
        return o;
    }

    static void audio(HttpExchange ex, String id) throws IOException {
        if (find("rings", "id", id) == null) { text(ex, 404, "not found"); return; }
        byte[] wav = wav(id);
        int len = wav.length;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range"); // header names are case-insensitive here
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) { send(ex, 200, "audio/wav", wav); return; }
        long from = Long.parseLong(m.group(1));
        // The end is clamped to the last byte. With len 130,044, "bytes=130000-" and
        // "bytes=130000-999999" both send bytes 130000 to 130043, and "bytes=0-99" sends 100 bytes
        // as "bytes 0-99/130044".
        long to = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
        if (from >= len || to < from) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            text(ex, 416, "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        send(ex, 206, "audio/wav", Arrays.copyOfRange(wav, (int) from, (int) to + 1));
    }

    /** A PCM 8-bit mono 8000 Hz WAV: a sine tone whose pitch depends on the ring id. */
    static byte[] wav(String id) {
        byte[] b = new byte[44 + WAV_SAMPLES];
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte RIFF header: file size minus 8, a 16-byte fmt chunk, PCM format 1,
        // one channel, 8000 samples and 8000 bytes a second, 1-byte blocks of 8 bits, then the
        // data size.
        bb.put("RIFF".getBytes(US_ASCII)).putInt(36 + WAV_SAMPLES).put("WAVEfmt ".getBytes(US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(US_ASCII)).putInt(WAV_SAMPLES);
        // floorMod keeps the offset in 0..599 even for a negative hashCode, so the pitch is 300 to
        // 899 Hz. A hashCode of -1 gives 599, so 899 Hz.
        double freq = 300 + Math.floorMod(id.hashCode(), 600);
        // 8-bit WAV samples are unsigned around 128, so the amplitude of 90 keeps the values in
        // 38..218. The byte cast keeps their bit patterns.
        for (int i = 0; i < WAV_SAMPLES; i++) b[44 + i] = (byte) (128 + Math.round(90 * Math.sin(2 * Math.PI * freq * i / 8000)));
        return b;
    }

    // ---- helpers ----
    /** The object in data.json's array whose key has this value, or null. */
    static JsonObject find(String array, String key, String value) {
        // A null value matches no entry, so find returns null.
        for (JsonElement e : data.getAsJsonArray(array))
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    /** A small HTML page showing the entry's title and text; a 404 page when there is no entry. */
    static void html(HttpExchange ex, JsonObject entry, String titleKey, String textKey) throws IOException {
        // The entry's strings go into the page as they are, without HTML escaping.
        if (entry == null) { send(ex, 404, "text/html; charset=utf-8", "<html><body>not found</body></html>".getBytes(UTF_8)); return; }
        String title = entry.get(titleKey).getAsString();
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + entry.get(textKey).getAsString() + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    static <T> List<T> page(List<T> all, int index, int size) {
        // from is computed as a long so that a large index times size cannot overflow int. Index 2
        // with size 20 gives from 40: a list of 45 returns elements 40 to 44, and a list of 40
        // returns an empty list.
        long from = (long) index * size;
        if (from >= all.size()) return List.of();
        // The result is a view of all, not a copy.
        return all.subList((int) from, (int) Math.min(from + size, all.size()));
    }

    static JsonArray toArray(List<JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** Missing → default; not a number or below min → NumberFormatException (HTTP 400). */
    static int num(Map<String, String> q, String key, int def, int min) {
        String v = q.get(key);
        if (v == null) return def;
        // NumberFormatException is an IllegalArgumentException, so handle answers both a
        // non-number and a too-small value with 400.
        int n = Integer.parseInt(v.trim());
        if (n < min) throw new NumberFormatException(key + " must be >= " + min);
        return n;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        // Empty parts, as in "a=1&&b=2", are skipped. A part without "=" maps to "". A repeated
        // key keeps its last value.
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            // URLDecoder turns "+" into a space, and a bad %-escape throws
            // IllegalArgumentException, which handle answers with 400.
            q.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return q;
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer, -1 means no body and 0 would mean a chunked body, so an empty body is
        // sent with -1 and nothing is written.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}

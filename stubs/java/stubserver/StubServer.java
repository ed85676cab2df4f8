/*
 * Stand-in for the app's whole backend, which can't be had here: the appconfig service (the host
 * UrlProvider names), the content feed with metadata, download info, files, covers and audio, the
 * ratings, reading list, read books, position and playlist sync services, track metadata and
 * recommendations, the email sign-in / token check service (unpaid: no subscription, no
 * entitlements), the DRM licence server (always refuses), the e-paper issue lists, entitlements,
 * download info and encrypted archives, the ads appdata (slot ad selector script, events) and the
 * analytics collector. One JDK HttpServer on 127.0.0.1; its data are the files in stubs/data.
 * What the app writes it keeps in memory while it runs and serves back.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {
    /** While a server runs, its base URL (http://127.0.0.1:PORT) is in this system property. */
    public static final String BASE_URL_PROPERTY = "stubserver.baseUrl";
    /** The appconfig host that UrlProvider names; the Cronet stand-in sends it here. */
    public static final String APPCONFIG_HOST = "appdata.example";
    /** The Cronet stand-in's host map ("host=127.0.0.1:PORT,..."); start() maps APPCONFIG_HOST to this server. */
    public static final String HOST_MAP_PROPERTY = "cronet.stub.hostmap";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    final File dataDir;
    final byte[] secret = new byte[32];
    final Accounts accounts;
    final Content content;
    final UserData user;
    final Epaper epaper;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> analyticsEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<String> adEvents = Collections.synchronizedList(new ArrayList<>());
    private final JsonObject appconfigOverrides = new JsonObject();
    private HttpServer http;
    private ExecutorService executor;
    private volatile String base;

    public StubServer() throws IOException {
        this(defaultDataDir());
    }

    public StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        RANDOM.nextBytes(secret);
        accounts = new Accounts(this);
        content = new Content(this);
        user = new UserData(this);
        epaper = new Epaper(this);
    }

    /** stubs/data, found from the system property stubserver.data or upwards from the working directory. */
    static File defaultDataDir() {
        String configured = System.getProperty("stubserver.data");
        if (configured != null) return new File(configured);
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/data");
            if (new File(candidate, "items.json").isFile()) return candidate;
        }
        throw new IllegalStateException("stubs/data not found; set -Dstubserver.data");
    }

    /** Starts on 127.0.0.1 at port (0 = a free port). */
    public synchronized StubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty(BASE_URL_PROPERTY, base);
        System.setProperty(HOST_MAP_PROPERTY, hostMap(APPCONFIG_HOST + "=" + base.substring("http://".length())));
        log("stubserver listening on " + base);
        return this;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        if (base.equals(System.getProperty(BASE_URL_PROPERTY))) {
            System.clearProperty(BASE_URL_PROPERTY);
            System.setProperty(HOST_MAP_PROPERTY, hostMap(null));
        }
        http = null;
    }

    /** The host map with this host's entry replaced by the given one (or dropped when null). */
    private static String hostMap(String entry) {
        StringBuilder map = new StringBuilder(entry == null ? "" : entry);
        for (String e : System.getProperty(HOST_MAP_PROPERTY, "").split(",")) {
            if (!e.isBlank() && !e.trim().startsWith(APPCONFIG_HOST + "=")) map.append(map.length() > 0 ? "," : "").append(e.trim());
        }
        return map.toString();
    }

    public String baseUrl() {
        return base;
    }

    /** For tests: replaces one appconfig field with the given JSON ({{base}} is filled in). */
    public void setAppconfigValue(String key, String json) {
        synchronized (appconfigOverrides) {
            appconfigOverrides.add(key, json == null ? null : JsonParser.parseString(json));
        }
    }

    /** For tests: replaces one field of the content feed's data (compositions, book_lists) with the given JSON. */
    public void setFeedValue(String key, String json) {
        content.set(key, JsonParser.parseString(json));
    }

    /** For tests: takes one item (book, album or playlist) out of the content feed, as when a title is withdrawn. */
    public void removeItem(String guid) {
        content.items.remove(guid);
    }

    /** For tests: publishes one more e-paper issue (same fields as stubs/data/issues.json). */
    public void addIssue(String json) {
        epaper.add(JsonParser.parseString(json).getAsJsonObject());
    }

    /** For tests: the offline grace period (ogp) of the tokens issued from now on, in seconds after issue (negative: already ended). */
    public void setOfflineGracePeriod(long seconds) {
        accounts.offlineGracePeriod = seconds;
    }

    /** For tests: refuses every token issued so far to the account of email (the token check answers 401). */
    public void revokeTokens(String email) {
        accounts.account(email).revokedUntil = System.currentTimeMillis() / 1000;
    }

    /** The server's log: requests, and the sign-in codes it "sends". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The last sign-in code the server "sent" to email, as its log shows it (null when none). */
    public String codeSentTo(String email) {
        String line = null;
        for (String l : log()) if (l.startsWith("sign-in code for " + email + ": ")) line = l;
        return line == null ? null : line.substring(line.indexOf(": ") + 2, line.indexOf(": ") + 8);
    }

    /** Bodies posted to the analytics collector, in order. */
    public List<String> analyticsEvents() {
        synchronized (analyticsEvents) {
            return new ArrayList<>(analyticsEvents);
        }
    }

    /** Bodies of the ads stand-in's events, in order. */
    public List<String> adEvents() {
        synchronized (adEvents) {
            return new ArrayList<>(adEvents);
        }
    }

    void log(String line) {
        log.add(line);
        System.out.println("[stubserver] " + line);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("port " + server.http.getAddress().getPort());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange exchange) {
        Req r = null;
        try {
            r = new Req(exchange, base);
            route(r);
        } catch (Exception e) {
            // A client that hangs up mid-answer only ends that answer.
            if (!(e instanceof IOException)) e.printStackTrace();
            if (r != null && !r.sent) r.error(500, String.valueOf(e));
        } finally {
            if (r != null) log(r.method + " " + exchange.getRequestURI() + " -> " + r.status);
            exchange.close();
        }
    }

    private void route(Req r) throws Exception {
        switch (r.seg(0)) {
            case "config": r.etagJson(appconfig()); break;
            case "content": case "books": case "albums": case "playlists": case "audio": case "media":
            case "images": case "recommendations": case "tracks": content.handle(r); break;
            case "ratings": case "sync": user.handle(r); break;
            case "email": case "account": accounts.handle(r); break;
            case "editions": case "dist": epaper.handle(r); break;
            case "drm":
                // The licence server stand-in refuses every key request.
                r.readBody();
                r.error(403, "licence refused");
                break;
            case "ads":
                if (r.seg(2).equals("selector.js")) {
                    r.send(200, "application/javascript", read("selector.js"));
                } else if (r.method.equals("POST")) {
                    adEvents.add(r.body());
                    r.json(200, new JsonObject());
                } else r.error(404, "no such ads path");
                break;
            case "analytics":
                analyticsEvents.add(r.body());
                r.json(200, new JsonObject());
                break;
            case "pages":
                String page = "<html><head><title>" + r.seg(1) + "</title></head><body><h1>" + r.seg(1)
                        + "</h1><p>Stand-in page of the stand-in server.</p></body></html>";
                r.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                break;
            default: r.error(404, "no such path");
        }
    }

    /** The appconfig: the data file with its URLs pointing at this server, plus test overrides. */
    JsonObject appconfig() throws IOException {
        JsonObject config = readJson("appconfig.json");
        config.remove("_comment");
        synchronized (appconfigOverrides) {
            for (Map.Entry<String, JsonElement> e : appconfigOverrides.entrySet()) config.add(e.getKey(), e.getValue());
        }
        return JsonParser.parseString(fill(GSON.toJson(config))).getAsJsonObject();
    }

    /** Replaces {{base}} with the base URL. */
    String fill(String text) {
        return text.replace("{{base}}", base);
    }

    byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(dataDir, name).toPath());
    }

    JsonObject readJson(String name) throws IOException {
        return JsonParser.parseString(new String(read(name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---------------------------------------------------------------- helpers

    /** Signature of a path, so file URLs handed out in download info can't be made up. */
    String sign(String path) {
        return hex(hmac(path.getBytes(StandardCharsets.UTF_8))).substring(0, 24);
    }

    boolean signedOk(Req r) {
        return sign(r.path).equals(r.query("sig"));
    }

    String signedUrl(String path) {
        return base + path + "?sig=" + sign(path);
    }

    byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String isoDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** Parses the date forms the app writes (reading list edits, positions). */
    static Date parseDate(String s) {
        if (s == null) return null;
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ", "yyyy-MM-dd'T'HH:mm:ssZZZZZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** The first of the given members that is present (the app's models use either naming). */
    static JsonElement member(JsonObject o, String... names) {
        for (String n : names) if (o.has(n) && !o.get(n).isJsonNull()) return o.get(n);
        return null;
    }

    static String string(JsonObject o, String... names) {
        JsonElement e = member(o, names);
        return e == null ? null : e.getAsString();
    }

    /** A JSON object of name/value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v != null) o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    /** One request and its answer. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String[] segs;
        final String base;
        final Map<String, String> query = new LinkedHashMap<>();
        int status;
        boolean sent;
        private byte[] body;

        Req(HttpExchange ex, String base) {
            this.ex = ex;
            this.base = base;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            segs = path.replaceAll("^/+|/+$", "").split("/");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) query.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
                    else if (!pair.isEmpty()) query.put(dec(pair), "");
                }
            }
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String seg(int i) {
            return i < segs.length ? segs[i] : "";
        }

        String query(String name) {
            return query.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        }

        byte[] readBody() throws IOException {
            if (body == null) {
                try (InputStream in = ex.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    body = out.toByteArray();
                }
            }
            return body;
        }

        String body() throws IOException {
            return new String(readBody(), StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an empty or non-object body gives an empty object. */
        JsonObject jsonBody() throws IOException {
            try {
                JsonElement e = JsonParser.parseString(body());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }

        void send(int status, String type, byte[] data) throws IOException {
            this.status = status;
            sent = true;
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            boolean noBody = data == null || status == 304 || status == 204 || method.equals("HEAD");
            ex.sendResponseHeaders(status, noBody ? -1 : data.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        void json(int status, JsonElement value) throws IOException {
            send(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        void error(int status, String message) {
            try {
                json(status, obj("error", message));
            } catch (IOException ignored) {
            }
        }

        /** Answers with an ETag of the body, or 304 when the request's If-None-Match names it. */
        void etagJson(JsonElement value) throws IOException {
            String text = GSON.toJson(value);
            String etag = "\"" + sha1(text).substring(0, 20) + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(header("If-None-Match"))) send(304, null, null);
            else send(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}

/*
 * Part of the stand-in server: stands in for the e-paper services. Issue lists per organisation
 * (full list with issues_hash, and the diff from an earlier hash), the list of all issues, the
 * distribution service's authenticate (entitlements: none unless the account is paid) and
 * download info (free issues for everyone), and the issues' archives and metadata, built from
 * stubs/data/issues.json and encrypted with the appconfig key and iv the way the reader decrypts.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Epaper {
    private final StubServer server;
    private final JsonObject crossword;
    private final Map<String, JsonObject> issues = new LinkedHashMap<>();
    /** issues_hash -> the org's issue list it was computed from, for diffs. */
    private final Map<String, JsonArray> history = new ConcurrentHashMap<>();
    /** guid + "/archive" or "/metadata" -> encrypted bytes */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Epaper(StubServer server) throws IOException {
        this.server = server;
        JsonObject data = server.readJson("issues.json");
        crossword = data.getAsJsonObject("crossword");
        for (JsonElement e : data.getAsJsonArray("issues")) add(e.getAsJsonObject());
    }

    synchronized void add(JsonObject issue) {
        issues.put(issue.get("guid").getAsString(), issue);
    }

    synchronized JsonObject issue(String guid) {
        return issues.get(guid);
    }

    void handle(StubServer.Req r) throws Exception {
        if (r.seg(0).equals("dist")) {
            if (r.seg(1).equals("authenticate")) authenticate(r);
            else if (r.path.endsWith("issues_metadata.json")) r.etagJson(list(null));
            else if (r.path.endsWith("download_info")) downloadInfo(r, r.query("issue"));
            else r.error(404, "no such path");
            return;
        }
        switch (r.seg(1)) {
            case "issues": r.etagJson(list(null)); break;
            case "orgs":
                if (r.seg(3).equals("issues") && r.seg(4).equals("diff")) diff(r, r.seg(2), r.seg(5));
                else if (r.seg(3).equals("issues")) r.etagJson(list(r.seg(2)));
                else r.error(404, "no such path");
                break;
            case "download_info": downloadInfo(r, r.seg(2)); break;
            case "files":
                if (!server.signedOk(r) || issue(r.seg(2)) == null) r.error(403, "bad signature");
                else r.send(200, "application/octet-stream", file(r.seg(2), r.seg(3)));
                break;
            default: r.error(404, "no such path");
        }
    }

    /** One issue as the feed lists it. */
    private JsonObject feedIssue(JsonObject issue) {
        String cover = server.baseUrl() + "/images/issue-" + issue.get("guid").getAsString() + ".png";
        JsonArray variants = new JsonArray();
        for (String v : new String[]{"phone", "tablet"}) variants.add(StubServer.obj("name", v, "cover_url", cover));
        JsonObject o = StubServer.obj("organization_tag", issue.get("org"), "package_version", 1, "metadata_version", 1, "cover_url", cover, "variants", variants);
        for (String f : new String[]{"guid", "name", "product", "product_name", "product_tag", "publish_date", "is_available_free"}) o.add(f, issue.get(f));
        return o;
    }

    /** The issue list of one organisation (all when org is null), newest first, with its hash. */
    private synchronized JsonObject list(String org) {
        JsonArray list = new JsonArray();
        issues.values().stream()
                .filter(i -> org == null || i.get("org").getAsString().equals(org))
                .sorted((a, b) -> b.get("publish_date").getAsString().compareTo(a.get("publish_date").getAsString()))
                .forEach(i -> list.add(feedIssue(i)));
        String hash = StubServer.sha1(list.toString()).substring(0, 16);
        history.put(hash, list);
        return StubServer.obj("issues", list, "issues_hash", hash);
    }

    /** {"issues_hash", "added": [new or changed issues], "removed": [guids]} since the given hash. */
    private void diff(StubServer.Req r, String org, String hash) throws IOException {
        JsonArray old = history.get(hash);
        if (old == null) {
            r.error(404, "unknown issues_hash");
            return;
        }
        JsonObject now = list(org);
        Map<String, JsonElement> before = new HashMap<>();
        for (JsonElement e : old) before.put(e.getAsJsonObject().get("guid").getAsString(), e);
        JsonArray added = new JsonArray(), removed = new JsonArray();
        for (JsonElement e : now.getAsJsonArray("issues")) {
            JsonElement was = before.remove(e.getAsJsonObject().get("guid").getAsString());
            if (!e.equals(was)) added.add(e);
        }
        before.keySet().forEach(removed::add);
        r.etagJson(StubServer.obj("issues_hash", now.get("issues_hash"), "added", added, "removed", removed));
    }

    /** authenticate: the account's entitlements and an authorization blob (needs the user's JWT). */
    private void authenticate(StubServer.Req r) throws IOException {
        Accounts.Account a = server.accounts.fromBearer(r);
        if (a == null) {
            r.error(401, "token needed");
            return;
        }
        JsonObject entitlements = a.isPaid() ? StubServer.obj("everything", true) : StubServer.obj("guids", new JsonArray(), "products", new JsonArray());
        r.json(200, StubServer.obj("entitlements", entitlements, "authorization", StubServer.obj("blob", a.sub + "." + server.sign("blob/" + a.sub),
                "expires", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT)
                        .format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))))));
    }

    /** Download info: free issues for everyone; others need a paid account's JWT or blob. */
    private void downloadInfo(StubServer.Req r, String guid) throws Exception {
        JsonObject issue = guid == null ? null : issue(guid);
        if (issue == null) {
            r.error(404, "no such issue");
            return;
        }
        if (!issue.get("is_available_free").getAsBoolean()) {
            String blob = r.header("X-Authorization-Blob");
            Accounts.Account a = null;
            if (blob != null && blob.contains(".")) {
                String sub = blob.substring(0, blob.indexOf('.'));
                if (server.sign("blob/" + sub).equals(blob.substring(blob.indexOf('.') + 1))) a = server.accounts.bySub(sub);
                if (a == null) {
                    r.error(401, "authorization expired");
                    return;
                }
            } else if (r.bearer() != null) {
                a = server.accounts.fromBearer(r);
                if (a == null) {
                    r.error(401, "token expired");
                    return;
                }
            }
            if (a == null || !a.isPaid()) {
                r.error(403, "no entitlements");
                return;
            }
        }
        String variants = r.query("variants");
        // The issue's key material comes from the server secret; its key goes wrapped with the appconfig key.
        byte[] wrapIv = derive("iv/" + guid);
        String appKey = server.appconfig().get("key").getAsString();
        r.json(200, StubServer.obj("archive_url", server.signedUrl("/editions/files/" + guid + "/archive"),
                "metadata_url", server.signedUrl("/editions/files/" + guid + "/metadata"), "archive_version", 1, "metadata_version", 1,
                "variant", variants == null || variants.isEmpty() ? "phone" : variants.split(",")[0], "iv", StubServer.hex(wrapIv),
                "key", StubServer.hex(aes(StubServer.unhex(appKey), wrapIv, derive("key/" + guid))), "data_iv", StubServer.hex(derive("data-iv/" + guid))));
    }

    private byte[] derive(String label) {
        return Arrays.copyOf(server.hmac(label.getBytes(StandardCharsets.UTF_8)), 16);
    }

    /** AES/CBC/NoPadding encryption of data zero-padded to whole blocks. */
    private static byte[] aes(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
    }

    /** "archive" (pages/N.png, crosswords/N.json) or "metadata" (issue.json), zipped and encrypted. */
    private byte[] file(String guid, String part) {
        return files.computeIfAbsent(guid + "/" + part, k -> {
            try {
                JsonObject issue = issue(guid);
                int pages = issue.get("pages").getAsInt();
                int crosswordPage = issue.has("crossword_page") ? issue.get("crossword_page").getAsInt() : -1;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    if (part.equals("metadata")) {
                        JsonArray list = new JsonArray();
                        for (int p = 1; p <= pages; p++) {
                            list.add(StubServer.obj("image", "pages/" + p + ".png", "width", 600, "height", 800,
                                    "crosswords", p == crosswordPage ? "crosswords/" + p + ".json" : null));
                        }
                        entry(zip, "issue.json", StubServer.obj("title", issue.get("name"), "pages", list).toString().getBytes(StandardCharsets.UTF_8));
                    } else {
                        Color color = new Color(Integer.parseInt(issue.get("color").getAsString(), 16));
                        for (int p = 1; p <= pages; p++) entry(zip, "pages/" + p + ".png", page(color, p));
                        if (crosswordPage > 0) entry(zip, "crosswords/" + crosswordPage + ".json", crossword.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                return aes(derive("key/" + guid), derive("data-iv/" + guid), bytes.toByteArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    /** A page: white, with a masthead bar in the issue's colour and one column block per page number. */
    private static byte[] page(Color color, int number) throws IOException {
        BufferedImage image = new BufferedImage(150, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 200);
        g.setColor(color);
        g.fillRect(0, 0, 150, 24);
        g.setColor(Color.GRAY);
        for (int i = 0; i < number; i++) g.fillRect(10 + i * 34, 36, 28, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

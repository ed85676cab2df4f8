/*
 * Part of the stand-in server: stands in for the content service. Computes the content feed,
 * per-item metadata, download info, e-book files (EPUB built from the item's text), protected
 * audio URLs with their DASH manifest and media (one small AAC track in stubs/data), covers and
 * images (solid PNGs drawn at the size the query asks), track metadata and recommendations, all
 * from stubs/data/items.json and what the user has written.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Content {
    private static final Map<String, String> PREFIX_KIND = Map.of("books", "book", "albums", "album", "playlists", "playlist");
    private final StubServer server;
    private final JsonObject data;
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    /** Track guid -> {owner item, track}. */
    private final Map<String, JsonObject[]> tracks = new LinkedHashMap<>();
    private final Map<String, byte[]> epubs = new ConcurrentHashMap<>();
    private final byte[] audio;

    Content(StubServer server) throws IOException {
        this.server = server;
        data = server.readJson("items.json");
        audio = server.read("track.mp4");
        for (JsonElement e : data.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            items.put(item.get("guid").getAsString(), item);
            if (item.has("tracks")) {
                for (JsonElement t : item.getAsJsonArray("tracks")) tracks.put(t.getAsJsonObject().get("guid").getAsString(), new JsonObject[]{item, t.getAsJsonObject()});
            }
        }
    }

    void handle(StubServer.Req r) throws IOException {
        String s0 = r.seg(0);
        if (s0.equals("content") && r.seg(1).equals("feed.json")) {
            r.etagJson(feed());
        } else if (PREFIX_KIND.containsKey(s0)) {
            prefixed(r, PREFIX_KIND.get(s0));
        } else if (s0.equals("audio")) {
            protectedUrl(r);
        } else if (s0.equals("media")) {
            media(r);
        } else if (s0.equals("images")) {
            image(r);
        } else if (s0.equals("recommendations")) {
            recommendations(r);
        } else if (s0.equals("tracks") && r.seg(1).equals("metadata")) {
            trackMetadata(r);
        } else {
            r.error(404, "no such path");
        }
    }

    boolean free(JsonObject item) {
        return item.get("free").getAsBoolean();
    }

    private JsonObject feed() {
        JsonArray books = new JsonArray(), albums = new JsonArray(), playlists = new JsonArray();
        for (JsonObject item : items.values()) {
            String kind = item.get("kind").getAsString();
            (kind.equals("album") ? albums : kind.equals("playlist") ? playlists : books).add(remoteBook(item));
        }
        return StubServer.obj("data", StubServer.obj("books", books, "book_lists", data.get("book_lists"),
                "compositions", JsonParser.parseString(server.fill(data.get("compositions").toString())), "albums", albums, "playlists", playlists));
    }

    private static boolean flag(JsonObject item, String name) {
        return item.has(name) && item.get(name).getAsBoolean();
    }

    /** A feed entry (RemoteBook). */
    private JsonObject remoteBook(JsonObject item) {
        String guid = item.get("guid").getAsString();
        JsonArray audioItems = audioItems(item);
        return StubServer.obj("guid", guid, "kind", item.get("kind"), "title", item.get("title"), "author", item.get("author"),
                "artist", item.get("artist"), "description", item.get("description"), "editions_guid", item.get("editions_guid"),
                "publication_date", item.get("published"), "audio_publication_date", item.get("audio_published"),
                "cover_url", server.baseUrl() + "/images/cover-" + guid + ".png", "cover_width", 120, "cover_height", 180,
                "has_audio", item.get("kind").getAsString().equals("book") && audioItems.size() > 0, "has_epub", flag(item, "has_epub"),
                "has_epaper", flag(item, "has_epaper"), "is_freely_available", free(item), "version", 1,
                "extra", StubServer.obj("is_podcast", flag(item, "podcast"), "category", item.get("category"), "audiobook_narrator", item.get("narrator")),
                "audio", audioItems.size() > 0 ? audio(audioItems) : null);
    }

    private static JsonObject audio(JsonArray audioItems) {
        int total = 0;
        for (JsonElement e : audioItems) total += e.getAsJsonObject().get("duration").getAsInt();
        return StubServer.obj("items", audioItems, "duration", total);
    }

    /** The item's audio: its own tracks, or for a playlist the tracks it lists. */
    private JsonArray audioItems(JsonObject item) {
        JsonArray out = new JsonArray();
        if (item.has("playlist_tracks")) {
            for (JsonElement g : item.getAsJsonArray("playlist_tracks")) {
                JsonObject[] t = tracks.get(g.getAsString());
                if (t != null) out.add(audioItem(t[0], t[1]));
            }
        } else if (item.has("tracks")) {
            for (JsonElement t : item.getAsJsonArray("tracks")) out.add(audioItem(item, t.getAsJsonObject()));
        }
        return out;
    }

    /** One track (AudioItem) with its asset; a track marked "drm" declares Widevine, so playing it meets the refusing licence server. */
    JsonObject audioItem(JsonObject owner, JsonObject track) {
        String guid = track.get("guid").getAsString();
        JsonObject asset = StubServer.obj("url", server.baseUrl() + "/audio/" + guid, "has_drm", track.has("drm"), "asset_id", guid,
                "audio_key_id", track.get("drm"), "byte_length", audio.length, "duration", track.get("duration"));
        return StubServer.obj("guid", guid, "title", track.get("title"), "artist", StubServer.member(owner, "artist", "author"),
                "duration", track.get("duration"), "composed_by", track.get("composed_by"), "lyrics_by", track.get("lyrics_by"),
                "arranged_by", track.get("arranged_by"), "asset", asset);
    }

    /** {prefix}/metadata/{guid}.json, {prefix}/download/{guid}.json (also the book-opening check), {prefix}/files/{guid}.epub */
    private void prefixed(StubServer.Req r, String kind) throws IOException {
        String guid = r.seg(2).replaceAll("\\.(json|epub)$", "");
        JsonObject item = items.get(guid);
        if (item == null || !item.get("kind").getAsString().equals(kind)) {
            r.error(404, "no such " + kind);
            return;
        }
        switch (r.seg(1)) {
            case "metadata":
                r.etagJson(StubServer.obj("metadata", metadata(item)));
                break;
            case "download": {
                int gate = server.accounts.gate(r, free(item));
                if (gate != 0) r.error(gate, "no access");
                else r.json(200, downloadInfo(item, r.seg(0)));
                break;
            }
            case "files":
                if (!server.signedOk(r) || !item.has("chapters")) r.error(403, "bad signature");
                else r.send(200, "application/epub+zip", epubs.computeIfAbsent(guid, g -> epub(item)));
                break;
            default:
                r.error(404, "no such path");
        }
    }

    /** The feed entry with the details page's fields and its related items (like this one; the rest of its category). */
    private JsonObject metadata(JsonObject item) {
        JsonObject o = remoteBook(item);
        String guid = item.get("guid").getAsString();
        o.add("publisher_name", item.get("publisher"));
        JsonArray ids = new JsonArray();
        ids.add(StubServer.obj("identifier_type", "ISBN", "identifier", "978" + String.format("%010d", Math.abs(guid.hashCode()) % 10_000_000_000L)));
        if (o.get("has_epub").getAsBoolean()) o.add("external_ids", ids);
        if (o.get("has_audio").getAsBoolean()) o.add("audiobook_external_ids", ids);
        JsonObject extra = o.getAsJsonObject("extra");
        JsonElement published = StubServer.member(item, "published", "audio_published");
        for (Map.Entry<String, JsonElement> e : StubServer.obj("language", item.get("language"), "page_count", item.get("page_count"),
                "published_year", published == null ? null : published.getAsString().substring(0, 4), "has_review", false, "has_article_id", false).entrySet()) {
            extra.add(e.getKey(), e.getValue());
        }
        String category = item.has("category") ? item.get("category").getAsString() : "";
        List<String> same = new ArrayList<>();
        for (JsonObject other : items.values()) {
            if (other != item && category.equals(StubServer.string(other, "category"))) same.add(other.get("guid").getAsString());
        }
        JsonArray members = new JsonArray();
        members.add(StubServer.obj("title", "More like this", "style", "horizontal",
                "product_recommendations", StubServer.obj("title", "More like this", "based_on", guid, "limit", 4)));
        members.add(StubServer.obj("title", "More in " + category, "style", "horizontal", "book_list_name", "same-category"));
        o.add("related", StubServer.obj("members", members, "book_lists",
                StubServer.obj("same-category", StubServer.obj("display_name", "More in " + category, "books", StubServer.strings(same)))));
        return o;
    }

    private JsonObject downloadInfo(JsonObject item, String prefix) {
        String guid = item.get("guid").getAsString();
        JsonArray audioItems = audioItems(item);
        boolean hasAudio = audioItems.size() > 0;
        boolean epub = item.has("chapters");
        // The app asks key and iv of every e-book (the served EPUB is plain; the reader stand-in keeps them).
        return StubServer.obj("url", epub ? server.signedUrl("/" + prefix + "/files/" + guid + ".epub") : null,
                "key", epub ? guid.replace("-", "") : null, "iv", epub ? new StringBuilder(guid.replace("-", "")).reverse().toString() : null,
                "version", 1, "title", item.get("title"), "author", item.get("author"), "artist", item.get("artist"), "kind", item.get("kind"),
                "audio_cover_url", hasAudio ? server.baseUrl() + "/images/cover-" + guid + ".png" : null, "audio", hasAudio ? audio(audioItems) : null);
    }

    /** A small EPUB 2 of the item's chapters. */
    private static byte[] epub(JsonObject item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mimetype);
            String title = esc(item.get("title").getAsString());
            String author = esc(StubServer.string(item, "author", "artist"));
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
            JsonArray chapters = item.getAsJsonArray("chapters");
            for (int i = 1; i <= chapters.size(); i++) {
                put(zip, "OEBPS/ch" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                        + title + "</title></head><body><h1>Chapter " + i + "</h1><p>" + esc(chapters.get(i - 1).getAsString()) + "</p></body></html>");
                manifest.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"ch").append(i).append("\"/>");
                nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>Chapter ").append(i)
                        .append("</text></navLabel><content src=\"ch").append(i).append(".xhtml\"/></navPoint>");
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author
                    + "</dc:creator><dc:identifier id=\"id\">" + item.get("guid").getAsString() + "</dc:identifier><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>"
                    + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** /audio/{track}: the protected URL fetch; answers the URL of the track's DASH manifest. */
    private void protectedUrl(StubServer.Req r) throws IOException {
        JsonObject[] t = tracks.get(r.seg(1));
        if (t == null) {
            r.error(404, "no such track");
            return;
        }
        int gate = server.accounts.gate(r, free(t[0]));
        if (gate != 0) {
            r.error(gate, "no access");
            return;
        }
        r.json(200, StubServer.obj("url", server.signedUrl("/media/" + r.seg(1) + "/manifest.mpd")));
    }

    /** /media/{track}/manifest.mpd and /media/{track}/audio.mp4 (with byte ranges), signed. */
    private void media(StubServer.Req r) throws IOException {
        if (!tracks.containsKey(r.seg(1)) || !server.signedOk(r)) {
            r.error(403, "bad signature");
        } else if (r.seg(2).equals("manifest.mpd")) {
            int index = indexOfSidx();
            JsonObject track = tracks.get(r.seg(1))[1];
            String protection = !track.has("drm") ? "" : "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                    + "<cenc:pssh xmlns:cenc=\"urn:mpeg:cenc:2013\">" + pssh(track.get("drm").getAsString()) + "</cenc:pssh></ContentProtection>";
            String mpd = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
                    + " type=\"static\" mediaPresentationDuration=\"PT3.0S\" minBufferTime=\"PT2.0S\"><Period id=\"0\" start=\"PT0.0S\">"
                    + "<AdaptationSet id=\"0\" contentType=\"audio\" segmentAlignment=\"true\">" + protection + "<Representation id=\"0\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\""
                    + " bandwidth=\"12000\" audioSamplingRate=\"16000\"><BaseURL>" + server.signedUrl("/media/" + r.seg(1) + "/audio.mp4").replace("&", "&amp;")
                    + "</BaseURL><SegmentList timescale=\"1000000\" duration=\"3064000\" startNumber=\"1\"><Initialization range=\"0-" + (index - 1)
                    + "\"/><SegmentURL mediaRange=\"" + index + "-" + (audio.length - 1) + "\"/></SegmentList></Representation></AdaptationSet></Period></MPD>";
            r.send(200, "application/dash+xml", mpd.getBytes(StandardCharsets.UTF_8));
        } else if (r.seg(2).equals("audio.mp4")) {
            String range = r.header("Range");
            r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=")) {
                String[] se = range.substring(6).split("-", -1);
                int start = Integer.parseInt(se[0]);
                int end = se[1].isEmpty() ? audio.length - 1 : Math.min(Integer.parseInt(se[1]), audio.length - 1);
                r.ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + audio.length);
                byte[] part = new byte[end - start + 1];
                System.arraycopy(audio, start, part, 0, part.length);
                r.send(206, "audio/mp4", part);
            } else {
                r.send(200, "audio/mp4", audio);
            }
        } else {
            r.error(404, "no such media");
        }
    }

    /** A Widevine pssh box (base64) carrying the track's key id. */
    private static String pssh(String keyId) {
        byte[] data = keyId.getBytes(StandardCharsets.US_ASCII);
        java.nio.ByteBuffer box = java.nio.ByteBuffer.allocate(32 + data.length);
        box.putInt(32 + data.length).put("pssh".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        box.putLong(0xedef8ba979d64aceL).putLong(0xa3c827dcd51d21edL).putInt(data.length).put(data);
        return java.util.Base64.getEncoder().encodeToString(box.array());
    }

    /** Where the media segment starts: the first top-level box after moov (sidx or moof). */
    private int indexOfSidx() {
        int pos = 0;
        while (pos + 8 <= audio.length) {
            int size = ((audio[pos] & 0xff) << 24) | ((audio[pos + 1] & 0xff) << 16) | ((audio[pos + 2] & 0xff) << 8) | (audio[pos + 3] & 0xff);
            String type = new String(audio, pos + 4, 4, StandardCharsets.US_ASCII);
            if (type.equals("sidx") || type.equals("moof")) return pos;
            if (size <= 0) break;
            pos += size;
        }
        return 0;
    }

    /** /images/{name}.png?width=&height=&scale=: a solid PNG in the item's (or issue's) colour. */
    private void image(StubServer.Req r) throws IOException {
        String name = r.seg(1).replaceAll("\\.png$", "");
        String color = r.query("color");
        if (color == null) {
            String guid = name.replaceAll("^(cover|issue)-", "");
            JsonObject item = items.get(guid);
            if (item == null) item = server.epaper.issue(guid);
            color = item != null && item.has("color") ? item.get("color").getAsString() : "95a5a6";
        }
        // A side left out follows the other at the covers' 2:3.
        int scale = Math.max(1, intQuery(r, "scale", 1));
        int width = intQuery(r, "width", 0), height = intQuery(r, "height", 0);
        if (width <= 0) width = height > 0 ? height * 2 / 3 : 120;
        if (height <= 0) height = width * 3 / 2;
        int w = Math.min(1024, Math.max(1, width * scale));
        int h = Math.min(1024, Math.max(1, height * scale));
        r.send(200, "image/png", png(w, h, color));
    }

    private static int intQuery(StubServer.Req r, String name, int fallback) {
        try {
            return Integer.parseInt(r.query(name));
        } catch (Exception e) {
            return fallback;
        }
    }

    static byte[] png(int w, int h, String color) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(color.replace("#", ""), 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** POST /tracks/metadata {"track_guids": [...]}: {"tracks": [AudioItem...]}. */
    private void trackMetadata(StubServer.Req r) throws IOException {
        JsonElement guids = StubServer.member(r.jsonBody(), "track_guids", "trackGuids", "tracks");
        JsonArray out = new JsonArray();
        if (guids != null) {
            for (JsonElement g : guids.getAsJsonArray()) {
                JsonObject[] t = tracks.get(g.getAsString());
                if (t != null) out.add(audioItem(t[0], t[1]));
            }
        }
        r.json(200, StubServer.obj("tracks", out));
    }

    /**
     * POST /recommendations/{customer|product} with a composition member's request object
     * ({"title", "kind", "based_on", "limit"}). Product: items of the same kind and category as
     * based_on. Customer (needs the user's token): the best-rated items the user has neither
     * rated nor put on the reading list.
     */
    private void recommendations(StubServer.Req r) throws IOException {
        JsonObject req = r.jsonBody();
        boolean customer = r.seg(1).equals("customer");
        Accounts.Account account = server.accounts.fromBearer(r);
        if (customer && account == null) {
            r.error(401, "token needed");
            return;
        }
        int limit = req.has("limit") ? req.get("limit").getAsInt() : 6;
        JsonObject base = items.get(StubServer.string(req, "based_on"));
        String kind = base != null ? base.get("kind").getAsString() : req.has("kind") ? req.get("kind").getAsString() : null;
        List<JsonObject> picks = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (item == base || (kind != null && !item.get("kind").getAsString().equals(kind))) continue;
            String guid = item.get("guid").getAsString();
            if (customer && server.user.knows(account.sub, guid)) continue;
            if (base != null && base.has("category") && !base.get("category").equals(item.get("category"))) continue;
            picks.add(item);
        }
        picks.sort(Comparator.comparingDouble((JsonObject i) -> -server.user.mean(i.get("guid").getAsString()))
                .thenComparing(i -> i.get("title").getAsString()));
        List<String> guids = new ArrayList<>();
        for (JsonObject p : picks.subList(0, Math.min(limit, picks.size()))) guids.add(p.get("guid").getAsString());
        JsonArray list = new JsonArray();
        list.add(StubServer.obj("title", req.has("title") ? req.get("title") : customer ? "Recommended for you" : "More like this",
                "recommendations", StubServer.strings(guids)));
        r.etagJson(StubServer.obj("recommendations", list));
    }
}

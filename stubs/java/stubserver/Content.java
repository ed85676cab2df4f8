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
        JsonObject d = new JsonObject();
        d.add("books", books);
        d.add("book_lists", data.get("book_lists"));
        d.add("compositions", JsonParser.parseString(server.fill(data.get("compositions").toString())));
        d.add("albums", albums);
        d.add("playlists", playlists);
        JsonObject feed = new JsonObject();
        feed.add("data", d);
        return feed;
    }

    private static void copy(JsonObject from, String name, JsonObject to, String as) {
        if (from.has(name)) to.add(as, from.get(name));
    }

    /** A feed entry (RemoteBook). */
    private JsonObject remoteBook(JsonObject item) {
        String guid = item.get("guid").getAsString();
        String kind = item.get("kind").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("guid", guid);
        o.addProperty("kind", kind);
        o.addProperty("title", item.get("title").getAsString());
        copy(item, "author", o, "author");
        copy(item, "artist", o, "artist");
        copy(item, "description", o, "description");
        copy(item, "editions_guid", o, "editions_guid");
        copy(item, "published", o, "publication_date");
        copy(item, "audio_published", o, "audio_publication_date");
        o.addProperty("cover_url", server.baseUrl() + "/images/cover-" + guid + ".png");
        o.addProperty("cover_width", 120);
        o.addProperty("cover_height", 180);
        JsonArray audioItems = audioItems(item);
        o.addProperty("has_audio", kind.equals("book") && audioItems.size() > 0);
        o.addProperty("has_epub", item.has("has_epub") && item.get("has_epub").getAsBoolean());
        o.addProperty("has_epaper", item.has("has_epaper") && item.get("has_epaper").getAsBoolean());
        o.addProperty("is_freely_available", free(item));
        o.addProperty("version", 1);
        JsonObject extra = new JsonObject();
        extra.addProperty("is_podcast", item.has("podcast") && item.get("podcast").getAsBoolean());
        copy(item, "category", extra, "category");
        copy(item, "narrator", extra, "audiobook_narrator");
        o.add("extra", extra);
        if (audioItems.size() > 0) o.add("audio", audio(audioItems));
        return o;
    }

    private static JsonObject audio(JsonArray audioItems) {
        int total = 0;
        for (JsonElement e : audioItems) total += e.getAsJsonObject().get("duration").getAsInt();
        JsonObject a = new JsonObject();
        a.add("items", audioItems);
        a.addProperty("duration", total);
        return a;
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

    /** One track (AudioItem) with its asset. */
    JsonObject audioItem(JsonObject owner, JsonObject track) {
        String guid = track.get("guid").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("guid", guid);
        o.addProperty("title", track.get("title").getAsString());
        JsonElement artist = StubServer.member(owner, "artist", "author");
        if (artist != null) o.add("artist", artist);
        o.add("duration", track.get("duration"));
        copy(track, "composed_by", o, "composed_by");
        copy(track, "lyrics_by", o, "lyrics_by");
        copy(track, "arranged_by", o, "arranged_by");
        JsonObject asset = new JsonObject();
        asset.addProperty("url", server.baseUrl() + "/audio/" + guid);
        asset.addProperty("has_drm", false);
        asset.addProperty("asset_id", guid);
        asset.addProperty("byte_length", audio.length);
        asset.add("duration", track.get("duration"));
        o.add("asset", asset);
        return o;
    }

    /** {prefix}/metadata/{guid}.json, {prefix}/download/{guid}.json, {prefix}/access/{guid}, {prefix}/files/{guid}.epub */
    private void prefixed(StubServer.Req r, String kind) throws IOException {
        String guid = r.seg(2).replaceAll("\\.(json|epub)$", "");
        JsonObject item = items.get(guid);
        if (item == null || !item.get("kind").getAsString().equals(kind)) {
            r.error(404, "no such " + kind);
            return;
        }
        switch (r.seg(1)) {
            case "metadata": {
                JsonObject out = new JsonObject();
                out.add("metadata", metadata(item));
                r.etagJson(out);
                break;
            }
            case "download": {
                int gate = server.accounts.gate(r, free(item));
                if (gate != 0) r.error(gate, "no access");
                else r.json(200, downloadInfo(item, r.seg(0)));
                break;
            }
            case "access": {
                int gate = server.accounts.gate(r, free(item));
                JsonObject out = new JsonObject();
                out.addProperty("guid", guid);
                out.addProperty("access", gate == 0);
                r.json(gate == 0 ? 200 : gate, out);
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

    private JsonObject metadata(JsonObject item) {
        JsonObject o = remoteBook(item);
        String guid = item.get("guid").getAsString();
        copy(item, "publisher", o, "publisher_name");
        JsonArray ids = new JsonArray();
        JsonObject id = new JsonObject();
        id.addProperty("identifier_type", "ISBN");
        id.addProperty("identifier", "978" + String.format("%010d", Math.abs(guid.hashCode()) % 10_000_000_000L));
        ids.add(id);
        if (o.get("has_epub").getAsBoolean()) o.add("external_ids", ids);
        if (o.get("has_audio").getAsBoolean()) o.add("audiobook_external_ids", ids);
        JsonObject extra = o.getAsJsonObject("extra");
        copy(item, "language", extra, "language");
        copy(item, "page_count", extra, "page_count");
        JsonElement published = StubServer.member(item, "published", "audio_published");
        if (published != null) extra.addProperty("published_year", published.getAsString().substring(0, 4));
        extra.addProperty("has_review", false);
        extra.addProperty("has_article_id", false);
        // Related items: recommendations like this one, and the rest of its category.
        String category = item.has("category") ? item.get("category").getAsString() : "";
        List<String> same = new ArrayList<>();
        for (JsonObject other : items.values()) {
            if (other != item && other.has("category") && other.get("category").getAsString().equals(category)) same.add(other.get("guid").getAsString());
        }
        JsonObject related = new JsonObject();
        JsonArray members = new JsonArray();
        JsonObject recs = new JsonObject();
        recs.addProperty("title", "More like this");
        recs.addProperty("style", "horizontal");
        JsonObject request = new JsonObject();
        request.addProperty("title", "More like this");
        request.addProperty("based_on", guid);
        request.addProperty("limit", 4);
        recs.add("product_recommendations", request);
        members.add(recs);
        JsonObject listMember = new JsonObject();
        listMember.addProperty("title", "More in " + category);
        listMember.addProperty("style", "horizontal");
        listMember.addProperty("book_list_name", "same-category");
        members.add(listMember);
        related.add("members", members);
        JsonObject list = new JsonObject();
        list.addProperty("display_name", "More in " + category);
        list.add("books", StubServer.strings(same));
        JsonObject lists = new JsonObject();
        lists.add("same-category", list);
        related.add("book_lists", lists);
        o.add("related", related);
        return o;
    }

    private JsonObject downloadInfo(JsonObject item, String prefix) {
        String guid = item.get("guid").getAsString();
        JsonObject o = new JsonObject();
        if (item.has("chapters")) o.addProperty("url", server.signedUrl("/" + prefix + "/files/" + guid + ".epub"));
        o.addProperty("version", 1);
        o.addProperty("title", item.get("title").getAsString());
        copy(item, "author", o, "author");
        copy(item, "artist", o, "artist");
        o.addProperty("kind", item.get("kind").getAsString());
        JsonArray audioItems = audioItems(item);
        if (audioItems.size() > 0) {
            o.addProperty("audio_cover_url", server.baseUrl() + "/images/cover-" + guid + ".png");
            o.add("audio", audio(audioItems));
        }
        return o;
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
        JsonObject out = new JsonObject();
        out.addProperty("url", server.signedUrl("/media/" + r.seg(1) + "/manifest.mpd"));
        r.json(200, out);
    }

    /** /media/{track}/manifest.mpd and /media/{track}/audio.mp4 (with byte ranges), signed. */
    private void media(StubServer.Req r) throws IOException {
        if (!tracks.containsKey(r.seg(1)) || !server.signedOk(r)) {
            r.error(403, "bad signature");
        } else if (r.seg(2).equals("manifest.mpd")) {
            int index = indexOfSidx();
            String mpd = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
                    + " type=\"static\" mediaPresentationDuration=\"PT3.0S\" minBufferTime=\"PT2.0S\"><Period id=\"0\" start=\"PT0.0S\">"
                    + "<AdaptationSet id=\"0\" contentType=\"audio\" segmentAlignment=\"true\"><Representation id=\"0\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\""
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
        int scale = Math.max(1, intQuery(r, "scale", 1));
        int w = Math.min(1024, Math.max(1, intQuery(r, "width", 120) * scale));
        int h = Math.min(1024, Math.max(1, intQuery(r, "height", 180) * scale));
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
        JsonObject o = new JsonObject();
        o.add("tracks", out);
        r.json(200, o);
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
        JsonObject rec = new JsonObject();
        rec.addProperty("title", req.has("title") ? req.get("title").getAsString() : customer ? "Recommended for you" : "More like this");
        rec.add("recommendations", StubServer.strings(guids));
        JsonArray list = new JsonArray();
        list.add(rec);
        JsonObject out = new JsonObject();
        out.add("recommendations", list);
        r.etagJson(out);
    }
}

/*
 * Part of the stand-in server: stands in for the per-user services. Ratings (post, summaries with
 * count and mean, by-user), reading list and read books sync (edits applied by their dates, the
 * list answered back), position sync (users, devices, positions with ETag, uploads) and playlists
 * (list with ETag, create, update by revision with 400 on a stale one, delete). Kept in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes each request by path segment: rating summaries are open to anyone, while every other
 * route needs a bearer account whose sub keys all per-user state. Ratings are read and written
 * under this object's lock and feed knows() together with the active reading-list entries. List
 * edits are skipped when older than the stored change date. Each list and each user's playlist map
 * is locked on its own. Playlist revisions go up by one per edit.
 */
final class UserData {
    private final StubServer server;
    /** guid -> (user -> stars) */
    private final Map<String, Map<String, Integer>> ratings = new LinkedHashMap<>();
    /** list name -> user -> guid -> {active, changedAt, addDate} */
    private final Map<String, Map<String, Map<String, ListEntry>>> lists = new ConcurrentHashMap<>();
    private final Map<String, String> userKeys = new ConcurrentHashMap<>();
    private final Map<String, String> deviceOwners = new ConcurrentHashMap<>();
    /** userKey -> content key -> position */
    private final Map<String, Map<String, JsonObject>> positions = new ConcurrentHashMap<>();
    /** user -> playlist guid -> playlist */
    private final Map<String, Map<String, JsonObject>> playlists = new ConcurrentHashMap<>();

    private static final class ListEntry {
        boolean active;
        Date changedAt;
        Date addDate;
    }

    UserData(StubServer server) {
        this.server = server;
    }

    void handle(StubServer.Req r) throws IOException {
        if (r.seg(0).equals("ratings") && r.seg(1).equals("summaries")) {
            summaries(r);
            return;
        }
        Accounts.Account a = server.accounts.fromBearer(r);
        if (a == null) {
            r.error(401, "token needed");
            return;
        }
        if (r.seg(0).equals("ratings")) {
            if (r.seg(1).equals("by-user")) byUser(r, a.sub);
            else rate(r, a.sub);
            return;
        }
        switch (r.seg(1)) {
            case "reading-list": case "read-books": listSync(r, a.sub, r.seg(1)); break;
            case "positions": positions(r, a.sub); break;
            case "playlists": playlists(r, a.sub); break;
            default: r.error(404, "no such path");
        }
    }

    // ---------------------------------------------------------------- ratings

    private synchronized void summaries(StubServer.Req r) throws IOException {
        JsonObject summaries = new JsonObject();
        for (Map.Entry<String, Map<String, Integer>> e : ratings.entrySet()) {
            if (!e.getValue().isEmpty()) summaries.add(e.getKey(), StubServer.obj("count", e.getValue().size(), "mean", mean(e.getKey())));
        }
        r.etagJson(StubServer.obj("summaries", summaries));
    }

    synchronized double mean(String guid) {
        Map<String, Integer> byUser = ratings.get(guid);
        return byUser == null || byUser.isEmpty() ? 0 : byUser.values().stream().mapToInt(Integer::intValue).average().orElse(0);
    }

    private synchronized void byUser(StubServer.Req r, String sub) throws IOException {
        JsonObject mine = new JsonObject();
        for (Map.Entry<String, Map<String, Integer>> e : ratings.entrySet()) {
            Integer stars = e.getValue().get(sub);
            if (stars != null) mine.addProperty(e.getKey(), stars);
        }
        r.etagJson(StubServer.obj("ratings", mine));
    }

    private void rate(StubServer.Req r, String sub) throws IOException {
        String guid = r.seg(1);
        JsonElement stars = r.jsonBody().get("rating");
        if (!r.method.equals("POST") || !server.content.items.containsKey(guid)) {
            r.error(404, "no such book");
        } else if (stars == null || stars.getAsInt() < 1 || stars.getAsInt() > 5) {
            r.error(400, "rating must be 1-5");
        } else {
            synchronized (this) {
                ratings.computeIfAbsent(guid, g -> new LinkedHashMap<>()).put(sub, stars.getAsInt());
            }
            r.json(200, StubServer.obj("guid", guid, "rating", stars));
        }
    }

    /** Whether the user has rated the item or has it on the reading list (for recommendations). */
    synchronized boolean knows(String sub, String guid) {
        Map<String, Integer> byUser = ratings.get(guid);
        if (byUser != null && byUser.containsKey(sub)) return true;
        ListEntry e = lists.getOrDefault("reading-list", Map.of()).getOrDefault(sub, Map.of()).get(guid);
        return e != null && e.active;
    }

    // ---------------------------------------------------------------- reading list, read books

    /** GET answers the list; POST {"edits": [{"contentGuid", "newState", "changedAt"}], "date"} applies newer edits first. */
    private void listSync(StubServer.Req r, String sub, String name) throws IOException {
        Map<String, ListEntry> list = lists.computeIfAbsent(name, n -> new ConcurrentHashMap<>()).computeIfAbsent(sub, s -> new LinkedHashMap<>());
        JsonArray items = new JsonArray(), guids = new JsonArray();
        synchronized (list) {
            if (r.method.equals("POST")) {
                JsonElement edits = r.jsonBody().get("edits");
                if (edits != null && edits.isJsonArray()) {
                    for (JsonElement e : edits.getAsJsonArray()) {
                        JsonObject edit = e.getAsJsonObject();
                        String guid = StubServer.string(edit, "contentGuid", "content_guid");
                        Date changed = StubServer.parseDate(StubServer.string(edit, "changedAt", "changed_at"));
                        if (guid == null) continue;
                        if (changed == null) changed = new Date();
                        ListEntry entry = list.computeIfAbsent(guid, g -> new ListEntry());
                        if (entry.changedAt != null && entry.changedAt.after(changed)) continue;
                        boolean active = "active".equals(StubServer.string(edit, "newState", "new_state"));
                        if (active && !entry.active) entry.addDate = changed;
                        entry.active = active;
                        entry.changedAt = changed;
                    }
                }
            }
            for (Map.Entry<String, ListEntry> e : list.entrySet()) {
                if (!e.getValue().active) continue;
                items.add(StubServer.obj("guid", e.getKey(), "addDate", StubServer.isoDate(e.getValue().addDate)));
                guids.add(e.getKey());
            }
        }
        // ReadingList's items (unannotated, so "_items") carry the add dates; bookGuids the order.
        r.json(200, StubServer.obj("readingList", StubServer.obj("bookGuids", guids, "_items", items)));
    }

    // ---------------------------------------------------------------- positions

    /**
     * POST {base}/users -> {"user_key"}; POST {base}/devices {"user_key"} -> {"device_key"};
     * GET {base}/users/{user_key}/positions -> {"positions": [{"content_id", "device_key", "time",
     * "position"}]} with ETag; POST {base}/positions {"device_key", "content_id": {"id",
     * "media_type"}, "position", "user_key"}: the latest position per device, content and media type.
     */
    private void positions(StubServer.Req r, String sub) throws IOException {
        String op = r.seg(2);
        if (op.equals("users") && r.seg(3).isEmpty() && r.method.equals("POST")) {
            r.json(200, StubServer.obj("user_key", userKeys.computeIfAbsent(sub, s -> UUID.randomUUID().toString())));
            return;
        }
        String userKey = op.equals("users") ? r.seg(3) : StubServer.string(r.jsonBody(), "user_key", "userKey");
        if (userKey == null || !userKey.equals(userKeys.get(sub))) {
            r.error(403, "not your user key");
        } else if (op.equals("devices") && r.method.equals("POST")) {
            String deviceKey = UUID.randomUUID().toString();
            deviceOwners.put(deviceKey, userKey);
            r.json(200, StubServer.obj("device_key", deviceKey));
        } else if (op.equals("users") && r.seg(4).equals("positions")) {
            JsonArray list = new JsonArray();
            for (JsonObject p : positions.getOrDefault(userKey, Map.of()).values()) list.add(p);
            r.etagJson(StubServer.obj("positions", list));
        } else if (op.equals("positions") && r.method.equals("POST")) {
            JsonObject body = r.jsonBody();
            String deviceKey = StubServer.string(body, "device_key", "deviceKey");
            JsonElement contentId = StubServer.member(body, "content_id", "contentId");
            if (deviceKey == null || !userKey.equals(deviceOwners.get(deviceKey)) || contentId == null || !contentId.isJsonObject()) {
                r.error(400, "bad position");
                return;
            }
            JsonObject stored = StubServer.obj("content_id", contentId, "device_key", deviceKey, "time", StubServer.isoDate(new Date()), "position", body.get("position"));
            JsonObject id = contentId.getAsJsonObject();
            positions.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>()).put(deviceKey + "/" + id.get("id") + "/" + StubServer.member(id, "media_type", "mediaType"), stored);
            r.json(200, new JsonObject());
        } else {
            r.error(404, "no such path");
        }
    }

    // ---------------------------------------------------------------- playlists

    /** GET {base} (ETag), POST {base} creates, POST {base}/{guid} updates by revision, DELETE {base}/{guid}. */
    private void playlists(StubServer.Req r, String sub) throws IOException {
        Map<String, JsonObject> mine = playlists.computeIfAbsent(sub, s -> new LinkedHashMap<>());
        String id = r.seg(2);
        synchronized (mine) {
            if (id.isEmpty() && r.method.equals("GET")) {
                JsonArray list = new JsonArray();
                for (JsonObject p : mine.values()) list.add(p);
                r.etagJson(StubServer.obj("playlists", list));
            } else if (id.isEmpty() && r.method.equals("POST")) {
                JsonObject p = StubServer.obj("guid", UUID.randomUUID().toString(), "kind", "playlist", "revision", 0);
                edit(p, r.jsonBody());
                mine.put(p.get("guid").getAsString(), p);
                r.json(200, p);
            } else if (!mine.containsKey(id)) {
                r.error(404, "no such playlist");
            } else if (r.method.equals("DELETE")) {
                mine.remove(id);
                r.json(200, new JsonObject());
            } else if (r.method.equals("POST")) {
                JsonObject body = r.jsonBody();
                JsonObject p = mine.get(id);
                JsonElement previous = StubServer.member(body, "previous_revision", "previousRevision", "revision");
                if (previous == null || previous.getAsInt() != p.get("revision").getAsInt()) {
                    r.error(400, "stale revision");
                    return;
                }
                edit(p, body);
                r.json(200, p);
            } else {
                r.error(405, "method not allowed");
            }
        }
    }

    private static void edit(JsonObject p, JsonObject body) {
        String name = StubServer.string(body, "name", "title");
        if (name != null) {
            p.addProperty("name", name);
            p.addProperty("title", name);
        }
        JsonElement tracks = StubServer.member(body, "tracks", "track_guids");
        p.add("tracks", tracks != null ? tracks : p.has("tracks") ? p.get("tracks") : new JsonArray());
        for (String[] f : new String[][]{{"description", "description"}, {"cover_image_url", "coverImageUrl"}}) {
            JsonElement v = StubServer.member(body, f[0], f[1]);
            if (v != null) p.add(f[0], v);
        }
        p.addProperty("revision", p.get("revision").getAsInt() + 1);
        p.addProperty("changed_at", StubServer.isoDate(new Date()));
    }
}

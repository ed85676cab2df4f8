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
            if (e.getValue().isEmpty()) continue;
            JsonObject s = new JsonObject();
            s.addProperty("count", e.getValue().size());
            s.addProperty("mean", mean(e.getKey()));
            summaries.add(e.getKey(), s);
        }
        JsonObject out = new JsonObject();
        out.add("summaries", summaries);
        r.etagJson(out);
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
        JsonObject out = new JsonObject();
        out.add("ratings", mine);
        r.etagJson(out);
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
            JsonObject out = new JsonObject();
            out.addProperty("guid", guid);
            out.add("rating", stars);
            r.json(200, out);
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
                JsonObject item = new JsonObject();
                item.addProperty("guid", e.getKey());
                item.addProperty("addDate", StubServer.isoDate(e.getValue().addDate));
                items.add(item);
                guids.add(e.getKey());
            }
        }
        JsonObject list2 = new JsonObject();
        list2.add("bookGuids", guids);
        list2.add("_items", items);
        JsonObject out = new JsonObject();
        out.add("readingList", list2);
        r.json(200, out);
    }

    // ---------------------------------------------------------------- positions

    /**
     * POST {base}/users -> {"userKey"}; POST {base}/devices {"userKey"} -> {"deviceKey"};
     * GET {base}/users/{userKey}/positions -> {"positions": [...]} with ETag;
     * POST {base}/positions {"deviceKey", "contentId": {"id", "mediaType"}, "position", "userKey"}.
     */
    private void positions(StubServer.Req r, String sub) throws IOException {
        String op = r.seg(2);
        if (op.equals("users") && r.seg(3).isEmpty() && r.method.equals("POST")) {
            JsonObject out = new JsonObject();
            out.addProperty("userKey", userKeys.computeIfAbsent(sub, s -> UUID.randomUUID().toString()));
            r.json(200, out);
            return;
        }
        String userKey = op.equals("users") ? r.seg(3) : StubServer.string(r.jsonBody(), "userKey", "user_key");
        if (userKey == null || !userKey.equals(userKeys.get(sub))) {
            r.error(403, "not your user key");
        } else if (op.equals("devices") && r.method.equals("POST")) {
            String deviceKey = UUID.randomUUID().toString();
            deviceOwners.put(deviceKey, userKey);
            JsonObject out = new JsonObject();
            out.addProperty("deviceKey", deviceKey);
            r.json(200, out);
        } else if (op.equals("users") && r.seg(4).equals("positions")) {
            JsonArray list = new JsonArray();
            for (JsonObject p : positions.getOrDefault(userKey, Map.of()).values()) list.add(p);
            JsonObject out = new JsonObject();
            out.add("positions", list);
            r.etagJson(out);
        } else if (op.equals("positions") && r.method.equals("POST")) {
            JsonObject body = r.jsonBody();
            String deviceKey = StubServer.string(body, "deviceKey", "device_key");
            JsonElement contentId = StubServer.member(body, "contentId", "content_id");
            if (deviceKey == null || !userKey.equals(deviceOwners.get(deviceKey)) || contentId == null || !contentId.isJsonObject()) {
                r.error(400, "bad position");
                return;
            }
            JsonObject stored = new JsonObject();
            stored.add("serverContentId", contentId);
            stored.addProperty("deviceKey", deviceKey);
            stored.addProperty("time", StubServer.isoDate(new Date()));
            stored.add("position", body.get("position"));
            JsonObject id = contentId.getAsJsonObject();
            positions.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>()).put(id.get("id") + "/" + id.get("mediaType"), stored);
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
                JsonObject out = new JsonObject();
                out.add("playlists", list);
                r.etagJson(out);
            } else if (id.isEmpty() && r.method.equals("POST")) {
                JsonObject p = new JsonObject();
                p.addProperty("guid", UUID.randomUUID().toString());
                p.addProperty("kind", "playlist");
                p.addProperty("revision", 0);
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

/*
 * Part of the stand-in server: stands in for the email sign-in service (send a code, verify it,
 * answer a token) and the token check that answers the account, its subaccounts, settings links,
 * alerts and subscription. Every account is unpaid; nothing here makes one paid: only test code
 * can (src/test/java/stubserver/PaidAccounts). Tokens are JWTs signed by the server, with the claims JwtProcessor reads.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class Accounts {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final StubServer server;
    private final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    private final Map<String, Account> bySub = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> blocked = new HashSet<>();
    /** The offline grace period of the tokens issued, in seconds after issue (StubServer.setOfflineGracePeriod). */
    volatile long offlineGracePeriod = TimeUnit.DAYS.toSeconds(7);

    static final class Account {
        final String email;
        final String sub;
        final String nickname;
        final boolean primary;
        final List<Account> subaccounts = new ArrayList<>();
        Account parent;
        volatile boolean paid;
        /** Tokens issued up to this second (epoch) are refused (StubServer.revokeTokens). */
        volatile long revokedUntil;

        Account(String email, String sub, String nickname, boolean primary) {
            this.email = email;
            this.sub = sub;
            this.nickname = nickname;
            this.primary = primary;
        }

        /** Entitlements follow the main account. */
        boolean isPaid() {
            return parent != null ? parent.paid : paid;
        }
    }

    Accounts(StubServer server) throws IOException {
        this.server = server;
        JsonObject data = server.readJson("accounts.json");
        for (JsonElement b : data.getAsJsonArray("blocked")) blocked.add(b.getAsString().toLowerCase(Locale.ROOT));
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account main = account(o.get("email").getAsString());
            for (JsonElement s : o.getAsJsonArray("subaccounts")) {
                JsonObject so = s.getAsJsonObject();
                String nick = so.get("nickname").getAsString();
                boolean primary = so.get("primary").getAsBoolean();
                Account sub = primary ? main : new Account(main.email, subId(main.email + "#" + nick), nick, false);
                if (!primary) {
                    sub.parent = main;
                    bySub.put(sub.sub, sub);
                }
                main.subaccounts.add(primary ? new Account(main.email, main.sub, nick, true) : sub);
            }
        }
    }

    Account account(String email) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        return byEmail.computeIfAbsent(key, k -> {
            Account a = new Account(k, subId(k), null, true);
            bySub.put(a.sub, a);
            return a;
        });
    }

    private static String subId(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    void handle(StubServer.Req r) throws IOException {
        if (r.seg(0).equals("account")) {
            tokenCheck(r);
            return;
        }
        JsonObject body = r.jsonBody();
        String email = StubServer.string(body, "email");
        if (!r.method.equals("POST")) {
            r.error(405, "POST only");
        } else if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            r.error(422, "invalid email");
        } else if (blocked.contains(email.trim().toLowerCase(Locale.ROOT))) {
            r.error(402, "no account found");
        } else if (r.seg(1).equals("send")) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(CODE_CHARS.charAt(StubServer.RANDOM.nextInt(CODE_CHARS.length())));
            codes.put(email.trim().toLowerCase(Locale.ROOT), code.toString());
            // The code is only written to the server log and no email is sent, so a test has to
            // read the code from the log.
            server.log("sign-in code for " + email.trim() + ": " + code + " (link kuule://verify?code=" + code + ")");
            r.json(200, new JsonObject());
        } else if (r.seg(1).equals("verify")) {
            String expected = codes.get(email.trim().toLowerCase(Locale.ROOT));
            String code = StubServer.string(body, "code");
            if (expected == null || code == null || !expected.equalsIgnoreCase(code.trim())) {
                r.error(401, "invalid code");
                return;
            }
            codes.remove(email.trim().toLowerCase(Locale.ROOT));
            r.json(200, StubServer.obj("token", jwt(account(email))));
        } else {
            r.error(404, "no such path");
        }
    }

    /** The token check (X-TOKEN): the account as it stands now, with a fresh token. */
    private void tokenCheck(StubServer.Req r) throws IOException {
        Account a = fromToken(r.header("X-TOKEN"));
        if (a == null) {
            r.error(401, "invalid token");
            return;
        }
        String base = server.baseUrl();
        JsonObject out = StubServer.obj("token", jwt(a));
        JsonArray alerts = new JsonArray();
        if (a.isPaid()) {
            out.add("subscription", StubServer.obj("trial", false, "willAutoRenew", true, "endDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)
                    .format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)))));
        } else {
            JsonArray buttons = new JsonArray();
            buttons.add(StubServer.obj("title", "OK"));
            buttons.add(StubServer.obj("title", "Subscribe", "actionURL", base + "/pages/subscribe"));
            alerts.add(StubServer.obj("title", "You have no subscription: only free titles open.", "identifier", "no-subscription",
                    "nag_type", "once", "buttons", buttons));
        }
        out.add("alerts", alerts);
        JsonArray links = new JsonArray();
        links.add(StubServer.obj("title", "Account " + a.email, "url", base + "/pages/account", "open_external_browser", false));
        links.add(StubServer.obj("title", "Help", "url", base + "/pages/help", "open_external_browser", true));
        out.add("settings_links", links);
        Account main = a.parent != null ? a.parent : a;
        if (!main.subaccounts.isEmpty()) {
            JsonArray subs = new JsonArray();
            for (Account s : main.subaccounts) subs.add(StubServer.obj("nickname", s.nickname, "primary", s.primary, "token", jwt(s.primary ? main : s)));
            out.add("subaccounts", subs);
        }
        r.json(200, out);
    }

    /** A signed JWT: sub is the user id, ogp the end of the offline grace period (epoch seconds). */
    String jwt(Account a) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = StubServer.obj("sub", a.sub, "email", a.email, "iat", now, "exp", now + TimeUnit.DAYS.toSeconds(30),
                "ogp", now + offlineGracePeriod);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String unsigned = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(StubServer.GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + enc.encodeToString(server.hmac(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    /** The account of a token this server signed and that has not expired, else null. */
    Account fromToken(String token) {
        if (token == null) return null;
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) return null;
        try {
            byte[] expected = server.hmac((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) return null;
            JsonObject claims = com.google.gson.JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) return null;
            Account a = bySub.get(claims.get("sub").getAsString());
            return a != null && claims.get("iat").getAsLong() <= a.revokedUntil ? null : a;
        } catch (Exception e) {
            return null;
        }
    }

    Account bySub(String sub) {
        return bySub.get(sub);
    }

    Account fromBearer(StubServer.Req r) {
        return fromToken(r.bearer());
    }

    /**
     * The gate of protected content: 0 when the request may have it, else the status to answer
     * (401 without a valid token, 403 when the account has no entitlements).
     */
    int gate(StubServer.Req r, boolean free) {
        if (free) return 0;
        Account a = fromBearer(r);
        if (a == null) return 401;
        return a.isPaid() ? 0 : 403;
    }
}

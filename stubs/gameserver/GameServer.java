/*
 * GameServer: a stand-in for the game server and the analytics server that the SDK talks to.
 * Neither real server can be had here, so the tests (in-process) and the README start command run
 * this instead, on the port that the bbg_server_ip setting names (18080). It binds to 127.0.0.1
 * only (loopback), keeps ALL state in memory (users, tokens, verify codes, roles, orders, feedback,
 * uploads, traces; lost on stop), serves only the paths the SDK calls and does the real work behind
 * them (no canned answers). It sends no SMS: each verify code is printed to System.out instead.
 */
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameServer {
    /**
     * bindStatus reports these four types in this order, whatever type the user registered with.
     */
    private static final String[] BIND_TYPES = {"FACEBOOK", "GOOGLE", "MOBILE", "HUAWEI"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One account with its bindings (openType -> {key, nickName}). */
    private static final class User {
        /**
         * The id is the decimal text of nextUserId. openType and key are the upper-cased type and
         * the key() value given at registration. A null password means none was set.
         */
        String id, openType, key, account, password, nickName = "", countryCode = "", mobile = "", email = "";
        /**
         * accessToken holds the most recently issued token. refreshToken is set once in register,
         * and neither refresh path replaces it.
         */
        String accessToken = "", refreshToken;
        /**
         * There is at most one binding per upper-case type; binding the same type again replaces
         * the entry.
         */
        final Map<String, String[]> bindings = new LinkedHashMap<>();

        /**
         * A user matches either on its own registration identity or on a binding of that type with
         * the same key. The binding's nickname plays no part.
         */
        boolean matches(String type, String k) {
            if (type.equals(openType) && k.equals(key)) return true;
            String[] b = bindings.get(type);
            return b != null && b[0].equals(k);
        }
    }

    /** A failed request: answered as the envelope with this code and desc. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String desc) {
            // Suppression and stack-trace capture are both off, so a Fail is cheap to throw. It is
            // used as ordinary control flow for rejected requests.
            super(desc, null, false, false);
            this.code = code;
        }
    }

    /** One request, read completely before the state lock is taken. */
    private static final class Req {
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final byte[] body;
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            // The method is upper-cased so that match can compare it with "GET", "POST" and so on.
            method = ex.getRequestMethod().toUpperCase();
            String p = ex.getRequestURI().getPath();
            // Patterns carry no leading slash, so "/v1/orders/A1/payments" becomes
            // "v1/orders/A1/payments". A trailing slash stays, which leaves an empty last segment.
            path = p.startsWith("/") ? p.substring(1) : p;
            headers = ex.getRequestHeaders();
            // The whole body is read here, outside the lock, so a slow client only holds its own
            // handler thread.
            body = ex.getRequestBody().readAllBytes();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                // The query is split on '&', then on the first '=', and both sides are
                // URL-decoded. For "pageNo=2&pageNo=5&x", putIfAbsent keeps pageNo=2 and gives x
                // the value "".
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
        }

        /** Header value; missing, empty or the literal "null" give "". */
        String header(String name) {
            // Only the first value of a repeated header is used.
            String v = headers.getFirst(name);
            return v == null || v.isBlank() || v.equals("null") ? "" : v.trim();
        }

        String q(String name) {
            return query.getOrDefault(name, "");
        }

        /** The body as a JSON object; anything else (empty, not JSON, not an object) gives {}. */
        JsonObject json() {
            // The body is parsed on the first call and the result is cached, because route can
            // call json() more than once for one request.
            if (json == null) {
                JsonElement e = parse(new String(body, StandardCharsets.UTF_8));
                json = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
            return json;
        }

        /** Placeholder values when the path matches the pattern ("{}" = one non-empty segment), else null. */
        String[] match(String m, String pattern) {
            if (!method.equals(m)) return null;
            // The -1 limit keeps trailing empty segments, so "v1/orders/" has two segments and
            // does not match "v1/orders".
            String[] want = pattern.split("/", -1), got = path.split("/", -1);
            if (want.length != got.length) return null;
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                // For example, pattern "v1/orders/{}/payments" against "v1/orders/GS7/payments"
                // gives ["GS7"], while "v1/orders//payments" gives null.
                if (want[i].equals("{}") && !got[i].isEmpty()) vars.add(got[i]);
                else if (!want[i].equals(got[i])) return null;
            }
            // A pattern without placeholders yields an empty array, not null, so route's "!= null"
            // test still counts it as a match.
            return vars.toArray(new String[0]);
        }
    }

    /**
     * Port 0 lets the OS pick a free port. After start this field holds the actual port, so a
     * later start binds the same port again.
     */
    private int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();     // access token -> userId
    private final Map<String, String> refreshTokens = new HashMap<>();    // refresh token -> userId
    private final Map<String, String> validatedTokens = new HashMap<>();  // phone-validated token -> userId
    /**
     * Each number has only one pending code; a new sendCode overwrites the earlier one.
     */
    private final Map<String, String> verifyCodes = new HashMap<>();      // countryCode-mobile -> code
    private final List<JsonObject> traces = new ArrayList<>();
    /**
     * There is one record per user, roleId and serverId, replaced on each report.
     */
    private final List<JsonObject> roles = new ArrayList<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> configures = new HashMap<>();
    private final Map<String, List<JsonObject>> activities = new HashMap<>();
    /**
     * Insertion order is creation order, which listQuestions reverses to put the newest first.
     */
    private final Map<String, JsonObject> questions = new LinkedHashMap<>();
    private final List<JsonObject> replies = new ArrayList<>();
    /**
     * Each upload token works for one successful upload.
     */
    private final Set<String> fileTokens = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * User ids start at 10001. nextOrder only ever grows and forms the suffix of order numbers.
     */
    private int nextUserId = 10001, nextQuestionId = 1, nextReplyId = 1, nextOrder = 1;

    public GameServer(int port) { this.requestedPort = port; }

    public static void main(String[] args) throws Exception {
        // The port comes from the first argument, or 18080 without one. A non-numeric argument
        // throws NumberFormatException.
        GameServer gs = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
        System.out.println("game server stand-in listening on " + gs.url());
        // The main thread waits forever; the process keeps serving until it is killed.
        Thread.currentThread().join();
    }

    public synchronized GameServer start() {
        // Calling start again while running does nothing and returns the same server.
        if (server != null) return this;
        try {
            // A backlog of 0 means the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + requestedPort, e);
        }
        requestedPort = server.getAddress().getPort(); // a restart keeps the port
        // Each exchange may run on its own pooled thread. Access to state is serialized by the
        // monitor in handle.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        // Every path reaches handle. Unknown paths are answered 404 there, not by the HttpServer.
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /**
     * stop closes at once and interrupts handler threads. The in-memory state is not cleared, so
     * after start again users, tokens and orders are still there.
     */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized int port() { return server != null ? server.getAddress().getPort() : requestedPort; }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    // ---- test / operator API ----

    public synchronized String verifyCode(String countryCode, String mobile) {
        return verifyCodes.get(countryCode + "-" + mobile);
    }

    /**
     * The config is stored as a deep copy, so later changes by the caller do not reach what is
     * served.
     */
    public synchronized void setConfigure(String type, JsonObject config) { configures.put(type, config.deepCopy()); }

    public synchronized void addActivity(String type, JsonObject activity) {
        activities.computeIfAbsent(type, t -> new ArrayList<>()).add(activity.deepCopy());
    }

    /**
     * fromUser 1 marks a service reply, which is the only kind rate accepts. The question's status
     * becomes the literal "REPLYED". An unknown question id throws IllegalArgumentException.
     */
    public synchronized String addServiceReply(String questionId, String content, String managerAccount) {
        JsonObject q = questions.get(questionId);
        if (q == null) throw new IllegalArgumentException("no question " + questionId);
        JsonObject r = reply(questionId, content, 1, managerAccount == null ? "" : managerAccount);
        q.addProperty("status", "REPLYED");
        return r.get("id").getAsString();
    }

    /**
     * Callers get deep copies and cannot change server state through them.
     */
    public synchronized List<JsonObject> traces() { return copies(traces); }

    public synchronized List<JsonObject> roles() { return copies(roles); }

    public synchronized JsonObject order(String orderNum) {
        JsonObject o = orders.get(orderNum);
        return o == null ? null : o.deepCopy();
    }

    public synchronized JsonObject user(String userId) {
        User u = users.get(userId);
        // The result includes the user's current access and refresh tokens.
        return u == null ? null : userJson(u);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            // The request is read before the lock is taken.
            Req r = new Req(ex);
            JsonElement out;
            // This is the same monitor that the synchronized operator methods use.
            synchronized (this) {
                try {
                    out = route(r);
                } catch (Fail f) {
                    // A rejected request still gets HTTP 200. Its error sits in the envelope's
                    // code and desc.
                    out = envelope(f.code, f.getMessage(), new JsonObject());
                }
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);  // no body, Content-Length 0
                return;
            }
            byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers already sent; closing below ends the exchange
            }
        } finally {
            ex.close();
        }
    }

    /** The answer for a request, or null for an unknown path or method (404). */
    private JsonElement route(Req r) {
        String[] p;
        // Checks run in order and the first match wins. In calls such as bind(auth(r), r.json()),
        // auth runs first, so a missing or unknown token is reported before any check of the body.
        if (r.match("POST", "v1/users/login") != null || r.match("POST", "v1/users/signin") != null
                || r.match("POST", "v3/users/signin") != null) return login(r.json());
        // The v1 path takes the type from the body. The v3 path always registers MOBILE.
        if (r.match("POST", "v1/users/register") != null) return register(r.json(), upper(str(r.json(), "openType")));
        if (r.match("POST", "v3/users/register") != null) return register(r.json(), "MOBILE");
        if (r.match("POST", "v3/users/forgetpwd") != null) return forgetPassword(r.json());
        // The number comes from the path segment and the country code from the body.
        if ((p = r.match("POST", "v3/users/mobiles/{}")) != null) return sendCode(p[0], r.json());
        if (r.match("GET", "v1/users/refresh_token") != null) return refreshV1(r);
        if (r.match("GET", "v3/users/refresh_token") != null) return refreshV3(r);
        if (r.match("POST", "v3/users/accounts") != null) return bind(auth(r), r.json());
        if (r.match("DELETE", "v3/users/accounts") != null) return unbind(auth(r), r.json());
        if (r.match("GET", "v3/users/getUserBindStatus") != null) return bindStatus(auth(r));
        if (r.match("POST", "v1/users/roles") != null) return role(auth(r), r.json());
        if (r.match("POST", "v1/orders") != null) return createOrder(auth(r), r.json());
        if ((p = r.match("POST", "v1/orders/{}/payments")) != null) return pay(auth(r), p[0], r.json());
        if (r.match("GET", "v1/system/client/configure") != null)
            return ok(configures.getOrDefault(r.q("type"), new JsonObject()).deepCopy());
        if ((p = r.match("GET", "v1/system/client/activity/allByType/{}/get")) != null) {
            JsonArray a = new JsonArray();
            activities.getOrDefault(p[0], List.of()).forEach(x -> a.add(x.deepCopy()));
            return ok(a);
        }
        if (r.match("GET", "v1/complaints") != null) return listQuestions(auth(r), r);
        if (r.match("POST", "v1/complaints") != null) return createQuestion(auth(r), r.json());
        if ((p = r.match("DELETE", "v1/complaints/{}")) != null) return deleteQuestion(auth(r), p[0]);
        if ((p = r.match("GET", "v1/complaints/replications/{}")) != null) return listReplies(auth(r), p[0], r);
        if (r.match("POST", "v1/complaints/replications") != null) return addUserReply(auth(r), r.json());
        if ((p = r.match("PUT", "v1/complaints/replications/{}")) != null) return rate(auth(r), p[0], r.json());
        if (r.match("GET", "v1/system/client/filesToken") != null) return filesToken(auth(r));
        // No access token is checked here; upload checks its own header token.
        if (r.match("POST", "v1/system/client/files") != null) return upload(r);
        // The analytics path answers in its own shape, not the envelope.
        if (r.match("POST", "api/logs") != null) return logs(r);
        if (r.match("PUT", "v1/users/password") != null) return changePassword(auth(r), r.json());
        if (r.match("POST", "v1/users/mobiles/validation") != null) return validatePhone(auth(r), r.json());
        if (r.match("POST", "v1/users/emails") != null) return setEmail(auth(r), r.json());
        return null;
    }

    // ---- users and tokens ----

    private JsonElement login(JsonObject b) {
        // For MOBILE the key is "countryCode-mobile", so an empty mobile gives an empty key and
        // the request is rejected.
        String type = upper(str(b, "openType")), key = key(type, b);
        if (type.isEmpty() || key.isEmpty()) throw bad();
        User u = find(type, key, null);
        if (u == null) throw new Fail(510004, "user not exist");
        // Only DRAVIZA and MOBILE check a secret. For the other types, finding a user by type and
        // key is enough.
        if (type.equals("DRAVIZA") || type.equals("MOBILE")) {
            String password = str(b, "password"), code = str(b, "verifyCode");
            // A MOBILE login with no password but a verify code is checked, and the code consumed,
            // against the number in the body.
            if (type.equals("MOBILE") && password.isEmpty() && !code.isEmpty()) {
                if (!consumeCode(str(b, "countryCode"), str(b, "mobile"), code)) throw bad();
            } else if (u.password != null && !u.password.equals(password)) {
                throw new Fail(2, "wrong account or password");
            }
        }
        // Each login issues a new access token. The refresh token stays the same.
        issueAccess(u);
        return ok(userJson(u));
    }

    private JsonElement register(JsonObject b, String type) {
        if (type.isEmpty()) throw bad();
        String key = key(type, b);
        // DRAVIZA needs both account and password, and its key is the token if one is given,
        // otherwise the account.
        if (type.equals("DRAVIZA")) {
            if (str(b, "account").isEmpty() || str(b, "password").isEmpty()) throw bad();
            if (find(type, key, null) != null) throw new Fail(2, "account exists");
        } else if (type.equals("MOBILE")) {
            // The code is consumed before the duplicate check, so a registration rejected as a
            // duplicate still uses up the code.
            requireCode(b);
            if (find(type, key, null) != null) throw new Fail(2, "account exists");
        } else {
            if (key.isEmpty()) throw bad();
            User existing = find(type, key, null);
            // For third-party types, registering an identity that already exists just logs that
            // user in again.
            if (existing != null) {
                issueAccess(existing);
                return ok(userJson(existing));
            }
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.openType = type;
        u.key = key;
        // A MOBILE user's account is the bare number. Other types use the key.
        u.account = type.equals("MOBILE") ? str(b, "mobile") : key;
        u.nickName = nick(b);
        // An empty password is stored as null, meaning none was set.
        u.password = emptyToNull(str(b, "password"));
        u.email = str(b, "email");
        if (type.equals("MOBILE")) {
            u.countryCode = str(b, "countryCode");
            u.mobile = str(b, "mobile");
        }
        // The refresh token is created here and nowhere else.
        u.refreshToken = newToken();
        refreshTokens.put(u.refreshToken, u.id);
        users.put(u.id, u);
        issueAccess(u);
        return ok(userJson(u));
    }

    private JsonElement forgetPassword(JsonObject b) {
        // The new password may come under "password" or "newPassword"; the first non-empty one is
        // used.
        String password = firstNonEmpty(str(b, "password"), str(b, "newPassword"));
        if (password.isEmpty()) throw bad();
        // The code is consumed before the user lookup, so an unknown number still uses it up.
        requireCode(b);
        // The number matches either a MOBILE registration or a MOBILE binding.
        User u = find("MOBILE", key("MOBILE", b), null);
        if (u == null) throw new Fail(510004, "user not exist");
        u.password = password;
        return ok(new JsonObject());
    }

    private JsonElement sendCode(String mobile, JsonObject b) {
        // The code is zero-padded to six digits, so 4217 becomes "004217". Codes are issued for
        // any number, registered or not.
        String countryCode = str(b, "countryCode"), code = String.format("%06d", random.nextInt(1_000_000));
        verifyCodes.put(countryCode + "-" + mobile, code);
        System.out.println("verify code " + code + " for +" + countryCode + " " + mobile + " (" + str(b, "scenes") + ")");
        return ok(new JsonObject());
    }

    private JsonElement refreshV1(Req r) {
        // An unknown or missing refreshToken header maps to no user and gives code 1.
        User u = users.get(refreshTokens.get(r.header("refreshToken")));
        if (u == null) throw new Fail(1, "invalid token");
        return ok(tokens(u, issueAccess(u)));
    }

    private JsonElement refreshV3(Req r) {
        String access = r.header("accessToken"), uid = refreshTokens.get(r.header("refreshToken"));
        // Without a known refresh token, the current access token also identifies the user.
        if (uid == null) uid = accessTokens.get(access);
        User u = users.get(uid);
        if (u == null) throw new Fail(1, "invalid token");
        // Unless isForceRefresh is exactly "true", a known access token for this user is refused
        // with 110003.
        if (!"true".equals(r.q("isForceRefresh")) && u.id.equals(accessTokens.get(access)))
            throw new Fail(110003, "token still valid");
        return ok(tokens(u, issueAccess(u)));
    }

    /** The user owning the request's access token (AUTH paths). */
    private User auth(Req r) {
        String token = r.header("accessToken");
        // Code 110112 means no token was sent. Code 110013 means the token is unknown, which the
        // client can answer by refreshing.
        if (token.isEmpty()) throw new Fail(110112, "no token");
        User u = users.get(accessTokens.get(token));
        if (u == null) throw new Fail(110013, "token to refresh");
        return u;
    }

    private String issueAccess(User u) {
        u.accessToken = newToken();
        accessTokens.put(u.accessToken, u.id);
        return u.accessToken;
    }

    private User find(String type, String key, User except) {
        // The scan runs oldest user first. The except argument lets bind ignore the user doing the
        // binding.
        for (User u : users.values()) if (u != except && u.matches(type, key)) return u;
        return null;
    }

    private JsonObject userJson(User u) {
        // The id appears under three names. "auth" is always false. nz turns null fields such as
        // an unset refresh token into "".
        return obj("id", u.id, "userId", u.id, "uid", u.id, "openType", u.openType, "account", nz(u.account),
                "nickName", nz(u.nickName), "accessToken", nz(u.accessToken), "refreshToken", nz(u.refreshToken),
                "mobile", nz(u.mobile), "email", nz(u.email), "auth", false);
    }

    private static JsonObject tokens(User u, String access) {
        return obj("accessToken", access, "refreshToken", u.refreshToken);
    }

    // ---- verify codes ----

    private void requireCode(JsonObject b) {
        // The code may come under "verifyCode" or "code".
        String mobile = str(b, "mobile"), code = firstNonEmpty(str(b, "verifyCode"), str(b, "code"));
        if (mobile.isEmpty() || !consumeCode(str(b, "countryCode"), mobile, code)) throw bad();
    }

    private boolean consumeCode(String countryCode, String mobile, String code) {
        String k = countryCode + "-" + mobile;
        // A wrong or empty code leaves the stored code in place for another try. A right one is
        // removed, so each code works once.
        if (code.isEmpty() || !code.equals(verifyCodes.get(k))) return false;
        verifyCodes.remove(k);
        return true;
    }

    // ---- bindings ----

    private JsonElement bind(User u, JsonObject b) {
        String type = upper(str(b, "openType")), key = key(type, b), nick = nick(b);
        if (type.isEmpty()) throw bad();
        if (type.equals("MOBILE")) {
            requireCode(b);
            // A MOBILE binding's nickname is the bare mobile number.
            nick = str(b, "mobile");
        } else if (key.isEmpty()) {
            throw bad();
        }
        // Code 510018 is given when any other user already holds this type and key, either as a
        // registration or as a binding.
        if (find(type, key, u) != null) throw new Fail(510018, "account already bound");
        u.bindings.put(type, new String[]{key, nick});
        if (type.equals("MOBILE")) {
            u.countryCode = str(b, "countryCode");
            u.mobile = str(b, "mobile");
            // The password is replaced only when a non-empty one is sent.
            if (!str(b, "password").isEmpty()) u.password = str(b, "password");
        }
        return ok(new JsonObject());
    }

    private JsonElement unbind(User u, JsonObject b) {
        String type = upper(str(b, "openType"));
        if (type.isEmpty()) throw bad();
        if (type.equals("MOBILE")) requireCode(b);
        String[] binding = u.bindings.get(type);
        // Non-mobile bindings are removed by type alone. MOBILE also needs a consumed code and a
        // matching countryCode-mobile key.
        if (binding == null || (type.equals("MOBILE") && !binding[0].equals(key(type, b))))
            throw new Fail(1, "not bound");
        u.bindings.remove(type);
        if (type.equals("MOBILE")) {
            u.countryCode = "";
            u.mobile = "";
        }
        return ok(new JsonObject());
    }

    private JsonElement bindStatus(User u) {
        JsonArray a = new JsonArray();
        for (String type : BIND_TYPES) {
            boolean own = type.equals(u.openType);
            String[] binding = u.bindings.get(type);
            // For the registration type the nickname is the user's mobile (for MOBILE) or
            // nickName. Otherwise it is the binding's nickname, or "" when that type is not bound.
            String nick = own ? (type.equals("MOBILE") ? u.mobile : u.nickName) : binding != null ? binding[1] : "";
            a.add(obj("openType", type, "bindStatus", own || binding != null, "nickName", nz(nick)));
        }
        return ok(a);
    }

    // ---- roles and orders ----

    private JsonElement role(User u, JsonObject b) {
        String roleId = str(b, "roleId"), serverId = str(b, "serverId");
        if (roleId.isEmpty()) throw bad();
        // The whole body is stored, with userId set to the caller's id.
        JsonObject rec = b.deepCopy();
        rec.addProperty("userId", u.id);
        // An empty serverId is a valid part of the match key.
        roles.removeIf(x -> u.id.equals(str(x, "userId")) && roleId.equals(str(x, "roleId")) && serverId.equals(str(x, "serverId")));
        roles.add(rec);
        return ok(new JsonObject());
    }

    private JsonElement createOrder(User u, JsonObject b) {
        if (str(b, "productId").isEmpty()) throw bad();
        // The number is "GS", the current millis, then the counter padded to five digits. Past
        // 99999 the counter just grows wider.
        String orderNum = "GS" + System.currentTimeMillis() + String.format("%05d", nextOrder++);
        JsonObject o = b.deepCopy();
        // These fields overwrite any body fields with the same names.
        obj(o, "orderNum", orderNum, "userId", u.id, "status", "CREATED", "createdTime", now());
        orders.put(orderNum, o);
        return ok(obj("orderNum", orderNum));
    }

    private JsonElement pay(User u, String orderNum, JsonObject b) {
        JsonObject o = orders.get(orderNum);
        if (o == null) throw new Fail(510024, "order not exist");
        JsonElement pr = b.get("payResult");
        // payResult may arrive as a JSON object or as a string holding JSON. An unparseable string
        // becomes null and is rejected.
        if (pr != null && pr.isJsonPrimitive()) pr = parse(pr.getAsString());
        if (pr == null || !pr.isJsonObject() || !str(o, "productId").equals(str(pr.getAsJsonObject(), "productId")))
            throw bad();
        // Paying again overwrites the earlier payment fields.
        obj(o, "status", "PAID", "payToken", str(b, "payToken"), "channelOrderNum", str(b, "channelOrderNum"),
                "signature", str(b, "signature"), "paidBy", u.id);
        return ok(obj("orderNum", orderNum));
    }

    // ---- feedback ----

    private JsonElement listQuestions(User u, Req r) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject q : questions.values()) if (u.id.equals(str(q, "userId"))) mine.add(q);
        Collections.reverse(mine);
        // By default there are 50 questions per page.
        return ok(page(mine, r, 50));
    }

    private JsonElement createQuestion(User u, JsonObject b) {
        if (str(b, "content").isEmpty() || str(b, "type").isEmpty()) throw bad();
        String id = String.valueOf(nextQuestionId++);
        JsonObject q = obj("id", id, "userId", u.id);
        // Absent fields are stored as "". Numbers and objects are stored as text.
        for (String f : new String[]{"type", "content", "imageUrl", "roleId", "roleName", "serverId", "serverName"})
            q.addProperty(f, str(b, f));
        questions.put(id, obj(q, "status", "WAITING", "createdTime", now()));
        return ok(obj("id", id));
    }

    private JsonElement deleteQuestion(User u, String id) {
        ownQuestion(u, id);
        questions.remove(id);
        // Removing a question also removes its replies.
        replies.removeIf(x -> id.equals(str(x, "questionId")));
        return ok(new JsonObject());
    }

    private JsonElement listReplies(User u, String id, Req r) {
        ownQuestion(u, id);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : replies) if (id.equals(str(x, "questionId"))) list.add(x);
        // Replies are listed oldest first, 100 per page by default.
        return ok(page(list, r, 100));
    }

    private JsonElement addUserReply(User u, JsonObject b) {
        String questionId = str(b, "questionId"), content = str(b, "content");
        // Ownership is checked before content, so both failures give the same bad-parameters code.
        ownQuestion(u, questionId);
        if (content.isEmpty()) throw bad();
        return ok(obj("id", reply(questionId, content, 0, "").get("id")));
    }

    private JsonElement rate(User u, String replyId, JsonObject b) {
        JsonObject reply = null;
        for (JsonObject x : replies) if (replyId.equals(str(x, "id"))) reply = x;
        // The star goes through toInt, so "4.9" counts as 4 and non-numbers become -1.
        int star = toInt(str(b, "star"), -1);
        // Only service replies (fromUser 1) can be rated, and only from 1 to 5.
        if (reply == null || toInt(str(reply, "fromUser"), 0) != 1 || star < 1 || star > 5) throw bad();
        ownQuestion(u, str(reply, "questionId"));
        reply.addProperty("star", star);
        return ok(new JsonObject());
    }

    private void ownQuestion(User u, String id) {
        JsonObject q = questions.get(id);
        if (q == null || !u.id.equals(str(q, "userId"))) throw bad();
    }

    private JsonObject reply(String questionId, String content, int fromUser, String managerAccount) {
        // The id is a number here. addServiceReply turns it into text for its caller.
        JsonObject x = obj("id", nextReplyId++, "questionId", questionId, "content", content, "fromUser", fromUser,
                "managerAccount", managerAccount, "star", 0, "createdTime", now());
        replies.add(x);
        return x;
    }

    private JsonElement filesToken(User u) {
        String token = newToken();
        fileTokens.add(token);
        // The upload URL is built from url(), so it names the loopback port the server is bound
        // to.
        return ok(obj("token", token, "uploadUrl", url() + "v1/system/client/files"));
    }

    /** Authorized by the single-use upload token (header "token"), not by the access token. */
    private JsonElement upload(Req r) {
        String token = r.header("token");
        if (!fileTokens.contains(token)) throw new Fail(1, "invalid token");
        // The token is kept when the body is empty, so the client can retry with the same token.
        if (r.body.length == 0) throw new Fail(1, "empty file");
        fileTokens.remove(token);
        // Names look like "upload-3-" followed by the first 8 hex digits of a fresh token.
        String name = "upload-" + (files.size() + 1) + "-" + newToken().substring(0, 8);
        files.put(name, r.body);
        return ok(obj("url", url() + "v1/system/client/files/" + name));
    }

    // ---- analytics ----

    private JsonElement logs(Req r) {
        JsonElement e = parse(new String(r.body, StandardCharsets.UTF_8));
        boolean good = e != null && e.isJsonArray();
        // Array elements that are not objects are skipped. A body that is not an array is answered
        // with code 50001, still over HTTP 200.
        if (good) for (JsonElement t : e.getAsJsonArray()) if (t.isJsonObject()) traces.add(t.getAsJsonObject());
        return obj("successful", good, "code", good ? 0 : 50001, "desc", good ? "success" : "bad parameters",
                "timestamp", String.valueOf(System.currentTimeMillis()));
    }

    // ---- BBG account paths ----

    private JsonElement changePassword(User u, JsonObject b) {
        // The current password must match, and the user must first have a validated token from
        // validatePhone.
        if (u.password == null || !u.password.equals(str(b, "password"))) throw new Fail(2, "wrong account or password");
        if (!u.id.equals(validatedTokens.get(str(b, "oldPhoneValidatedToken")))) throw bad();
        String newPassword = str(b, "newPassword");
        if (newPassword.isEmpty()) throw bad();
        u.password = newPassword;
        return envelope(0, "password changed", new JsonObject());
    }

    private JsonElement validatePhone(User u, JsonObject b) {
        String countryCode = str(b, "countryCode"), mobile = str(b, "mobile");
        // The number must be the one stored on the user through MOBILE registration or binding.
        if (u.mobile.isEmpty() || !u.mobile.equals(mobile) || !u.countryCode.equals(countryCode)) throw bad();
        if (!consumeCode(countryCode, mobile, str(b, "verifyCode"))) throw bad();
        String token = newToken();
        validatedTokens.put(token, u.id);
        return ok(obj("validatedToken", token));
    }

    private JsonElement setEmail(User u, JsonObject b) {
        String email = str(b, "email");
        // The validated token has to belong to this user, and the address needs at least an '@'.
        if (!u.id.equals(validatedTokens.get(str(b, "validatedToken"))) || !email.contains("@")) throw bad();
        u.email = email;
        return ok(new JsonObject());
    }

    // ---- helpers ----

    private static JsonObject envelope(int code, String desc, JsonElement data) {
        return obj("code", code, "desc", desc, "data", data);
    }

    /** A new JSON object from name/value pairs. */
    private static JsonObject obj(Object... pairs) { return obj(new JsonObject(), pairs); }

    /** Puts name/value pairs (JSON elements as-is, other values as JSON primitives) into o. */
    private static JsonObject obj(JsonObject o, Object... pairs) {
        // Pairs alternate name, value, so the count must be even. JsonElements are added as they
        // are; other values go through Gson, so Integer becomes a number and Boolean a boolean.
        for (int i = 0; i < pairs.length; i += 2)
            o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static JsonObject ok(JsonElement data) { return envelope(0, "success", data); }

    private static Fail bad() { return new Fail(50001, "bad parameters"); }

    /** {"list": [...]} holding page pageNo (0-based) of size pageSize. */
    private static JsonObject page(List<JsonObject> all, Req r, int defaultSize) {
        // For example, pageSize=10 and pageNo=2 give items 20 to 29. A missing or bad value falls
        // back, pageNo below 0 becomes 0, and size is at least 1.
        int size = Math.max(1, toInt(r.q("pageSize"), defaultSize)), no = Math.max(0, toInt(r.q("pageNo"), 0));
        JsonArray list = new JsonArray();
        // The start index is a long, so a huge pageNo times pageSize cannot overflow; a start past
        // the end gives an empty list.
        long from = (long) no * size;
        for (long i = from; i < Math.min(all.size(), from + size); i++) list.add(all.get((int) i).deepCopy());
        return obj("list", list);
    }

    /** Identity key of a login body: countryCode-mobile for MOBILE, else token, else account. */
    private static String key(String type, JsonObject b) {
        // For example, countryCode "1" and mobile "5550100" give "1-5550100". For other types the
        // token takes precedence over the account.
        if (type.equals("MOBILE")) return str(b, "mobile").isEmpty() ? "" : str(b, "countryCode") + "-" + str(b, "mobile");
        return firstNonEmpty(str(b, "token"), str(b, "account"));
    }

    private static String nick(JsonObject b) { return firstNonEmpty(str(b, "nickName"), str(b, "nickname")); }

    /** A field as text: strings and numbers as-is, objects/arrays as JSON, missing or null as "". */
    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return "";
        // Primitives are trimmed text, so the number 5 becomes "5".
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            // Malformed JSON gives null rather than an exception.
            return null;
        }
    }

    private static int toInt(String s, int fallback) {
        try {
            // Parsing as a double accepts "3.0" and truncates "4.9" to 4. Empty or non-numeric
            // text gives the fallback.
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String firstNonEmpty(String a, String b) { return a.isEmpty() ? b : a; }

    /**
     * Locale.ROOT keeps case mapping independent of the default locale; in a Turkish locale, for
     * example, "i" would not upper-case to "I".
     */
    private static String upper(String s) { return s.toUpperCase(java.util.Locale.ROOT); }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String emptyToNull(String s) { return s.isEmpty() ? null : s; }

    private static String now() { return LocalDateTime.now().format(TIME); }

    private String newToken() {
        // 16 random bytes give a 32-character lowercase hex token.
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }
}

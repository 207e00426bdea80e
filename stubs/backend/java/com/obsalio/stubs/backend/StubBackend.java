// Stand-in for the SDK's backend, for tests and the example: an HTTP server on 127.0.0.1 serving /sdk/3.0/*.
package com.obsalio.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The SDK posts JSON to {baseUrl}sdk/3.0{path}; this server answers every such path in the shape the
 * SDK's response class reads, keeps what it is sent (sessions, events, push tokens and state, users and
 * profiles, permission flags, category preferences) and serves app config, remote config, segments,
 * coupons and inbox messages from the JSON files of its data folder (copies in memory; inbox status
 * changes apply to the copy). Each request is printed as one line and recorded for tests.
 */
public final class StubBackend {

    public static final String API_PREFIX = "/sdk/3.0";
    private static final int[] STATUS_BITS = {1, 2, 4};

    /** One request as received: path below /sdk/3.0, JSON body, headers (URL-decoded), status answered. */
    public static final class Received {
        public final String method;
        public final String path;
        public final JsonObject body;
        public final Map<String, String> headers;
        public final int status;

        Received(String method, String path, JsonObject body, Map<String, String> headers, int status) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
            this.status = status;
        }

        /** The request's "ids" block (sid, uid, pid, piid, fid), empty when absent. */
        public JsonObject ids() {
            return body.has("ids") && body.get("ids").isJsonObject() ? body.getAsJsonObject("ids") : new JsonObject();
        }

        public String header(String name) {
            return headers.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Object lock = new Object();
    private final Path dataDir;
    private HttpServer server;
    private int port;

    private final List<Received> received = new ArrayList<>();
    private final Map<String, Deque<Integer>> failures = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<String> sessionIds = new ArrayList<>();
    private final List<String> pushTokens = new ArrayList<>();
    private final Map<Integer, Boolean> pushStates = new TreeMap<>();
    private Boolean pushEnabled;
    private final List<String> adIds = new ArrayList<>();
    private final List<String> testDevices = new ArrayList<>();
    private JsonArray trackedApps = new JsonArray();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    private final Map<String, Boolean> permissions = new TreeMap<>();

    private final JsonObject appConfig;
    private final JsonObject remoteConfig;
    private final JsonArray segments;
    private final JsonArray coupons;
    private final JsonArray categoryPreferences;
    private final JsonArray inbox;

    /** Loads the data files from stubs/backend/data under the project root (found from the working folder up). */
    public StubBackend() throws IOException {
        this(defaultDataDir());
    }

    public StubBackend(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        appConfig = load("app-config.json").getAsJsonObject();
        remoteConfig = load("remote-config.json").getAsJsonObject();
        segments = load("segments.json").getAsJsonArray();
        coupons = load("coupons.json").getAsJsonArray();
        categoryPreferences = load("category-preferences.json").getAsJsonArray();
        inbox = load("inbox.json").getAsJsonArray();
    }

    public static Path defaultDataDir() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs/backend/data");
            if (Files.isDirectory(candidate)) return candidate;
        }
        throw new IllegalStateException("stubs/backend/data not found above " + Paths.get("").toAbsolutePath());
    }

    private JsonElement load(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8));
    }

    // region Server life

    /** Starts listening on 127.0.0.1 at the given port (0 picks a free one). */
    public StubBackend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this;
    }

    /** "http://127.0.0.1:port/", the configuration's baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Down: the listener is closed, so connections are refused; up again: it listens on the same port. */
    public void setDown(boolean down) {
        try {
            if (down) stop();
            else if (server == null) start(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The next request to path (or to any path when path is null) is answered with this HTTP status. */
    public void failNext(String path, int status) {
        synchronized (lock) {
            failures.computeIfAbsent(path == null ? "*" : path, k -> new ArrayDeque<>()).add(status);
        }
    }

    /** Serves this value for one app config key (e.g. "td" true: a test device) from now on. */
    public void setAppConfigField(String key, JsonElement value) {
        synchronized (lock) {
            appConfig.add(key, value);
        }
    }

    // endregion

    // region Records for tests

    private <T> T locked(Supplier<T> read) {
        synchronized (lock) {
            return read.get();
        }
    }

    private static Map<String, JsonObject> copy(Map<String, JsonObject> map) {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(k, v.deepCopy()));
        return copy;
    }

    public List<Received> requests() {
        return locked(() -> new ArrayList<>(received));
    }

    /** Requests to one path, e.g. "/event/fire", oldest first. */
    public List<Received> requests(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : requests()) if (r.path.equals(path)) list.add(r);
        return list;
    }

    /** Body of the last request to path, null if none. */
    public JsonObject lastBody(String path) {
        List<Received> list = requests(path);
        return list.isEmpty() ? null : list.get(list.size() - 1).body;
    }

    /** Every event object received through /event/fire, as sent (its code under "code"), oldest first. */
    public List<JsonObject> events() {
        return locked(() -> new ArrayList<>(events));
    }

    public List<JsonObject> events(String code) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : events()) if (code.equals(str(e, "code"))) list.add(e);
        return list;
    }

    public List<String> eventCodes() {
        List<String> list = new ArrayList<>();
        for (JsonObject e : events()) list.add(str(e, "code"));
        return list;
    }

    /** Forgets the recorded requests and events (the served state stays). */
    public void clearRecords() {
        synchronized (lock) {
            received.clear();
            events.clear();
        }
    }

    public List<String> sessionIds() {
        return locked(() -> new ArrayList<>(sessionIds));
    }

    public List<String> pushTokens() {
        return locked(() -> new ArrayList<>(pushTokens));
    }

    /** Push state per source ("src": 0 system permission, 1 app; -1 when sent without one). */
    public Map<Integer, Boolean> pushStates() {
        return locked(() -> new TreeMap<>(pushStates));
    }

    /** Ad ids received through /device/update (null for a cleared one). */
    public List<String> adIds() {
        return locked(() -> new ArrayList<>(adIds));
    }

    /** The "prms" query of each /push/test request. */
    public List<String> testDevices() {
        return locked(() -> new ArrayList<>(testDevices));
    }

    /** The "apps" list of the last /device/updateTrackInfo request. */
    public JsonArray trackedApps() {
        return locked(() -> trackedApps.deepCopy());
    }

    /** Identified users by uid: {"uid", "email", "msisdn", "wpNumber"}. */
    public Map<String, JsonObject> users() {
        return locked(() -> copy(users));
    }

    /** Profiles by uid ("-" for requests without one): attribute key -> value. */
    public Map<String, JsonObject> profiles() {
        return locked(() -> copy(profiles));
    }

    /** Permission flag per channel "email", "sms", "whatsapp"; null when never set. */
    public Boolean permission(String channel) {
        return locked(() -> permissions.get(channel));
    }

    /** The inbox messages as they stand now (status changes applied). */
    public JsonArray inboxMessages() {
        return locked(() -> inbox.deepCopy());
    }

    // endregion

    // region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String fullPath = exchange.getRequestURI().getPath();
        boolean api = fullPath.startsWith(API_PREFIX + "/");
        String path = api ? fullPath.substring(API_PREFIX.length()) : fullPath;
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : decode(v.get(0))));

        int status = 200;
        JsonObject answer;
        StringBuilder note = new StringBuilder();
        synchronized (lock) {
            JsonObject body;
            try {
                JsonElement parsed = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                body = new JsonObject();
                body.addProperty("_unparsed", text);
            }
            Integer failure = takeFailure(path);
            if (failure != null) {
                status = failure;
                answer = error(status, "stand-in failure");
                note.append("failed on purpose");
            } else {
                try {
                    answer = api ? serve(path, body, note) : null;
                } catch (RuntimeException e) {
                    answer = error(400, String.valueOf(e));
                    note.append(e);
                    status = 400;
                }
                if (answer == null) {
                    status = 404;
                    answer = error(404, "unknown path " + fullPath);
                    note.append("unknown path");
                }
            }
            received.add(new Received(method, path, body, Collections.unmodifiableMap(headers), status));
        }
        System.out.println("[stub-backend] " + method + " " + fullPath + " -> " + status + " " + note);

        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Integer takeFailure(String path) {
        for (String key : new String[]{path, "*"}) {
            Deque<Integer> queue = failures.get(key);
            if (queue != null && !queue.isEmpty()) return queue.poll();
        }
        return null;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("error", message);
        return error;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    // endregion

    // region Paths

    /** Returns the answer for one /sdk/3.0 path, or null for a path it does not know. Called under lock. */
    private JsonObject serve(String path, JsonObject body, StringBuilder note) {
        JsonObject ids = body.has("ids") && body.get("ids").isJsonObject() ? body.getAsJsonObject("ids") : new JsonObject();
        JsonObject answer = new JsonObject();
        if (path.matches("/user/set(Email|Sms|WhatsApp)Permission")) {
            String channel = path.substring(9, path.length() - 10).toLowerCase();
            boolean allowed = body.get("allowed").getAsBoolean();
            permissions.put(channel, allowed);
            note.append(channel).append('=').append(allowed);
            return answer;
        }
        if (path.matches("/user/get(Email|Sms|WhatsApp)Permission")) {
            String channel = path.substring(9, path.length() - 10).toLowerCase();
            boolean allowed = Boolean.TRUE.equals(permissions.get(channel));
            answer.addProperty("allowed", allowed);
            note.append(channel).append('=').append(allowed);
            return answer;
        }
        switch (path) {
            case "/session/init": {
                String sid = UUID.randomUUID().toString();
                sessionIds.add(sid);
                JsonObject newIds = ids.deepCopy();
                newIds.addProperty("sid", sid);
                answer.addProperty("sid", sid);
                answer.add("ids", newIds);
                answer.add("cfg", appConfig.deepCopy());
                answer.add("segments", segments.deepCopy());
                answer.addProperty("scc", false);
                note.append("sid=").append(sid);
                return answer;
            }
            case "/config/get":
                answer.add("cfg", appConfig.deepCopy());
                note.append("cfgV=").append(appConfig.get("cfgV"));
                return answer;
            case "/remote-config/get":
                note.append("rcv=").append(str(body, "rcv"));
                return remoteConfig.deepCopy();
            case "/event/fire": {
                List<String> codes = new ArrayList<>();
                for (JsonElement e : array(body, "events")) {
                    JsonObject event = e.getAsJsonObject().deepCopy();
                    events.add(event);
                    codes.add(str(event, "code"));
                }
                note.append(codes);
                return answer;
            }
            case "/push/register":
                pushTokens.add(str(body, "token"));
                note.append("token=").append(str(body, "token"));
                return answer;
            case "/push/enable":
            case "/push/disable": {
                pushEnabled = path.equals("/push/enable");
                Integer src = body.has("src") && !body.get("src").isJsonNull() ? body.get("src").getAsInt() : null;
                pushStates.put(src == null ? -1 : src, pushEnabled);
                note.append("src=").append(src);
                return answer;
            }
            case "/device/update":
                adIds.add(str(body, "adid"));
                note.append("adid=").append(str(body, "adid"));
                return answer;
            case "/device/updateTrackInfo":
                trackedApps = array(body, "apps").deepCopy();
                note.append(trackedApps.size()).append(" apps");
                return answer;
            case "/push/test":
                testDevices.add(str(body, "prms"));
                note.append("prms=").append(str(body, "prms"));
                return answer;
            case "/user/update-identify":
                return identify(ids, body, note);
            case "/user/update-user-profile":
                return updateProfile(ids, body, note);
            case "/user/getCategoryPreferences":
                return getCategoryPreferences(body, note);
            case "/user/setCategoryPreference":
                setCategoryPreference(body, note);
                return answer;
            case "/coupon/fetch": {
                int max = body.has("max") ? body.get("max").getAsInt() : coupons.size();
                int page = Math.max(1, body.has("page") ? body.get("page").getAsInt() : 1);
                answer.add("cps", slice(coupons, (long) (page - 1) * Math.max(max, 0), max));
                note.append("page=").append(page).append(" max=").append(max)
                        .append(" -> ").append(answer.getAsJsonArray("cps").size());
                return answer;
            }
            case "/inbox/fetch":
                return inboxFetch(body, note);
            case "/inbox/set":
                inboxSet(body, note);
                return answer;
            case "/inbox/count":
                return inboxCount(body, note);
            case "/inbox/categoryCount":
                return inboxCategories(body, note);
            default:
                return null;
        }
    }

    /** The user is the one named by ids.uid, else one already holding the email/msisdn/wpNumber sent, else a new one. */
    private JsonObject identify(JsonObject ids, JsonObject body, StringBuilder note) {
        String[] keys = {"email", "msisdn", "wpNumber"};
        String uid = str(ids, "uid");
        for (JsonObject user : users.values()) {
            for (String key : keys) {
                if (uid == null && str(body, key) != null && str(body, key).equals(str(user, key))) uid = str(user, "uid");
            }
        }
        if (uid == null) uid = UUID.randomUUID().toString();
        JsonObject user = users.computeIfAbsent(uid, k -> {
            JsonObject u = new JsonObject();
            u.addProperty("uid", k);
            return u;
        });
        for (String key : keys) {
            if (!body.has(key)) continue;
            if (body.get(key).isJsonNull()) user.remove(key);
            else user.add(key, body.get(key).deepCopy());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("uid", uid);
        answer.add("segments", segments.deepCopy());
        note.append(user);
        return answer;
    }

    /** Applies each attribute of "prfl": [{"value","opr"}] lists (SET, UNSET, ADD, REMOVE) or plain values (null unsets). */
    private JsonObject updateProfile(JsonObject ids, JsonObject body, StringBuilder note) {
        String uid = str(ids, "uid");
        JsonObject profile = profiles.computeIfAbsent(uid == null ? "-" : uid, k -> new JsonObject());
        JsonObject changes = body.has("prfl") && body.get("prfl").isJsonObject() ? body.getAsJsonObject("prfl") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonArray() && value.getAsJsonArray().size() > 0 && value.getAsJsonArray().get(0).isJsonObject()
                    && value.getAsJsonArray().get(0).getAsJsonObject().has("opr")) {
                for (JsonElement change : value.getAsJsonArray()) {
                    JsonObject c = change.getAsJsonObject();
                    applyProfileChange(profile, key, str(c, "opr"), c.has("value") ? c.get("value") : JsonNull.INSTANCE);
                }
            } else {
                applyProfileChange(profile, key, value.isJsonNull() ? "UNSET" : "SET", value);
            }
        }
        note.append(uid == null ? "-" : uid).append(' ').append(profile);
        return new JsonObject();
    }

    private static void applyProfileChange(JsonObject profile, String key, String operation, JsonElement value) {
        switch (String.valueOf(operation)) {
            case "SET":
                profile.add(key, value.deepCopy());
                break;
            case "UNSET":
                profile.remove(key);
                break;
            case "ADD":
            case "REMOVE": {
                JsonArray current = profile.has(key) && profile.get(key).isJsonArray() ? profile.getAsJsonArray(key) : new JsonArray();
                JsonArray items = new JsonArray();
                if (value.isJsonArray()) items.addAll(value.getAsJsonArray());
                else if (!value.isJsonNull()) items.add(value);
                for (JsonElement item : items) {
                    current.remove(item);
                    if (operation.equals("ADD")) current.add(item.deepCopy());
                }
                profile.add(key, current);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown profile operation " + operation + " for " + key);
        }
    }

    /** Categories named in "ctids" (all when absent), each with only the channels in "ctchs" (all when absent). */
    private JsonObject getCategoryPreferences(JsonObject body, StringBuilder note) {
        List<String> ids = strings(body, "ctids");
        List<String> channels = strings(body, "ctchs");
        JsonArray result = new JsonArray();
        for (JsonElement e : categoryPreferences) {
            JsonObject category = e.getAsJsonObject().deepCopy();
            if (ids != null && !ids.contains(str(category, "ctid"))) continue;
            if (channels != null && category.has("ctps")) {
                JsonArray kept = new JsonArray();
                for (JsonElement p : category.getAsJsonArray("ctps")) {
                    if (channels.contains(str(p.getAsJsonObject(), "ctch"))) kept.add(p);
                }
                category.add("ctps", kept);
            }
            result.add(category);
        }
        JsonObject answer = new JsonObject();
        answer.add("cts", result);
        note.append(result.size()).append(" categories");
        return answer;
    }

    /** "ctid", "cte" and optional "ctch": without a channel the category's own opt-in changes. */
    private void setCategoryPreference(JsonObject body, StringBuilder note) {
        String ctid = str(body, "ctid");
        String channel = str(body, "ctch");
        boolean enabled = body.get("cte").getAsBoolean();
        JsonObject category = null;
        for (JsonElement e : categoryPreferences) {
            if (ctid.equals(str(e.getAsJsonObject(), "ctid"))) category = e.getAsJsonObject();
        }
        if (category == null) {
            category = new JsonObject();
            category.add("ctid", body.get("ctid").deepCopy());
            category.add("cte", JsonNull.INSTANCE);
            category.add("ctn", JsonNull.INSTANCE);
            category.add("ctps", new JsonArray());
            categoryPreferences.add(category);
        }
        if (channel == null) {
            category.addProperty("cte", enabled);
        } else {
            if (!category.has("ctps") || !category.get("ctps").isJsonArray()) category.add("ctps", new JsonArray());
            JsonObject preference = null;
            for (JsonElement p : category.getAsJsonArray("ctps")) {
                if (channel.equals(str(p.getAsJsonObject(), "ctch"))) preference = p.getAsJsonObject();
            }
            if (preference == null) {
                preference = new JsonObject();
                preference.addProperty("ctch", channel);
                category.getAsJsonArray("ctps").add(preference);
            }
            preference.addProperty("cte", enabled);
        }
        note.append("ctid=").append(ctid).append(" ctch=").append(channel).append(" cte=").append(enabled);
    }

    // endregion

    // region Inbox

    /** st: status bitmask (1 read, 2 unread, 4 deleted); cats: category names; ie: include expired ("ets" past). */
    private List<JsonObject> inboxMatching(int statusMask, List<String> categories, boolean includeExpired) {
        List<JsonObject> list = new ArrayList<>();
        long now = Instant.now().toEpochMilli();
        for (JsonElement e : inbox) {
            JsonObject message = e.getAsJsonObject();
            int status = message.has("st") ? message.get("st").getAsInt() : 0;
            if ((status & statusMask) == 0) continue;
            if (categories != null && !categories.isEmpty() && !categories.contains(str(message, "cat"))) continue;
            boolean expired = message.has("ets") && !message.get("ets").isJsonNull() && message.get("ets").getAsLong() < now;
            if (expired && !includeExpired) continue;
            list.add(message);
        }
        return list;
    }

    private static int statusMask(JsonObject body) {
        int mask = body.has("st") && !body.get("st").isJsonNull() ? body.get("st").getAsInt() : 3;
        return mask <= 0 ? 7 : mask;
    }

    private static boolean includeExpired(JsonObject body) {
        return body.has("ie") && !body.get("ie").isJsonNull() && body.get("ie").getAsBoolean();
    }

    /** Paging: "prms" {"nId": index of the next item} (absent = start); "ps" page size. */
    private static int pageStart(JsonObject body) {
        JsonElement prms = body.get("prms");
        if (prms == null || !prms.isJsonObject() || !prms.getAsJsonObject().has("nId")) return 0;
        return prms.getAsJsonObject().get("nId").getAsInt();
    }

    private static int pageSize(JsonObject body) {
        return body.has("ps") && !body.get("ps").isJsonNull() ? body.get("ps").getAsInt() : Integer.MAX_VALUE;
    }

    /** Adds "prms" {"nId": next} while items remain after this page; a last page carries none. */
    private static void addNextPage(JsonObject answer, int start, int size, int total) {
        long next = (long) start + size;
        if (next < total) {
            JsonObject prms = new JsonObject();
            prms.addProperty("nId", next);
            answer.add("prms", prms);
        }
    }

    /** "msgs": the page; "cnts": per status, the matching messages from this page's start on. */
    private JsonObject inboxFetch(JsonObject body, StringBuilder note) {
        List<JsonObject> matching = inboxMatching(statusMask(body), strings(body, "cats"), includeExpired(body));
        int start = pageStart(body);
        int size = pageSize(body);
        JsonArray page = slice(toArray(matching), start, size);
        JsonObject counts = new JsonObject();
        for (int i = start; i < matching.size(); i++) {
            String key = String.valueOf(matching.get(i).get("st").getAsInt());
            counts.addProperty(key, (counts.has(key) ? counts.get(key).getAsInt() : 0) + 1);
        }
        JsonObject answer = new JsonObject();
        answer.add("msgs", page);
        answer.add("cnts", counts);
        addNextPage(answer, start, size, matching.size());
        note.append("from ").append(start).append(": ").append(page.size()).append(" of ").append(matching.size());
        return answer;
    }

    /** Sets "st" on the messages named by "piids", or in the categories "cats", or on all when "all". */
    private void inboxSet(JsonObject body, StringBuilder note) {
        int status = body.get("st").getAsInt();
        List<String> instanceIds = strings(body, "piids");
        List<String> categories = strings(body, "cats");
        boolean all = body.has("all") && body.get("all").getAsBoolean();
        int changed = 0;
        for (JsonElement e : inbox) {
            JsonObject message = e.getAsJsonObject();
            if (all || (instanceIds != null && instanceIds.contains(str(message, "piid")))
                    || (categories != null && categories.contains(str(message, "cat")))) {
                message.addProperty("st", status);
                changed++;
            }
        }
        note.append(changed).append(" set to ").append(status);
    }

    /** "cnts": for each status bit in "st", the count of messages with that status (keys "1", "2", "4"). */
    private JsonObject inboxCount(JsonObject body, StringBuilder note) {
        int mask = statusMask(body);
        List<JsonObject> matching = inboxMatching(mask, strings(body, "cats"), includeExpired(body));
        JsonObject counts = new JsonObject();
        for (int bit : STATUS_BITS) if ((mask & bit) != 0) counts.addProperty(String.valueOf(bit), 0);
        for (JsonObject message : matching) {
            String key = String.valueOf(message.get("st").getAsInt());
            counts.addProperty(key, (counts.has(key) ? counts.get(key).getAsInt() : 0) + 1);
        }
        JsonObject answer = new JsonObject();
        answer.add("cnts", counts);
        note.append(counts);
        return answer;
    }

    /** "cnt": per category ("cat"), its newest message ("sts") and per-status counts; paged like the inbox. */
    private JsonObject inboxCategories(JsonObject body, StringBuilder note) {
        Map<String, JsonObject> categories = new LinkedHashMap<>();
        for (JsonObject message : inboxMatching(statusMask(body), null, includeExpired(body))) {
            String name = str(message, "cat");
            if (name == null) continue;
            JsonObject category = categories.computeIfAbsent(name, k -> {
                JsonObject c = new JsonObject();
                c.addProperty("ct", k);
                c.add("st", new JsonObject());
                return c;
            });
            JsonObject last = category.getAsJsonObject("msg");
            if (last == null || sendTime(message) > sendTime(last)) category.add("msg", message.deepCopy());
            JsonObject counts = category.getAsJsonObject("st");
            String key = String.valueOf(message.get("st").getAsInt());
            counts.addProperty(key, (counts.has(key) ? counts.get(key).getAsInt() : 0) + 1);
        }
        int start = pageStart(body);
        int size = pageSize(body);
        JsonObject answer = new JsonObject();
        answer.add("cnt", slice(toArray(new ArrayList<>(categories.values())), start, size));
        addNextPage(answer, start, size, categories.size());
        note.append("from ").append(start).append(": ").append(answer.getAsJsonArray("cnt").size())
                .append(" of ").append(categories.size());
        return answer;
    }

    private static long sendTime(JsonObject message) {
        return message.has("sts") && !message.get("sts").isJsonNull() ? message.get("sts").getAsLong() : 0L;
    }

    // endregion

    // region JSON helpers

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** The array's items as strings (numbers too), or null when the key is absent or null. */
    private static List<String> strings(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonArray()) return null;
        List<String> list = new ArrayList<>();
        for (JsonElement e : value.getAsJsonArray()) list.add(e.isJsonNull() ? null : e.getAsString());
        return list;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(o);
        return array;
    }

    /** Deep copies of items [start, start + size). */
    private static JsonArray slice(JsonArray source, long start, int size) {
        JsonArray page = new JsonArray();
        for (long i = Math.max(0, start); i < source.size() && i < start + size; i++) page.add(source.get((int) i).deepCopy());
        return page;
    }

    // endregion

    /** Runs the stand-in on its own: args [port] [data folder]; port 0 or absent picks a free one. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubBackend backend = args.length > 1 ? new StubBackend(Paths.get(args[1])) : new StubBackend();
        backend.start(port);
        System.out.println("[stub-backend] listening at " + backend.baseUrl());
    }
}

// Stand-in for the chat back end (REST API over HTTPS, XMPP chat server, agent console); not the real server.
package com.jalverex.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in back end: campaigns, contacts, transcripts, files and what the visitor sent, kept in memory,
 * served by {@link Https} and {@link Xmpp}, driven by {@link AgentConsole}. All state is guarded by this object.
 *
 * <p>In-process: {@code StandIn s = StandIn.start();} (settings stubs/campaigns.json, HTTPS on an ephemeral
 * loopback port, XMPP on 5222), then {@code Jalverex.start(activity, account, service, s.url())}, drive the agent
 * with {@code s.console()}, look at {@code s.requests} / {@code s.contact(id)}, and {@code s.close()}.
 * As a process: {@link #main} (args: [httpsPort=8443] [xmppPort=5222] [settings=stubs/campaigns.json]).
 *
 * <p>Settings file: {@code {"xmppHost": "localhost", "campaigns": [{"account", "service", "package",
 * "timezone": "Europe/Rome", "openingHours": {"mon": ["09:00-18:00"], ...}, "encrypt": false,
 * "caps": {...}, "config": {...}}]}}. No openingHours = always open; with them, a day not listed is closed.
 * encrypt = new contacts get a key. caps = the agent side's capabilities, answered to the visitor's
 * Capabilities request (absent: nothing answers it but the console). config = extra members of the config
 * answer (timeout, push_notifications, transferFailureTimeout, ignoreCapsForUpload, cfg.theme, cfg.strings...).
 */
public final class StandIn implements AutoCloseable {
    public final List<Campaign> campaigns = new ArrayList<>();
    public final Map<String, Contact> contacts = new LinkedHashMap<>();
    public final List<Request> requests = new ArrayList<>();
    public final List<FromVisitor> fromVisitor = new ArrayList<>();
    /** x-vvc-u -> push token (set_token / clear_token). */
    public final Map<String, String> pushTokens = new HashMap<>();
    /** x-vvc-u -> last side-tab log value ("1" shown, "0" hidden). */
    public final Map<String, String> sideTab = new HashMap<>();
    /**
     * Pushes for visitors' devices: an agent's line to a visitor with a push token and no XMPP session. Delivery
     * (FCM) is not here; the data is what the host's messaging service hands to JalverexPushUtils.onMessageReceived.
     */
    public final List<Push> pushes = new ArrayList<>();
    /** Stored surveys: {cid?, vvcu, data}. */
    public final List<JSONObject> surveys = new ArrayList<>();
    final Map<String, StoredFile> files = new HashMap<>();
    public String xmppHost = "localhost";
    /** Where a process prints what happens (requests, visitor stanzas); null in tests. */
    volatile Consumer<String> printer;
    Https https;
    Xmpp xmpp;
    private AgentConsole console;

    /** stubs/campaigns.json, HTTPS on an ephemeral port, XMPP on 5222 (the port the SDK connects to). */
    public static StandIn start() throws Exception {
        return start("stubs/campaigns.json", 0, 5222);
    }

    /** settings may be null (add campaigns with {@link #addCampaign}); httpsPort 0 = ephemeral. */
    public static StandIn start(String settings, int httpsPort, int xmppPort) throws Exception {
        StandIn s = new StandIn();
        if (settings != null) s.load(new String(Files.readAllBytes(Paths.get(settings)), UTF_8));
        s.console = new AgentConsole(s);
        String ks = System.getProperty("javax.net.ssl.trustStore");
        if (ks == null || !ks.endsWith("localhost.p12") || !new File(ks).isFile()) ks = "stubs/localhost.p12";
        s.xmpp = new Xmpp(s, xmppPort);
        try {
            s.https = new Https(s, httpsPort, ks);
        } catch (Exception e) {
            s.xmpp.close();
            throw e;
        }
        return s;
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int xmppPort = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
        StandIn s = start(args.length > 2 ? args[2] : "stubs/campaigns.json", httpsPort, xmppPort);
        s.printer = System.out::println;
        System.out.println("Stand-in back end: server URL " + s.url() + " (https://" + s.url() + "), XMPP "
                + s.xmppHost + ":" + xmppPort + "; campaigns:");
        for (Campaign c : s.campaigns) System.out.println("  " + c.account + " " + c.service + " package " + c.pkg);
        System.out.println("Type 'help' for the agent console.");
        if (s.console.run(System.in, System.out)) s.close();
        else Thread.sleep(Long.MAX_VALUE); // stdin ended without 'quit': keep serving until killed
    }

    /** The server URL to give the SDK: "localhost:port" (it prepends https://). */
    public String url() {
        return "localhost:" + https.server.getAddress().getPort();
    }

    public AgentConsole console() {
        return console;
    }

    @Override
    public void close() {
        https.server.stop(0);
        xmpp.close();
    }

    // ---- settings and look-ups

    void load(String text) {
        JSONObject o = parse(text);
        if (o == null) throw new IllegalArgumentException("settings are not a JSON object");
        // -Dstandin.xmppHost=127.0.0.2 (say) lets runs on one machine each have their own port 5222.
        xmppHost = System.getProperty("standin.xmppHost", o.optString("xmppHost", "localhost"));
        JSONArray a = o.optJSONArray("campaigns");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            Campaign c = new Campaign(j.optString("account"), j.optString("service"), j.optString("package"));
            c.timezone = j.optString("timezone", "UTC");
            c.openingHours = j.optJSONObject("openingHours");
            c.encrypt = j.optBoolean("encrypt");
            c.caps = j.optJSONObject("caps");
            if (j.optJSONObject("config") != null) c.config = j.optJSONObject("config");
            campaigns.add(c);
        }
    }

    public synchronized Campaign addCampaign(Campaign c) {
        campaigns.add(c);
        return c;
    }

    public synchronized Campaign campaign(String account, String service) {
        for (Campaign c : campaigns) if (c.account.equals(account) && c.service.equals(service)) return c;
        return null;
    }

    public synchronized Contact contact(String id) {
        return contacts.get(id);
    }

    public synchronized Contact lastContact() {
        Contact last = null;
        for (Contact k : contacts.values()) last = k;
        return last;
    }

    /** Requests whose path ends with the given suffix (e.g. "/new_contact"), oldest first. */
    public synchronized List<Request> requests(String pathSuffix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) if (r.path.endsWith(pathSuffix)) out.add(r);
        return out;
    }

    /** The first request (oldest first) matching p, waiting up to timeoutMs; null on timeout. */
    public Request awaitRequest(Predicate<Request> p, long timeoutMs) throws InterruptedException {
        return await(timeoutMs, () -> {
            for (Request r : requests) if (p.test(r)) return r;
            return null;
        });
    }

    synchronized <T> T await(long timeoutMs, Supplier<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (T t = probe.get(); ; t = probe.get()) {
            long left = end - System.currentTimeMillis();
            if (t != null || left <= 0) return t;
            wait(left);
        }
    }

    // ---- state changes (callers hold the lock)

    synchronized void record(Request r) {
        requests.add(r);
        notifyAll();
        print("HTTP " + r.method + " " + r.path + (r.rawQuery != null ? "?" + r.rawQuery : "") + " -> " + r.status);
    }

    synchronized void record(FromVisitor v) {
        fromVisitor.add(v);
        notifyAll();
        print("< " + v);
    }

    void print(String line) {
        Consumer<String> p = printer;
        if (p != null) p.accept(line);
    }

    Contact newContact(Campaign c, String type, String vvcu, String customerExtId) {
        Contact k = new Contact(newId(), c, type, vvcu);
        k.customerExtId = customerExtId;
        if (c.encrypt) k.key = Crypto.newKey();
        // One conversation per customer (customer token) or else per visitor (x-vvc-u), per account.
        for (Contact o : contacts.values()) {
            if (o.campaign.account.equals(c.account) && (customerExtId != null ? customerExtId.equals(o.customerExtId)
                    : o.customerExtId == null && Objects.equals(vvcu, o.vvcu))) k.conversationId = o.conversationId;
        }
        if (k.conversationId == null) k.conversationId = newId();
        contacts.put(k.id, k);
        return k;
    }

    void closeContact(Contact k, String reason) {
        if (k.closed) return;
        k.closed = true;
        k.closeReason = reason;
        k.agent = null;
    }

    /** A transcript entry in the public v3 format; agent null = from the visitor. */
    JSONObject addEntry(Contact k, Agent agent, String id, long ts) {
        JSONObject e = json("_id", id, "agent", agent != null, "from_id", agent != null ? agent.id : k.vvcu,
                "ts", iso(ts), "delivered", "false", "read", "false");
        if (agent != null) {
            put(e, "from_nick", agent.nick);
            put(e, "from_avatar", agent.avatar);
        }
        k.transcript.add(e);
        return e;
    }

    /** Marks the entry with this id, sent by the agent (fromAgent) or the visitor, "delivered" or "read". */
    void mark(Contact k, String id, boolean fromAgent, String field) {
        for (JSONObject e : k.transcript) {
            if (e.optString("_id").equals(id) && e.optBoolean("agent") == fromAgent) {
                if (field.equals("read") && "false".equals(e.optString("delivered"))) put(e, "delivered", iso(now()));
                put(e, field, iso(now()));
            }
        }
    }

    /** The agent's line as a push (vvc, message, encrypted, nick) when the visitor is away and gave a push token. */
    void pushIfAway(Contact k, Agent a, String text, boolean encrypt) {
        String token = pushTokens.get(k.vvcu);
        if (token == null || xmpp.bound(k)) return;
        Push p = new Push(token);
        p.data.put("vvc", "true");
        p.data.put("message", encrypt ? Crypto.encrypt(text, k.key) : text);
        if (encrypt) p.data.put("encrypted", "true");
        p.data.put("nick", a.nick);
        pushes.add(p);
        print("push to " + token + ": " + p.data);
    }

    String storeFile(String name, String mime, byte[] bytes) {
        String id = newId();
        files.put(id, new StoredFile(name, mime, bytes));
        return "https://" + url() + "/files/" + id;
    }

    // ---- model

    public static final class Campaign {
        public final String account, service, pkg;
        public String timezone = "UTC";
        public JSONObject openingHours, caps;
        public JSONObject config = new JSONObject();
        public boolean encrypt;
        /** Agents online for this campaign, by id. */
        public final Map<String, Agent> online = new LinkedHashMap<>();

        public Campaign(String account, String service, String pkg) {
            this.account = account;
            this.service = service;
            this.pkg = pkg;
        }

        public boolean isOpen() {
            if (openingHours == null) return true;
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of(timezone));
            JSONArray ranges = openingHours.optJSONArray(
                    now.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ROOT));
            int m = now.getHour() * 60 + now.getMinute();
            for (int i = 0; ranges != null && i < ranges.length(); i++) {
                String[] r = ranges.optString(i).split("-");
                if (minutes(r[0]) <= m && m < minutes(r[1])) return true;
            }
            return false;
        }

        private static int minutes(String hhmm) {
            String[] p = hhmm.trim().split(":");
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        }
    }

    public static final class Agent {
        public final String id, nick, avatar;
        public final boolean bot;

        public Agent(String id, String nick, String avatar, boolean bot) {
            this.id = id;
            this.nick = nick;
            this.avatar = avatar;
            this.bot = bot;
        }
    }

    public static final class Contact {
        public final String id, type, vvcu;
        public final Campaign campaign;
        public final long created = now();
        public String vvct, nick, uri, key, conversationId, customerToken, customerExtId, contactColor, closeReason;
        /** The new_contact body as the SDK sent it. */
        public JSONObject body;
        public JSONArray data, survey;
        public boolean closed;
        /** The agent in the chat now (null before join, after leave); lastAgent stays for the history. */
        public Agent agent, lastAgent;
        /** Messages and attachments in the public v3 transcript format. */
        public final List<JSONObject> transcript = new ArrayList<>();
        /** Stanzas for the visitor waiting for its XMPP session. */
        final List<String> pending = new ArrayList<>();

        Contact(String id, Campaign campaign, String type, String vvcu) {
            this.id = id;
            this.campaign = campaign;
            this.type = type;
            this.vvcu = vvcu;
        }
    }

    /** One recorded HTTP request, with the status it was answered with. Header names are lower case. */
    public static final class Request {
        public final String method, path, rawQuery;
        public final Map<String, String> query, headers;
        public final byte[] body;
        public int status;

        Request(String method, String path, String rawQuery, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery;
            this.headers = headers;
            this.body = body;
            this.query = new LinkedHashMap<>();
            // Percent escapes are decoded; a '+' stays as sent.
            for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1).replace("+", "%2B"), UTF_8));
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String text() {
            return new String(body, UTF_8);
        }

        public JSONObject json() {
            return parse(text());
        }
    }

    /**
     * Something the visitor sent, as the agent sees it. kind: message (text, type, data = payload), typing
     * (text = chat state), received / displayed (id = acked message id), event (name, code, data, type = IQ type,
     * id = IQ id), result / error (IQ id), presence, upload (data = the attachment event), clear (text = reason),
     * online / offline (XMPP session bound / ended).
     */
    public static final class FromVisitor {
        public final String contactId, kind;
        public final long time = now();
        public String id, type, text, name, code, xml;
        public Object data;

        FromVisitor(String contactId, String kind) {
            this.contactId = contactId;
            this.kind = kind;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(contactId + " " + kind);
            for (String[] kv : new String[][] {{"id", id}, {"type", type}, {"name", name}, {"code", code}, {"text", text}})
                if (kv[1] != null && !kv[1].isEmpty()) b.append(' ').append(kv[0]).append('=').append(kv[1]);
            if (data != null) b.append(' ').append(data);
            return b.toString();
        }
    }

    /** A push for a visitor's device: its token and the data map. */
    public static final class Push {
        public final String token;
        public final Map<String, String> data = new LinkedHashMap<>();

        Push(String token) {
            this.token = token;
        }
    }

    static final class StoredFile {
        final String name, mime;
        final byte[] bytes;

        StoredFile(String name, String mime, byte[] bytes) {
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    // ---- helpers

    static long now() {
        return System.currentTimeMillis();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** ISO-8601 with milliseconds in UTC, as the SDK parses it. */
    static String iso(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(millis));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            if (value != null) o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String s) {
        Object o = parseAny(s);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    /** A JSONObject or JSONArray when s is one, else s itself. */
    static Object parseAny(String s) {
        try {
            String t = s == null ? "" : s.trim();
            if (t.startsWith("{")) return new JSONObject(t);
            if (t.startsWith("[")) return new JSONArray(t);
        } catch (Exception e) {
            // not JSON
        }
        return s;
    }

    /** The customer external id ("id" of the payload) of a customer token "header.payload.signature". */
    static String customerId(String token) {
        String[] p = token == null ? new String[0] : token.split("\\.");
        if (p.length != 3) return null;
        try {
            JSONObject payload = parse(new String(Base64.getUrlDecoder().decode(p[1]), UTF_8));
            return payload == null ? null : payload.optString("id", null);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, "standin-" + name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void quietly(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Exception e) {
            // closing anyway
        }
    }
}

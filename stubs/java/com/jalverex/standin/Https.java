// Stand-in for the chat back end's HTTPS REST API (mobile API, public v3 API, file downloads); not the real server.
package com.jalverex.standin;

import static com.jalverex.standin.StandIn.json;
import static com.jalverex.standin.StandIn.put;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.jalverex.standin.StandIn.Campaign;
import com.jalverex.standin.StandIn.Contact;
import com.jalverex.standin.StandIn.FromVisitor;
import com.jalverex.standin.StandIn.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mobile API {@code /a/<account>/api/mobile/<service>/<endpoint>}: config, state, log, new_contact, clear,
 * set_token, clear_token, storeSurvey, attach. Public v3 API {@code /a/<account>/api/v3/public/conversations[/<conv>/transcript/<cid>]}.
 * Uploaded files: {@code GET /files/<id>}. Unknown campaign 404, wrong x-vvc-sig 401, closed hours 412.
 */
final class Https {
    private final StandIn s;
    final HttpsServer server;

    Https(StandIn s, int port, String keyStore) throws Exception {
        this.s = s;
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-https");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, Object body, String type) {
            this.status = status;
            this.body = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
            this.type = type;
        }
    }

    private static Reply ok(Object json) {
        return new Reply(200, json, "application/json; charset=utf-8");
    }

    private static Reply error(int status, Object json) {
        return new Reply(status, json instanceof String ? json("error", json) : json, "application/json; charset=utf-8");
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(",", v)));
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), headers, ex.getRequestBody().readAllBytes());
            Reply reply;
            synchronized (s) {
                try {
                    reply = route(r);
                } catch (RuntimeException e) {
                    reply = error(500, e.toString());
                }
                r.status = reply.status;
                s.record(r);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        } catch (Exception e) {
            s.print("HTTP exchange failed: " + e);
        } finally {
            ex.close();
        }
    }

    private Reply route(Request r) {
        String[] p = r.path.split("/");
        if (p.length == 3 && p[1].equals("files") && r.method.equals("GET")) {
            StandIn.StoredFile f = s.files.get(p[2]);
            return f == null ? error(404, "no such file") : new Reply(200, f.bytes, f.mime);
        }
        if (p.length >= 6 && p[1].equals("a") && p[3].equals("api")) {
            if (p[4].equals("mobile") && p.length == 7) return mobile(r, p[2], p[5], p[6]);
            if (p[4].equals("v3") && p[5].equals("public")) return v3(r, p[2], Arrays.copyOfRange(p, 6, p.length));
        }
        return error(404, "no such endpoint");
    }

    /** x-vvc-sig = "<millis>/" + md5hex(package + service + millis), as the SDK computes it. */
    private static boolean signed(Request r, Campaign c) {
        String sig = r.header("x-vvc-sig");
        int i = sig == null ? -1 : sig.indexOf('/');
        return i > 0 && md5(c.pkg + c.service + sig.substring(0, i)).equals(sig.substring(i + 1));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject hours(Campaign c) {
        return json("openingHours", c.openingHours, "timezone", c.timezone);
    }

    private Reply mobile(Request r, String account, String service, String endpoint) {
        Campaign c = s.campaign(account, service);
        if (c == null) return error(404, "campaign not found");
        if (!signed(r, c)) return error(401, "x-vvc-sig does not match the campaign's package");
        String vvcu = r.header("x-vvc-u");
        JSONObject body = r.json();
        switch (endpoint) {
            case "config": {
                if (!c.isOpen()) return error(412, json("error", "closed", "data", hours(c)));
                JSONObject out = StandIn.parse(c.config.toString());
                JSONObject cfg = out.optJSONObject("cfg");
                if (cfg == null) put(out, "cfg", cfg = new JSONObject());
                put(cfg, "openingHours", c.openingHours);
                put(cfg, "timezone", c.timezone);
                put(out, "xmppHost", s.xmppHost);
                Contact k = s.contacts.get(r.query.get("cid"));
                if (k != null && k.campaign == c && !k.closed && Objects.equals(k.vvcu, vvcu)) put(out, "resume", true);
                return ok(out);
            }
            case "state":
                return ok(json("chat", c.online.size()));
            case "log":
                s.sideTab.put(vvcu, r.query.get("ev"));
                return ok(json());
            case "new_contact":
                if (!c.isOpen()) return error(412, json("error", "closed", "data", hours(c)));
                return body == null ? error(400, "JSON body expected") : newContact(r, c, body);
            case "clear": {
                Contact k = s.contacts.get(r.query.get("cid"));
                if (k == null || k.campaign != c) return error(404, "no such contact");
                String reason = r.query.getOrDefault("reason", "close");
                s.closeContact(k, reason);
                FromVisitor v = new FromVisitor(k.id, "clear");
                v.text = reason;
                s.record(v);
                return ok(json());
            }
            case "set_token":
                if (body == null || body.optString("token", null) == null) return error(400, "token expected");
                s.pushTokens.put(vvcu, body.optString("token"));
                return ok(json());
            case "clear_token":
                s.pushTokens.remove(vvcu);
                return ok(json());
            case "storeSurvey": {
                if (body == null) return error(400, "JSON body expected");
                String cid = body.optString("cid", null);
                Contact k = s.contacts.get(cid);
                if (cid != null && (k == null || k.campaign != c)) return error(404, "no such contact");
                Object data = body.opt("data") instanceof String ? StandIn.parseAny(body.optString("data")) : body.opt("data");
                if (k != null) k.survey = data instanceof JSONArray ? (JSONArray) data : null;
                s.surveys.add(json("cid", cid, "vvcu", vvcu, "data", data));
                return ok(json());
            }
            case "attach":
                return attach(r, c, vvcu);
            default:
                return error(404, "no such endpoint");
        }
    }

    private Reply newContact(Request r, Campaign c, JSONObject b) {
        String token = b.optString("customerToken", null);
        String customer = StandIn.customerId(token);
        if (token != null && customer == null) return error(401, "customerToken has no customer id");
        Contact k = s.newContact(c, b.optString("type", "chat"), r.header("x-vvc-u"), customer);
        k.body = b;
        k.vvct = r.header("x-vvc-t");
        k.nick = b.optString("nick", null);
        k.uri = b.optString("uri", null);
        k.customerToken = token;
        Object data = b.opt("data") instanceof String ? StandIn.parseAny(b.optString("data")) : b.opt("data");
        k.data = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
        JSONObject color = StandIn.parse(b.optString("contact_color", null));
        k.contactColor = color != null ? color.optString("color", null) : null;
        JSONObject out = json("id", k.id, "host", s.xmppHost, "conv_id", k.conversationId, "type", k.type);
        put(out, "key", k.key);
        put(out, "cust_ext_id", customer);
        return ok(out);
    }

    /** Stores the multipart "file" part, then pushes the attachment event (same meta.ref) to the visitor. */
    private Reply attach(Request r, Campaign c, String vvcu) {
        Contact k = s.contacts.get(r.query.get("cid"));
        if (k == null || k.campaign != c || k.closed) return error(404, "no such open contact");
        if (!Objects.equals(k.vvcu, vvcu)) return error(401, "x-vvc-u is not this contact's visitor");
        String type = r.header("content-type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return error(400, "multipart/form-data expected");
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = r.body, delimiter = ("--" + boundary).getBytes(UTF_8);
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int next = indexOf(body, delimiter, at + delimiter.length);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF_8), at);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, at, headEnd - at, UTF_8);
            String name = attr(head, "filename"), mime = "application/octet-stream";
            for (String line : head.split("\r\n"))
                if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) mime = line.substring(13).trim();
            if ("file".equals(attr(head, "name")) && name != null) {
                byte[] bytes = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)); // drop CRLF
                JSONObject meta = json("ref", r.query.get("ref"), "originalName", name, "mimetype", mime,
                        "desc", r.query.get("desc"));
                JSONObject event = s.console().attachment(k, null, s.storeFile(name, mime, bytes), meta);
                FromVisitor v = new FromVisitor(k.id, "upload");
                v.id = event.optString("_id");
                v.data = event;
                s.record(v);
                return ok(json("_id", event.optString("_id"), "url", event.optString("url")));
            }
            at = next;
        }
        return error(400, "no file part");
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) i = head.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int start = i + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Reply v3(Request r, String account, String[] rest) {
        boolean known = false, signed = false;
        for (Campaign c : s.campaigns) {
            if (!c.account.equals(account)) continue;
            known = true;
            signed |= signed(r, c);
        }
        if (!known) return error(404, "account not found");
        if (!signed) return error(401, "x-vvc-sig does not match a campaign's package");
        String customer = StandIn.customerId(r.query.get("tok"));
        if (customer == null) return error(401, "tok is not a customer token");
        if (rest.length == 1 && rest[0].equals("conversations")) return ok(conversations(account, customer));
        if (rest.length == 4 && rest[0].equals("conversations") && rest[2].equals("transcript")) {
            Contact k = s.contacts.get(rest[3]);
            if (k == null || !k.campaign.account.equals(account) || !rest[1].equals(k.conversationId)
                    || !customer.equals(k.customerExtId)) return error(404, "no such transcript");
            return ok(new JSONArray(k.transcript));
        }
        return error(404, "no such endpoint");
    }

    /** The customer's chat conversations, newest first: open contact as currentContact, closed ones newest first. */
    private JSONArray conversations(String account, String customer) {
        Map<String, List<Contact>> byConversation = new LinkedHashMap<>();
        for (Contact k : s.contacts.values()) {
            if (k.campaign.account.equals(account) && customer.equals(k.customerExtId) && "chat".equals(k.type))
                byConversation.computeIfAbsent(k.conversationId, x -> new ArrayList<>()).add(k);
        }
        List<List<Contact>> all = new ArrayList<>(byConversation.values());
        all.sort((a, b) -> Long.compare(b.get(b.size() - 1).created, a.get(a.size() - 1).created));
        JSONArray out = new JSONArray();
        for (List<Contact> contacts : all) {
            JSONObject conversation = json("_id", contacts.get(0).conversationId, "campaignId", contacts.get(0).campaign.service);
            JSONArray previous = new JSONArray();
            for (int i = contacts.size() - 1; i >= 0; i--) {
                Contact k = contacts.get(i);
                JSONObject info = json("id", k.id, "ts", StandIn.iso(k.created), "vvcu", k.vvcu, "cust_ext_id", k.customerExtId);
                if (k.lastAgent != null)
                    put(info, "agentInfo", json("nick", k.lastAgent.nick, "avatar", k.lastAgent.avatar, "bot", k.lastAgent.bot));
                if (!k.closed) {
                    put(conversation, "currentContact", info);
                    continue;
                }
                if (previous.length() == 0) {
                    int unread = 0;
                    for (JSONObject e : k.transcript) if (e.optBoolean("agent") && "false".equals(e.optString("read"))) unread++;
                    put(info, "unread", json("visitor", unread));
                }
                previous.put(info);
            }
            put(conversation, "previousContacts", previous);
            out.put(conversation);
        }
        return out;
    }
}

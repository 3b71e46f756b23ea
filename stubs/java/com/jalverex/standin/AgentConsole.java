// Stand-in for the chat back end's agent console (agents online, join, type, say, receipts, events, bot messages, files, transfer); not the real server.
package com.jalverex.standin;

import static com.jalverex.standin.StandIn.esc;
import static com.jalverex.standin.StandIn.json;
import static com.jalverex.standin.StandIn.put;

import com.jalverex.standin.StandIn.Agent;
import com.jalverex.standin.StandIn.Campaign;
import com.jalverex.standin.StandIn.Contact;
import com.jalverex.standin.StandIn.FromVisitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * What agents do, as Java calls (tests) or typed lines (a process; {@link #run}). Nothing is said unless a caller
 * says it. Line grammar (cid "." = the latest contact):
 * <pre>
 * campaign ACCOUNT SERVICE                 select the campaign for online/offline (default: the first one)
 * online AGENT [NICK] [AVATAR_URL] [bot]   agent online for the campaign (state answers {"chat": agents online})
 * offline AGENT
 * contacts                                 list the contacts
 * join CID AGENT                           the agent joins the chat (presence with nick and avatar)
 * leave CID                                the agent leaves (unavailable presence); the contact is closed
 * typing CID on|off                        chat state composing / paused
 * say CID TEXT...                          a line, encrypted when the contact has a key (a push if the visitor is away)
 * sayplain CID TEXT...                     a line, never encrypted
 * ack CID received|displayed MESSAGE_ID    delivery / read receipt for a visitor message
 * event CID NAME [code=C] [ATTR=V]... [JSON]   a Jalverex IQ event: question, custom, key, geo, autogeo (freq=S),
 *                                          screenshot, screenshotended, attachment, transferred, ...
 * bot CID JSON                             a bot message: {"body", "template": {...}, "quick_replies": [...]}
 * file CID PATH [MIME]                     the agent sends a file (stored, served, pushed as an attachment event)
 * transfer CID                             the chat moves to a new contact id (transferred event); join that one
 * show CID                                 what the visitor sent
 * quit
 * </pre>
 */
public final class AgentConsole {
    private final StandIn s;
    private Campaign selected;

    AgentConsole(StandIn s) {
        this.s = s;
    }

    // ---- agents

    public void online(String account, String service, String agentId, String nick, String avatar, boolean bot) {
        synchronized (s) {
            campaign(account, service).online.put(agentId, new Agent(agentId, nick != null ? nick : agentId, avatar, bot));
        }
    }

    public void offline(String account, String service, String agentId) {
        synchronized (s) {
            campaign(account, service).online.remove(agentId);
        }
    }

    /** The agent (online for the contact's campaign) joins the chat: presence with nick and avatar. */
    public void join(String cid, String agentId) {
        synchronized (s) {
            Contact k = open(cid);
            Agent a = k.campaign.online.get(agentId);
            if (a == null) throw new IllegalArgumentException("agent " + agentId + " is not online for the campaign");
            k.agent = a;
            k.lastAgent = a;
            s.xmpp.deliver(k, presence(s, a, true));
        }
    }

    /** The agent leaves: unavailable presence (the SDK ends the chat); the contact is closed. */
    public void leave(String cid) {
        synchronized (s) {
            Contact k = open(cid);
            s.xmpp.deliver(k, presence(s, agent(k), false));
            s.closeContact(k, "agent");
        }
    }

    static String presence(StandIn s, Agent a, boolean available) {
        if (!available) return "<presence type='unavailable' from='" + jid(s, a) + "'/>";
        return "<presence from='" + jid(s, a) + "'><nick xmlns='http://jabber.org/protocol/nick'>" + esc(a.nick) + "</nick>"
                + (a.avatar != null ? "<avatar xmlns='http://jalverex.org/xmpp/avatar' uri='" + esc(a.avatar) + "'/>" : "")
                + "</presence>";
    }

    private static String jid(StandIn s, Agent a) {
        return esc(a.id + "@" + s.xmppHost);
    }

    // ---- chat

    public void typing(String cid, boolean composing) {
        synchronized (s) {
            Contact k = open(cid);
            s.xmpp.deliver(k, "<message type='chat' id='" + StandIn.newId() + "' from='" + jid(s, agent(k)) + "'><"
                    + (composing ? "composing" : "paused") + " xmlns='http://jabber.org/protocol/chatstates'/></message>");
        }
    }

    /** A line from the agent that asks for a delivery receipt, encrypted when the contact has a key (a push too, when the visitor is away). Returns the message id. */
    public String say(String cid, String text) {
        return say(cid, text, true);
    }

    public String say(String cid, String text, boolean encryptIfKey) {
        synchronized (s) {
            Contact k = open(cid);
            Agent a = agent(k);
            String id = StandIn.newId();
            long ts = StandIn.now();
            boolean encrypt = encryptIfKey && k.key != null;
            JSONObject e = s.addEntry(k, a, id, ts);
            put(e, "code", "message");
            put(e, "type", "text");
            put(e, "body", text);
            s.xmpp.deliver(k, "<message type='chat' id='" + id + "' from='" + jid(s, a) + "'><body>"
                    + esc(encrypt ? Crypto.encrypt(text, k.key) : text) + "</body>"
                    + (encrypt ? "<encrypted encrypted='true'>true</encrypted>" : "") + "<ts>" + ts + "</ts>"
                    + "<request xmlns='urn:xmpp:receipts'/></message>");
            s.pushIfAway(k, a, text, encrypt);
            return id;
        }
    }

    /**
     * A bot message, as the SDK reads one: its transcript entry (the given JSON with code "message", type "text",
     * agent, from_id, from_nick, from_avatar, is_bot true filled in when absent) rides in a
     * {@code <json xmlns='urn:xmpp:json:0'>} child, its "body" also in {@code <body>}; with a key the body is
     * encrypted and flagged, and the JSON's paths are encrypted as event data. Returns the message id.
     */
    public String bot(String cid, JSONObject botJson) {
        synchronized (s) {
            Contact k = open(cid);
            Agent a = agent(k);
            String id = StandIn.newId();
            long ts = StandIn.now();
            JSONObject e = s.addEntry(k, a, id, ts);
            for (String key : iterable(botJson)) put(e, key, botJson.opt(key));
            for (Object[] kv : new Object[][] {{"code", "message"}, {"type", "text"}, {"is_bot", true}})
                if (!e.has((String) kv[0])) put(e, (String) kv[0], kv[1]);
            boolean encrypt = k.key != null;
            JSONObject sent = StandIn.parse(e.toString());
            if (encrypt) sent = Crypto.encryptJSON(sent, k.key);
            s.xmpp.deliver(k, "<message type='chat' id='" + id + "' from='" + jid(s, a) + "'>"
                    + (e.has("body") ? "<body>" + esc(encrypt ? Crypto.encrypt(e.optString("body"), k.key) : e.optString("body")) + "</body>" : "")
                    + (encrypt ? "<encrypted encrypted='true'>true</encrypted>" : "")
                    + "<json xmlns='urn:xmpp:json:0'>" + esc(sent.toString()) + "</json><ts>" + ts + "</ts></message>");
            return id;
        }
    }

    private static Iterable<String> iterable(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    /** A delivery (read false) or read receipt for the visitor's message with this id. */
    public void ack(String cid, String messageId, boolean read) {
        synchronized (s) {
            Contact k = contact(cid);
            String from = jid(s, agent(k));
            s.mark(k, messageId, false, read ? "read" : "delivered");
            s.xmpp.deliver(k, read
                    ? "<message type='chat' id='" + StandIn.newId() + "' from='" + from + "'><displayed xmlns='urn:xmpp:chat-markers:0' id='" + esc(messageId) + "'/></message>"
                    : "<message id='" + StandIn.newId() + "' from='" + from + "'><received xmlns='urn:xmpp:receipts' id='" + esc(messageId) + "'/></message>");
        }
    }

    // ---- events

    /**
     * A Jalverex event, IQ set: {@code <event xmlns='http://jalverex.org/xmpp' type=NAME [code=CODE] [ATTR=V...]>
     * <json xmlns='urn:xmpp:json:0'>DATA</json></event>} from the agent in the chat (or the server). A "key"
     * event gives the contact its key when it has none. Returns the IQ id (the visitor's answers carry it).
     */
    public String event(String cid, String name, String code, Map<String, String> attrs, Object data) {
        synchronized (s) {
            return event(contact(cid), name, code, attrs, data);
        }
    }

    String event(Contact k, String name, String code, Map<String, String> attrs, Object data) {
        if ("key".equals(name) && k.key == null && data instanceof JSONObject) k.key = ((JSONObject) data).optString("key", null);
        String id = StandIn.newId();
        StringBuilder x = new StringBuilder("<iq type='set' id='" + id + "' from='"
                + (k.agent != null ? jid(s, k.agent) : esc(s.xmppHost)) + "'><event xmlns='" + Xmpp.JALVEREX + "' type='" + esc(name) + "'");
        if (code != null) x.append(" code='").append(esc(code)).append("'");
        if (attrs != null) attrs.forEach((a, v) -> x.append(' ').append(a).append("='").append(esc(v)).append("'"));
        x.append("><json xmlns='urn:xmpp:json:0'>").append(esc(data == null ? "{}" : data.toString())).append("</json></event></iq>");
        s.xmpp.deliver(k, x.toString());
        return id;
    }

    /** The agent sends a file: stored, served by URL, added to the transcript, pushed as an attachment event. */
    public String sendFile(String cid, String name, String mime, byte[] bytes) {
        synchronized (s) {
            Contact k = open(cid);
            Agent a = agent(k);
            JSONObject meta = json("ref", StandIn.newId(), "originalName", name, "mimetype", mime);
            return attachment(k, a, s.storeFile(name, mime, bytes), meta).optString("_id");
        }
    }

    /** Adds the attachment to the transcript and pushes the attachment event (encrypted when the contact has a key). */
    JSONObject attachment(Contact k, Agent a, String url, JSONObject meta) {
        String id = StandIn.newId();
        JSONObject e = s.addEntry(k, a, id, StandIn.now());
        put(e, "type", "attachment");
        put(e, "code", "attachment");
        put(e, "url", url);
        put(e, "meta", meta);
        JSONObject data = json("_id", id, "id", k.id, "agent", a != null, "type", "attachment", "url", url, "meta", meta);
        if (a != null) {
            put(data, "from_id", a.id);
            put(data, "from_avatar", a.avatar);
        }
        JSONObject sent = StandIn.parse(data.toString());
        event(k, "attachment", null, null, k.key != null ? Crypto.encryptJSON(sent, k.key) : sent);
        return data;
    }

    /** The chat moves to a new contact (same visitor, key, conversation): transferred {old_id, new_id}. Returns the new id. */
    public String transfer(String cid) {
        synchronized (s) {
            Contact old = open(cid);
            Contact n = s.newContact(old.campaign, old.type, old.vvcu, old.customerExtId);
            n.key = old.key;
            n.conversationId = old.conversationId;
            n.nick = old.nick;
            n.data = old.data;
            n.vvct = old.vvct;
            n.customerToken = old.customerToken;
            event(old, "transferred", null, null, json("old_id", old.id, "new_id", n.id));
            s.xmpp.rekey(old, n);
            s.closeContact(old, "transfer");
            return n.id;
        }
    }

    // ---- what the visitor sent

    public List<FromVisitor> fromVisitor(String cid) {
        synchronized (s) {
            List<FromVisitor> out = new ArrayList<>();
            for (FromVisitor v : s.fromVisitor) if (cid == null || cid.equals(v.contactId)) out.add(v);
            return out;
        }
    }

    /** The first (oldest) record from this contact's visitor (cid null = any) matching p, waiting up to timeoutMs; null on timeout. */
    public FromVisitor awaitFromVisitor(String cid, Predicate<FromVisitor> p, long timeoutMs) throws InterruptedException {
        return s.await(timeoutMs, () -> {
            for (FromVisitor v : s.fromVisitor) if ((cid == null || cid.equals(v.contactId)) && p.test(v)) return v;
            return null;
        });
    }

    public FromVisitor awaitFromVisitor(String cid, String kind, long timeoutMs) throws InterruptedException {
        return awaitFromVisitor(cid, v -> v.kind.equals(kind), timeoutMs);
    }

    // ---- look-ups

    private Campaign campaign(String account, String service) {
        Campaign c = s.campaign(account, service);
        if (c == null) throw new IllegalArgumentException("no campaign " + account + "/" + service);
        return c;
    }

    private Contact contact(String cid) {
        Contact k = ".".equals(cid) ? s.lastContact() : s.contacts.get(cid);
        if (k == null) throw new IllegalArgumentException("no contact " + cid);
        return k;
    }

    private Contact open(String cid) {
        Contact k = contact(cid);
        if (k.closed) throw new IllegalStateException("contact " + k.id + " is closed (" + k.closeReason + ")");
        return k;
    }

    private static Agent agent(Contact k) {
        if (k.agent == null) throw new IllegalStateException("no agent in the chat of " + k.id);
        return k.agent;
    }

    // ---- typed lines

    /** Reads lines until "quit" (returns true) or the end of the input (false). */
    public boolean run(InputStream in, PrintStream out) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.trim().equals("quit")) return true;
            try {
                String answer = line(line);
                if (!answer.isEmpty()) out.println(answer);
            } catch (Exception e) {
                out.println("error: " + e.getMessage());
            }
        }
        return false;
    }

    /** Runs one console line; returns what to print. */
    public String line(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        if (selected == null && !s.campaigns.isEmpty()) selected = s.campaigns.get(0);
        String cid = w.length > 1 && w[1].equals(".") && s.lastContact() != null ? s.lastContact().id : w.length > 1 ? w[1] : null;
        switch (w[0]) {
            case "":
                return "";
            case "campaign":
                selected = campaign(w[1], w[2]);
                return "campaign " + selected.account + " " + selected.service;
            case "online":
                online(selected.account, selected.service, w[1], w.length > 2 ? w[2] : null, w.length > 3 ? w[3] : null,
                        w.length > 4 && w[4].equals("bot"));
                return selected.online.size() + " agent(s) online for " + selected.account + " " + selected.service;
            case "offline":
                offline(selected.account, selected.service, w[1]);
                return selected.online.size() + " agent(s) online for " + selected.account + " " + selected.service;
            case "contacts": {
                StringBuilder b = new StringBuilder();
                synchronized (s) {
                    for (Contact k : s.contacts.values()) {
                        b.append(k.id).append(' ').append(k.type).append(' ').append(k.campaign.account).append('/')
                                .append(k.campaign.service).append(k.closed ? " closed (" + k.closeReason + ")" : " open")
                                .append(k.agent != null ? " agent " + k.agent.id : "").append(k.key != null ? " key" : "").append('\n');
                    }
                }
                return b.length() == 0 ? "no contacts" : b.toString().trim();
            }
            case "join":
                join(cid, w[2]);
                return "ok";
            case "leave":
                leave(cid);
                return "ok";
            case "typing":
                typing(cid, !(w.length > 2 && w[2].equals("off")));
                return "ok";
            case "say":
            case "sayplain":
                return "message " + say(cid, rest(line, 2), w[0].equals("say"));
            case "ack":
                ack(cid, w[3], w[2].equals("displayed"));
                return "ok";
            case "event": {
                String code = null, rest = rest(line, 3);
                Map<String, String> attrs = new LinkedHashMap<>();
                while (!rest.isEmpty() && !rest.startsWith("{") && !rest.startsWith("[")) {
                    String kv = rest.split("\\s+")[0];
                    int eq = kv.indexOf('=');
                    if (eq < 0) throw new IllegalArgumentException("ATTR=VALUE or JSON expected: " + kv);
                    if (kv.startsWith("code=")) code = kv.substring(5);
                    else attrs.put(kv.substring(0, eq), kv.substring(eq + 1));
                    rest = rest(rest, 1);
                }
                return "iq " + event(cid, w[2], code, attrs, rest.isEmpty() ? null : StandIn.parseAny(rest));
            }
            case "bot":
                return "message " + bot(cid, StandIn.parse(rest(line, 2)));
            case "file": {
                String path = w[2];
                String mime = w.length > 3 ? w[3] : Files.probeContentType(Paths.get(path));
                return "attachment " + sendFile(cid, Paths.get(path).getFileName().toString(),
                        mime != null ? mime : "application/octet-stream", Files.readAllBytes(Paths.get(path)));
            }
            case "transfer":
                return "new contact " + transfer(cid);
            case "show": {
                StringBuilder b = new StringBuilder();
                for (FromVisitor v : fromVisitor(contact(cid).id)) b.append(v).append('\n');
                return b.toString().trim();
            }
            case "help":
                return "campaign A S | online AGENT [NICK] [AVATAR] [bot] | offline AGENT | contacts | join CID AGENT | leave CID"
                        + " | typing CID on|off | say CID TEXT | sayplain CID TEXT | ack CID received|displayed ID"
                        + " | event CID NAME [code=C] [ATTR=V]... [JSON] | bot CID JSON | file CID PATH [MIME] | transfer CID"
                        + " | show CID | quit   (CID . = latest contact)";
            default:
                return "unknown command " + w[0] + " (help)";
        }
    }

    /** The line after its first n words. */
    private static String rest(String line, int n) {
        String r = line.trim();
        for (int i = 0; i < n; i++) {
            int sp = r.indexOf(' ');
            r = sp < 0 ? "" : r.substring(sp).trim();
        }
        return r;
    }
}

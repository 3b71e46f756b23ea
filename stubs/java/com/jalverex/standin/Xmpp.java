// Stand-in for the chat back end's XMPP chat server (plain TCP, SASL PLAIN, bind, ping, routing to the agent); not the real server.
package com.jalverex.standin;

import static com.jalverex.standin.StandIn.esc;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.jalverex.standin.StandIn.Contact;
import com.jalverex.standin.StandIn.FromVisitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One session per visitor connection: stream, SASL PLAIN (user "<x-vvc-u>|...", password = an open chat
 * contact's id), resource bind, then stanzas. Client stanzas carry no "to": they go to the contact's agent
 * (recorded as {@link FromVisitor}); get/set IQs are answered with a result. Stanzas for a contact without a
 * session wait until it binds; on bind the agent in the chat is announced again.
 */
final class Xmpp {
    static final String JALVEREX = "http://jalverex.org/xmpp";
    private final StandIn s;
    private final ServerSocket server;
    private final Thread acceptor;
    /** Contact id -> bound session (guarded by s). */
    private final Map<String, Session> sessions = new HashMap<>();

    Xmpp(StandIn s, int port) throws IOException {
        this.s = s;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(s.xmppHost), port), 50);
        acceptor = StandIn.daemon("xmpp", () -> {
            while (!server.isClosed()) {
                try {
                    Socket so = server.accept();
                    StandIn.daemon("xmpp-" + so.getPort(), new Session(so));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    void close() {
        StandIn.quietly(server);
        // The port is free only once the accepting thread has left accept().
        try {
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (s) {
            for (Session se : new ArrayList<>(sessions.values())) StandIn.quietly(se.socket);
        }
    }

    /** Sends a stanza (built without "to") to the contact's visitor, or keeps it until the visitor binds. */
    void deliver(Contact k, String stanza) {
        Session se = sessions.get(k.id);
        if (se != null) se.send(se.addressed(stanza));
        else k.pending.add(stanza);
    }

    /** Whether the contact's visitor has a bound session. */
    boolean bound(Contact k) {
        return sessions.containsKey(k.id);
    }

    /** After a transfer the visitor's session and waiting stanzas belong to the new contact. */
    void rekey(Contact from, Contact to) {
        Session se = sessions.remove(from.id);
        if (se != null) {
            se.contact = to;
            sessions.put(to.id, se);
        }
        to.pending.addAll(from.pending);
        from.pending.clear();
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(); // namespace-unaware: xmlns is an attribute
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler());
        return b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** The first child element with this name (or, name null, with this xmlns). */
    private static Element child(Element e, String name, String xmlns) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))
                    && (xmlns == null || xmlns.equals(((Element) n).getAttribute("xmlns")))) return (Element) n;
        }
        return null;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private final class Session implements Runnable {
        final Socket socket;
        private final Reader in;
        private final Writer out;
        Contact contact;
        String user, jid, domain;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
        }

        @Override
        public void run() {
            try {
                for (String unit; (unit = next()) != null && !unit.startsWith("</stream:stream"); ) {
                    if (unit.startsWith("<stream:stream")) open(unit);
                    else synchronized (s) {
                        stanza(parse(unit), unit);
                    }
                }
                send("</stream:stream>");
            } catch (Exception e) {
                s.print("XMPP session ended: " + e);
            } finally {
                StandIn.quietly(socket);
                synchronized (s) {
                    if (contact != null && sessions.get(contact.id) == this) {
                        sessions.remove(contact.id);
                        s.record(new FromVisitor(contact.id, "offline"));
                    }
                }
            }
        }

        /**
         * The next stream open tag, stream close tag or complete top-level stanza, by counting tags (quotes
         * in attribute values respected); null at the end of the stream.
         */
        private String next() throws IOException {
            StringBuilder unit = new StringBuilder();
            int depth = 0;
            for (int c; (c = in.read()) >= 0; ) {
                if (c != '<') {
                    if (depth > 0) unit.append((char) c);
                    continue;
                }
                StringBuilder tag = new StringBuilder("<");
                for (char quote = 0; ; ) {
                    int t = in.read();
                    if (t < 0) return null;
                    tag.append((char) t);
                    if (quote != 0) {
                        if (t == quote) quote = 0;
                    } else if (t == '"' || t == '\'') {
                        quote = (char) t;
                    } else if (t == '>') {
                        break;
                    }
                }
                String g = tag.toString();
                // Processing instructions, comments and declarations inside the stream are
                // silently dropped here, whereas RFC 6120 forbids them in XMPP streams and has a
                // server close the stream with a restricted-xml stream error.
                if (g.startsWith("<?") || g.startsWith("<!")) continue;
                if (depth == 0 && (g.startsWith("<stream:stream") || g.startsWith("</stream:stream"))) return g;
                unit.append(g);
                if (g.startsWith("</")) depth--;
                else if (!g.endsWith("/>")) depth++;
                if (depth == 0) return unit.toString();
            }
            return null;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                StandIn.quietly(socket);
            }
        }

        String addressed(String stanza) {
            int sp = stanza.indexOf(' ');
            return stanza.substring(0, sp) + " to='" + esc(jid) + "'" + stanza.substring(sp);
        }

        private void open(String tag) {
            Matcher to = Pattern.compile("\\sto=['\"]([^'\"]*)['\"]").matcher(tag);
            domain = to.find() ? to.group(1) : s.xmppHost;
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='" + StandIn.newId() + "' from='" + esc(domain) + "' version='1.0' xml:lang='en'><stream:features>"
                    + (user == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>") + "</stream:features>");
        }

        private void stanza(Element e, String xml) {
            String name = e.getNodeName();
            if (user == null) {
                if (name.equals("auth")) auth(e);
                return;
            }
            if (name.equals("iq")) iq(e, xml);
            else if (jid == null) return;
            else if (name.equals("message")) message(e, xml);
            else if (name.equals("presence")) s.record(visitor("presence", attr(e, "id"), attr(e, "type"), xml));
        }

        private void auth(Element e) {
            String[] p = new String(Base64.getMimeDecoder().decode(e.getTextContent().trim()), UTF_8).split("\0", -1);
            Contact k = p.length == 3 ? s.contacts.get(p[2]) : null;
            if ("PLAIN".equals(attr(e, "mechanism")) && k != null && "chat".equals(k.type) && !k.closed
                    && p[1].startsWith(k.vvcu + "|")) {
                user = p[1];
                contact = k;
                send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            } else {
                send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            }
        }

        private void iq(Element e, String xml) {
            String id = attr(e, "id"), type = attr(e, "type");
            Element c = child(e, null, null);
            boolean request = "get".equals(type) || "set".equals(type);
            if (request && c != null && c.getNodeName().equals("bind")) {
                bind(id, c);
                return;
            }
            // Every get or set request gets an empty result here, whatever its namespace or
            // addressee; under RFC 6120 a server answers a request in a namespace it does not
            // support with a service-unavailable error instead.
            if (request) { // an empty result; a roster request gets the empty roster
                boolean roster = c != null && "jabber:iq:roster".equals(c.getAttribute("xmlns"));
                send("<iq type='result' id='" + esc(String.valueOf(id)) + "'"
                        + (attr(e, "to") != null ? " from='" + esc(attr(e, "to")) + "'" : "")
                        + (roster ? "><query xmlns='jabber:iq:roster'/></iq>" : "/>"));
            }
            if (jid == null) return;
            if (c != null && JALVEREX.equals(c.getAttribute("xmlns"))) event(id, type, c, xml);
            else if (!request) s.record(visitor(type, id, null, xml));
        }

        private void bind(String id, Element c) {
            Element r = child(c, "resource", null);
            jid = user + "@" + domain + "/" + (r != null ? r.getTextContent().trim() : StandIn.newId());
            Session old = sessions.put(contact.id, this);
            if (old != null && old != this) StandIn.quietly(old.socket);
            send("<iq type='result' id='" + esc(id) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                    + esc(jid) + "</jid></bind></iq>");
            s.record(new FromVisitor(contact.id, "online"));
            if (contact.agent != null) send(addressed(AgentConsole.presence(s, contact.agent, true)));
            for (String stanza : contact.pending) send(addressed(stanza));
            contact.pending.clear();
        }

        private void message(Element e, String xml) {
            String id = attr(e, "id");
            Element state = child(e, null, "http://jabber.org/protocol/chatstates");
            Element receipt = child(e, "received", "urn:xmpp:receipts");
            Element displayed = child(e, "displayed", "urn:xmpp:chat-markers:0");
            if (state != null) {
                FromVisitor v = visitor("typing", id, null, xml);
                v.text = state.getNodeName();
                s.record(v);
            } else if (receipt != null || displayed != null) {
                String acked = attr(receipt != null ? receipt : displayed, "id");
                s.mark(contact, acked, true, receipt != null ? "delivered" : "read");
                s.record(visitor(receipt != null ? "received" : "displayed", acked, null, xml));
            } else {
                Element body = child(e, "body", null), enc = child(e, "encrypted", null);
                String text = body != null ? body.getTextContent() : null;
                boolean encrypted = enc != null && contact.key != null
                        && ("true".equals(enc.getTextContent().trim()) || "true".equals(enc.getAttribute("encrypted")));
                Element payload = child(e, "payload", null);
                if (payload == null) payload = child(e, "json", null);
                String data = payload != null ? payload.getTextContent() : null;
                // Flagged: the body and a button's payload are both ciphertext.
                if (text != null && encrypted && Crypto.decrypt(text, contact.key) != null) text = Crypto.decrypt(text, contact.key);
                if (data != null && encrypted && Crypto.decrypt(data, contact.key) != null) data = Crypto.decrypt(data, contact.key);
                String type = attr(e, "type");
                FromVisitor v = visitor("message", id, type, xml);
                v.text = text;
                v.data = data != null ? StandIn.parseAny(data) : null;
                if (text != null || v.data != null) {
                    JSONObject entry = s.addEntry(contact, null, id, StandIn.now());
                    StandIn.put(entry, "code", "message");
                    StandIn.put(entry, "type", type == null || type.equals("chat") ? "text" : type);
                    StandIn.put(entry, "body", text);
                    StandIn.put(entry, "payload", v.data);
                }
                s.record(v);
            }
        }

        /** A Jalverex event from the visitor (request, or the answer to one of the agent's). */
        private void event(String id, String iqType, Element c, String xml) {
            Element json = child(c, "json", null);
            Object data = json != null ? StandIn.parseAny(json.getTextContent()) : null;
            if (data instanceof JSONObject && contact.key != null) data = Crypto.decryptJSON((JSONObject) data, contact.key);
            FromVisitor v = visitor("event", id, iqType, xml);
            v.name = attr(c, "type");
            v.code = attr(c, "code");
            v.data = data;
            s.record(v);
            if ("close".equals(v.name)) {
                String reason = data instanceof JSONObject ? ((JSONObject) data).optString("reason", "close") : "close";
                s.closeContact(contact, reason);
            } else if ("attachment".equals(v.name) && data instanceof JSONObject) {
                JSONObject d = (JSONObject) data, entry = s.addEntry(contact, null, id, StandIn.now());
                StandIn.put(entry, "type", "attachment");
                StandIn.put(entry, "code", "attachment");
                StandIn.put(entry, "url", d.opt("url"));
                StandIn.put(entry, "meta", d.opt("meta"));
            } else if ("custom".equals(v.name) && "vvcreq".equals(v.code) && data instanceof JSONArray
                    && "Capabilities".equals(((JSONArray) data).optString(1)) && contact.campaign.caps != null) {
                JSONArray answer = new JSONArray().put(((JSONArray) data).opt(0)).put(JSONObject.NULL).put(contact.campaign.caps);
                s.console().event(contact, "custom", "vvcres", null, answer);
            }
        }

        private FromVisitor visitor(String kind, String id, String type, String xml) {
            FromVisitor v = new FromVisitor(contact.id, kind);
            v.id = id;
            v.type = type;
            v.xml = xml;
            return v;
        }
    }
}

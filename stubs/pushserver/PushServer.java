// Stand-in for the SDK's push back end (XMPP push + metrics HTTP), for tests and local tries; not a real server.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Speaks just enough XMPP for a Smack 3.2.1 client (stream without features, legacy jabber:iq:auth login,
 * registration / statistics / location IQs, pushed notification messages) and answers the metrics POST over HTTP.
 * The wire protocol it follows is the one README.md describes under "The push server stand-in".
 */
public class PushServer {

    /** One IQ child received by a service (registration., stats. or locationupdate.), kept for tests. */
    public static final class Received {
        public final String service, name, namespace, content;
        public final Map<String, String> attributes;

        Received(String service, String name, String namespace, Map<String, String> attributes, String content) {
            this.service = service;
            this.name = name;
            this.namespace = namespace;
            this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
            this.content = content;
        }

        @Override
        public String toString() {
            return service + " <" + name + " xmlns=" + namespace + " " + attributes + "> " + content;
        }
    }

    /** A parsed stanza: element with attributes and children (Node or String text). */
    static final class Node {
        final String name, ns;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Object> children = new ArrayList<>();

        Node(String name, String ns) {
            this.name = name;
            this.ns = ns == null ? "" : ns;
        }

        Node firstChild() {
            for (Object c : children) if (c instanceof Node) return (Node) c;
            return null;
        }

        String childText(String childName) {
            for (Object c : children) if (c instanceof Node && ((Node) c).name.equals(childName)) return ((Node) c).text();
            return null;
        }

        /** Concatenated text of the direct text/CDATA children. */
        String text() {
            StringBuilder b = new StringBuilder();
            for (Object c : children) if (c instanceof String) b.append(c);
            return b.toString();
        }

        /** Text when there are no child elements, otherwise the inner XML. */
        String content() {
            return firstChild() == null ? text() : innerXml();
        }

        String innerXml() {
            StringBuilder b = new StringBuilder();
            for (Object c : children) {
                if (c instanceof Node) ((Node) c).write(b, ns);
                else b.append(esc((String) c));
            }
            return b.toString();
        }

        private void write(StringBuilder b, String parentNs) {
            b.append('<').append(name);
            if (!ns.equals(parentNs)) b.append(" xmlns=\"").append(esc(ns)).append('"');
            attrs.forEach((k, v) -> b.append(' ').append(k).append("=\"").append(esc(v)).append('"'));
            if (children.isEmpty()) b.append("/>");
            else b.append('>').append(innerXml()).append("</").append(name).append('>');
        }
    }

    /** One client connection; writes are serialized because pushes come from other threads. */
    static final class Session {
        final Socket socket;
        final Writer out;
        volatile String host = "localhost", device, jid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String xml) throws IOException {
            out.write(xml);
            out.flush();
        }
    }

    private final int xmppPortWanted, httpPortWanted;
    private final Set<String> cpIds;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();   // logged-in device id -> session
    private final Set<Session> connections = ConcurrentHashMap.newKeySet();
    private final List<Received> received = new ArrayList<>();                 // guarded by events
    private final Object events = new Object();                                // notified on receive and login
    private final Map<String, String> acceptedKeys = new ConcurrentHashMap<>(); // lower-case device + '\n' + cpId -> key
    private final List<String> metricsQueries = new CopyOnWriteArrayList<>();
    private final AtomicLong messageIds = new AtomicLong();
    private volatile boolean running;
    private ServerSocket serverSocket;
    private HttpServer http;

    public PushServer(int xmppPort, int httpPort, String... cpIds) {
        this.xmppPortWanted = xmppPort;
        this.httpPortWanted = httpPort;
        this.cpIds = new LinkedHashSet<>(Arrays.asList(cpIds));
    }

    /** Binds the XMPP port and the HTTP port on the loopback address and starts serving. */
    public void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(lo, xmppPortWanted), 50);
        try {
            http = HttpServer.create(new InetSocketAddress(lo, httpPortWanted), 0);
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        http.createContext("/metrics", this::metrics);
        http.start();
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "push-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening: xmpp " + xmppPort() + ", http " + httpPort() + ", cpIds " + cpIds);
    }

    /** Closes the listening sockets and every connection; connection threads end at once. */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session s : connections) closeQuietly(s.socket);
        if (http != null) http.stop(0);
        log("stopped");
    }

    public int xmppPort() {
        return serverSocket.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Sends a notification to every logged-in device; null values are left out. True if one device got it. */
    public boolean push(String id, String cpId, String title, String details, String link, String action) {
        String body = "<notification xmlns=\"ralnevan:notification\">" + el("id", id) + el("cpId", cpId)
                + el("title", title) + el("details", details) + el("url", link) + el("actionName", action)
                + "</notification>";
        boolean any = false;
        for (Session s : sessions.values()) {
            String xml = "<message to=\"" + esc(s.jid) + "\" from=\"" + esc(s.host) + "\" id=\"push"
                    + messageIds.incrementAndGet() + "\">" + body + "</message>";
            try {
                s.send(xml);
                any = true;
                log(s.device + ": pushed notification " + id);
            } catch (IOException e) {
                log(s.device + ": push failed: " + e.getMessage());
            }
        }
        return any;
    }

    /** Snapshot of every IQ child received by the services, in arrival order. */
    public List<Received> received() {
        synchronized (events) {
            return new ArrayList<>(received);
        }
    }

    /** The first received item with this element name, waiting up to timeoutMillis; null on time-out. */
    public Received await(String elementName, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (true) {
                for (Received r : received) if (r.name.equals(elementName)) return r;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                events.wait(left);
            }
        }
    }

    /** Waits until at least one device is logged in. */
    public boolean awaitLogin(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (sessions.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                events.wait(left);
            }
            return true;
        }
    }

    /** Device ids currently logged in, as sent in the login (Smack 3.2.1 lower-cases the user name). */
    public Set<String> devices() {
        return new LinkedHashSet<>(sessions.keySet());
    }

    /** The user key accepted for this device (case-insensitive: Smack lower-cases the login name) and CP Id, or null. */
    public String acceptedKey(String deviceId, String cpId) {
        return acceptedKeys.get(deviceId.toLowerCase(Locale.ROOT) + "\n" + cpId);
    }

    /** Raw query strings of every metrics POST, in arrival order. */
    public List<String> metricsQueries() {
        return new ArrayList<>(metricsQueries);
    }

    // ---- XMPP ----

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Session s = new Session(socket);
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "push-conn-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) log("accept failed: " + e.getMessage());
            }
        }
    }

    private void serve(Session s) {
        log("connection from " + s.socket.getRemoteSocketAddress());
        try {
            XMLInputFactory f = XMLInputFactory.newDefaultFactory(); // the JDK's own StAX parser
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader r = f.createXMLStreamReader(
                    new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8));
            boolean open = false;
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT && !open) {
                    if (!"stream".equals(r.getLocalName())) break;
                    String to = r.getAttributeValue(null, "to");
                    if (to != null && !to.isEmpty()) s.host = to;
                    // No version attribute and no features: Smack goes straight to non-SASL login.
                    s.send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream="
                            + "'http://etherx.jabber.org/streams' id='" + UUID.randomUUID().toString().substring(0, 8)
                            + "' from='" + esc(s.host) + "'>");
                    open = true;
                } else if (ev == XMLStreamConstants.START_ELEMENT) {
                    handle(s, readNode(r));
                } else if (ev == XMLStreamConstants.END_ELEMENT) { // </stream:stream>
                    s.send("</stream:stream>");
                    break;
                }
            }
        } catch (IOException | XMLStreamException e) {
            if (running) log("connection error: " + e.getMessage());
        } finally {
            closeQuietly(s.socket);
            connections.remove(s);
            if (s.device != null) sessions.remove(s.device, s);
            log((s.device == null ? "connection" : s.device) + " closed");
        }
    }

    /** Builds the element the reader is positioned on (START_ELEMENT) into a Node, up to its end tag. */
    private static Node readNode(XMLStreamReader r) throws XMLStreamException {
        Node n = new Node(r.getLocalName(), r.getNamespaceURI());
        for (int i = 0; i < r.getAttributeCount(); i++) {
            String prefix = r.getAttributePrefix(i);
            String key = (prefix == null || prefix.isEmpty() ? "" : prefix + ":") + r.getAttributeLocalName(i);
            n.attrs.put(key, r.getAttributeValue(i));
        }
        while (true) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) n.children.add(readNode(r));
            else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                    || ev == XMLStreamConstants.SPACE) n.children.add(r.getText());
            else if (ev == XMLStreamConstants.END_ELEMENT) return n;
        }
    }

    private void handle(Session s, Node stanza) throws IOException {
        String who = s.device == null ? "?" : s.device;
        if (!stanza.name.equals("iq")) {
            log(who + ": " + stanza.name + " ignored");
            return;
        }
        String id = stanza.attrs.get("id"), type = stanza.attrs.get("type"), to = stanza.attrs.get("to");
        Node child = stanza.firstChild();
        log(who + ": iq " + type + " " + (child == null ? "-" : child.name) + (to == null ? "" : " to " + to));
        if (!"get".equals(type) && !"set".equals(type)) return; // results and errors need no answer
        if (child != null && child.ns.equals("jabber:iq:auth")) {
            auth(s, id, type, child);
            return;
        }
        String service = to == null ? "" : to;
        boolean ours = service.startsWith("registration.") || service.startsWith("stats.")
                || service.startsWith("locationupdate.");
        if (child != null && ours) keep(new Received(service, child.name, child.ns, child.attrs, child.content()));
        String inner = "";
        if (child != null && service.startsWith("registration.") && child.ns.equals("ralnevan:iq:registration")) {
            inner = register(s, child);
        }
        s.send("<iq type=\"result\"" + attr("id", id) + attr("to", s.jid) + attr("from", to)
                + (inner.isEmpty() ? "/>" : ">" + inner + "</iq>"));
    }

    /** Legacy login (XEP-0078): the username is the device id; any password is accepted. */
    private void auth(Session s, String id, String type, Node query) throws IOException {
        if (type.equals("get")) {
            s.send("<iq type=\"result\"" + attr("id", id) + "><query xmlns=\"jabber:iq:auth\">"
                    + "<username/><password/><resource/></query></iq>");
            return;
        }
        String user = query.childText("username"), resource = query.childText("resource");
        if (user == null || user.trim().isEmpty()) {
            s.send("<iq type=\"error\"" + attr("id", id) + "><error code=\"401\" type=\"auth\">"
                    + "<not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
            return;
        }
        s.device = user;
        s.jid = user + "@" + s.host + (resource == null || resource.isEmpty() ? "" : "/" + resource);
        s.send("<iq type=\"result\"" + attr("id", id) + attr("to", s.jid) + "/>");
        synchronized (events) {
            sessions.put(user, s);
            events.notifyAll();
        }
        log(user + ": logged in as " + s.jid);
    }

    /** Decides a registration and returns the answer's child element. */
    private String register(Session s, Node reg) {
        String cpId = reg.childText("cpId"), key = reg.childText("userKey"), device = reg.childText("deviceId");
        if (device == null || device.trim().isEmpty()) device = s.device;
        int code;
        String message;
        if (cpId == null || !cpIds.contains(cpId.trim())) {
            code = 1;
            message = "Unknown CP Id: " + cpId;
        } else if (key == null || key.trim().isEmpty()) {
            code = 2;
            message = "Empty user key";
        } else {
            code = 0;
            message = "";
            acceptedKeys.put(String.valueOf(device).toLowerCase(Locale.ROOT) + "\n" + cpId.trim(), key);
        }
        log(device + ": registration of cpId " + cpId + " -> errorCode " + code);
        return "<registration xmlns=\"ralnevan:iq:registration\"><registrationSuccesful>" + (code == 0)
                + "</registrationSuccesful><errorCode>" + code + "</errorCode><errorMessage>" + esc(message)
                + "</errorMessage></registration>";
    }

    private void keep(Received r) {
        synchronized (events) {
            received.add(r);
            events.notifyAll();
        }
    }

    // ---- HTTP metrics ----

    private void metrics(HttpExchange ex) throws IOException {
        int code = 405;
        if (ex.getRequestMethod().equals("POST")) {
            String query = ex.getRequestURI().getRawQuery();
            metricsQueries.add(query == null ? "" : query);
            Map<String, String> params = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            code = 204;
            for (String k : new String[] {"action", "appKey", "deviceToken", "deviceId", "timeStamp"}) {
                String v = params.get(k);
                if (v == null || v.isEmpty()) code = 400;
            }
        }
        log("http " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    // ---- helpers ----

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + esc(value) + "\"";
    }

    private static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void log(String line) {
        System.out.println("[pushserver] " + line);
    }

    /** Runs by itself: CP Ids from the arguments, ports from -Dxmpp.port / -Dhttp.port; commands from stdin. */
    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(Integer.getInteger("xmpp.port", 5222), Integer.getInteger("http.port", 8080), args);
        server.start();
        System.out.println("commands: push ID|CPID|TITLE|DETAILS|LINK|ACTION (empty field = left out), devices, received, metrics, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (line.startsWith("push ")) {
                String[] f = Arrays.copyOf(line.substring(5).split("\\|", -1), 6);
                for (int i = 0; i < f.length; i++) if (f[i] != null && f[i].isEmpty()) f[i] = null;
                System.out.println(server.push(f[0], f[1], f[2], f[3], f[4], f[5]) ? "pushed" : "no device got it");
            } else if (line.equals("devices")) {
                System.out.println(server.devices());
            } else if (line.equals("received")) {
                server.received().forEach(System.out::println);
            } else if (line.equals("metrics")) {
                server.metricsQueries().forEach(System.out::println);
            } else if (!line.isEmpty()) {
                System.out.println("unknown command: " + line);
            }
        }
        server.stop();
    }
}

/*
 * Stand-in for the app's server, written from the client's expectations (the real one is not
 * available). One HTTP server on port 8080 answers for the three domains, told apart by the Host
 * header: SOAP at /webservice/lex and /webservice/lexsecure, REST under
 * /webservice/lexsecure/rest, and document pages under /lex/{lat|cyr}/{id}/.
 *
 * start() (re)starts it with fresh data from data.json; the running HttpServer is kept in the
 * system properties so that a start() from another class loader in the same JVM replaces it.
 */
package lexserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import lexserver.Store.Domain;
import lexserver.Store.MyList;
import lexserver.Store.User;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LexServer {

    public static final int PORT = 8080;
    private static final String KEY = "lexserver.httpServer";
    private static final String SOAP = "/webservice/lex";
    private static final String SOAP_SECURE = "/webservice/lexsecure";
    private static final String REST = "/webservice/lexsecure/rest";
    private static final Pattern PAGE = Pattern.compile("/lex/(lat|cyr)/(\\d+)/([a-z_]+\\.(?:htm|pdf))");

    /** the data of the server this class loader started last */
    private static volatile Store current;

    private final Store store;

    private LexServer(Store store) {
        this.store = store;
    }

    /** (Re)starts the server with fresh data; an already running one (from any class loader) is stopped first. */
    public static void start() {
        Properties props = System.getProperties();
        synchronized (props) {
            stopRunning(props);
            release();
            Store store;
            try {
                store = Store.load();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            HttpServer server = bind();
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "lexserver");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            server.createContext("/", new LexServer(store)::handle);
            server.start();
            props.put(KEY, server);
            current = store;
        }
    }

    public static void stop() {
        Properties props = System.getProperties();
        synchronized (props) {
            stopRunning(props);
        }
    }

    private static void stopRunning(Properties props) {
        Object old = props.remove(KEY);
        if (old instanceof HttpServer) {
            HttpServer server = (HttpServer) old;
            server.stop(0);
            if (server.getExecutor() instanceof ExecutorService) ((ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    /** Binds where the app's host names point (the hosts file of the test JVM). */
    private static HttpServer bind() {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getByName("server-rs.example"), PORT), 50);
            } catch (BindException e) {
                if (attempt == 50) throw new UncheckedIOException(e);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new UncheckedIOException(e);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    // ---- a look at the state, for tests (the server started by this class loader) ----

    private static volatile CountDownLatch held = new CountDownLatch(0);

    /** Holds back every answer until release(), as a slow network would. */
    public static void hold() {
        held = new CountDownLatch(1);
    }

    public static void release() {
        held.countDown();
    }

    /** The push token the user last sent, or null. */
    public static String fcmToken(String username) {
        Store s = state();
        synchronized (s) {
            User u = s.users.get(username);
            return u == null ? null : u.fcmToken;
        }
    }

    /** Sets the app version the server offers and the oldest version it still supports. */
    public static void appVersions(String version, String minVersion) {
        Store s = state();
        synchronized (s) {
            s.app.version = version;
            s.app.minVersion = minVersion;
        }
    }

    /** Live sessions: sessionUsername → the user's username. */
    public static Map<String, String> sessions() {
        Store s = state();
        synchronized (s) {
            Map<String, String> out = new LinkedHashMap<>();
            s.sessions.forEach((k, v) -> out.put(k, v.user));
            return out;
        }
    }

    /** The user's lists on a domain ("RS", "ME", "BA"): title → document ids in the order added. */
    public static Map<String, List<Integer>> lists(String domain, String username) {
        Store s = state();
        synchronized (s) {
            Map<String, List<Integer>> out = new LinkedHashMap<>();
            for (MyList l : s.lists(s.domains.get(domain), username)) out.put(l.title, new ArrayList<>(l.items.keySet()));
            return out;
        }
    }

    /** The user's account (username, password, name, email, phone, accountType, verified, domains), or null. */
    public static Map<String, Object> user(String username) {
        Store s = state();
        synchronized (s) {
            User u = s.users.get(username);
            if (u == null) return null;
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("username", u.username);
            out.put("password", u.password);
            out.put("name", u.name);
            out.put("email", u.email);
            out.put("phone", u.phone);
            out.put("accountType", u.accountType);
            out.put("verified", u.verified);
            out.put("domains", new TreeSet<>(u.domains));
            return out;
        }
    }

    private static Store state() {
        Store s = current;
        if (s == null) throw new IllegalStateException("LexServer.start() has not been called from this class loader");
        return s;
    }

    // ---- requests ----

    private void handle(HttpExchange ex) {
        try {
            held.await();
            synchronized (store) {
                route(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        Domain d = store.domainByHost(host == null ? "" : host.replaceFirst(":\\d+$", ""));
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String[] credentials = basic(ex.getRequestHeaders().getFirst("Authorization"));
        if (d == null) {
            send(ex, 404, "text/plain; charset=UTF-8", ("Unknown host " + host).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(SOAP) || path.equals(SOAP_SECURE)) {
            soap(ex, d, path.equals(SOAP_SECURE), credentials);
        } else if (path.startsWith(REST + "/")) {
            rest(ex, d, method, path.substring(REST.length()), credentials);
        } else if (PAGE.matcher(path).matches() && method.equals("GET")) {
            page(ex, d, PAGE.matcher(path), credentials);
        } else {
            send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void soap(HttpExchange ex, Domain d, boolean secure, String[] credentials) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, null, null);
            return;
        }
        User user = null;
        if (secure) {
            user = store.authenticate(credentials, d);
            if (user == null) {
                challenge(ex);
                return;
            }
        }
        byte[] request = ex.getRequestBody().readAllBytes();
        String xml;
        int status = 200;
        try {
            xml = new Soap(store, d, credentials, user).answer(request, secure);
        } catch (Exception e) {
            if (!(e instanceof Soap.Fault)) e.printStackTrace();
            xml = Soap.fault(e.getMessage() == null ? e.toString() : e.getMessage());
            status = 500;
        }
        send(ex, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void rest(HttpExchange ex, Domain d, String method, String path, String[] credentials) throws IOException {
        User user = store.authenticate(credentials, d);
        if (user == null) {
            challenge(ex);
            return;
        }
        Rest.Reply reply;
        try {
            Map<String, List<String>> params = Rest.parse(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.contains("x-www-form-urlencoded")) {
                Rest.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim(), params);
            }
            reply = new Rest(store, d, user, params).handle(method, path);
        } catch (IllegalArgumentException e) {
            reply = new Rest.Reply(400, null, null);
        }
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.rowsCount != null) ex.getResponseHeaders().set("Rows-Count", String.valueOf(reply.rowsCount));
        if (reply.json == null) {
            send(ex, reply.status, null, null);
        } else {
            send(ex, reply.status, "application/json; charset=UTF-8", Rest.JSON.writeValueAsBytes(reply.json));
        }
    }

    private void page(HttpExchange ex, Domain d, Matcher m, String[] credentials) throws IOException {
        m.matches();
        Store.Doc doc = d.byId.get(Integer.parseInt(m.group(2)));
        String file = m.group(3);
        if (doc != null && doc.type == 95000 && file.equals("obrazac.pdf")) {
            send(ex, 200, "application/pdf", Pages.pdf(doc.title));
        } else if (doc == null || file.endsWith(".pdf") || !Store.hasPage(doc, file)
                || Arrays.stream(Store.PAGES).noneMatch(p -> p[1].equals(file))) {
            send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (!store.sessionAllowed(credentials, d)) {
            challenge(ex);
        } else {
            String html = new Pages(store, d, doc, m.group(1).equals("cyr")).render(file);
            send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void challenge(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"lex\"");
        send(ex, 401, null, null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
    }

    /** {username, password} of a Basic Authorization header (UTF-8), or null. */
    static String[] basic(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

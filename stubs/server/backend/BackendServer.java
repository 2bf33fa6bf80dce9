// Stand-in for the DGJ app's backend, for tests and the launch example: one in-process server on
// 127.0.0.1 that answers every host the app names (stubs/hosts) on HTTPS :443 (HTTP :80 for GETs only), plus an
// embedded XMPP server (Apache Vysper) on :5222. State lives in memory (State, seeded from
// stubs/server/seed.json); routes are added by the Routes subclasses in this package.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;

/**
 * Java API:
 * <ul>
 * <li>{@link #start()}: starts once per JVM (later calls return the running server).</li>
 * <li>{@link #state}: the in-memory data; {@link #reset()} reloads the seed and forgets sessions, codes, uploads.</li>
 * <li>{@link #smsCode(String)}: the latest SMS code sent to a mobile (also printed to System.out).</li>
 * <li>{@link #newSession(String)}: logs a user in "elsewhere" (older sessions of that user then get HTTP 1111);
 *     {@link #dropSessions(String)}: ends a user's sessions (their next .do call answers msg "timeout").</li>
 * <li>{@link #xmpp()}, {@link #xmppAccount(String, String)}: the embedded XMPP server and its accounts.</li>
 * </ul>
 * Routing is by path only (the Host header is ignored). A route key is the path without the leading
 * "/", plus "?"+query when the query is a bare method name: "index.php/user/user/hx_user",
 * "regControllerApp.do?loginforapp", "protocol.html". Before a handler runs, the core answers:
 * HTTP 1111 to a request whose JSESSIONID was replaced by a newer login of the same user (except
 * loginforapp); {"success":false,"msg":"timeout"} to a ".do" route without a live session (unless
 * the route is open); status 1000 to an "index.php" route without a "token" field (every app
 * caller sends one; its value is the app's app_token, which the app leaves ""). Requests are run
 * one at a time (synchronized on the state).
 */
public class BackendServer {
    public static final String DOMAIN = "127.0.0.1";
    public static final String IMAGE_BASE = "http://images.example/";
    /** Key strings the app uses when it DES3-encrypts the stored password. */
    static final String[] PASSWORD_KEYS = {"PASSWORD_KEY_PLACEHOLDER", "PLACEHOLDER_PASSWORD_KEY"};
    /** Idle time after which a session ends (msg "timeout"); tests may lower it. */
    public static volatile long sessionIdleMillis = 30 * 60 * 1000L;

    private static BackendServer running;

    public final State state = new State();
    final Map<String, Route> routes = new HashMap<>();
    /** session id → session; a replaced session stays here (so it answers 1111) until the user logs in on it again. */
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    /** upload key "upload/<id>.<ext>" → bytes + content type. */
    final Map<String, Object[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private XMPPServer xmpp;
    private AccountManagement accounts;
    private int uploadSeq;

    static final class Route {
        final boolean open;
        final Handler handler;
        Route(boolean open, Handler handler) { this.open = open; this.handler = handler; }
    }

    /** An HTTP session (JSESSIONID): the user's id, and whether a newer login replaced it. */
    public static final class Session {
        public final String id, userId;
        boolean replaced;
        long lastUsed = System.currentTimeMillis();
        Session(String id, String userId) { this.id = id; this.userId = userId; }
    }

    static final class Sms {
        final String code;
        final long time = System.currentTimeMillis();
        long verifiedAt; // when check_code accepted it; 0 = not yet
        Sms(String code) { this.code = code; }
    }

    /** A route body. */
    public interface Handler {
        void handle(Call c) throws Exception;
    }

    public static synchronized BackendServer start() {
        if (running != null) return running;
        BackendServer s = new BackendServer();
        try {
            s.state.load();
            s.loadRoutes();
            s.startXmpp();
            s.startHttp();
        } catch (Exception e) {
            throw new IllegalStateException("backend failed to start: " + e, e);
        }
        running = s;
        return s;
    }

    // ---------------------------------------------------------------- test helpers

    /** The latest SMS code sent to this mobile, or null. */
    public String smsCode(String mobile) {
        synchronized (state) {
            Sms s = sms.get(mobile);
            return s == null ? null : s.code;
        }
    }

    /** Reloads seed.json and forgets sessions, SMS codes and uploads; XMPP accounts follow the seed's passwords. */
    public void reset() throws Exception {
        synchronized (state) {
            state.load();
            sessions.clear();
            sms.clear();
            uploads.clear();
            for (Map<String, String> u : state.users) xmppAccount(u.get("username"), u.get("password"));
        }
    }

    /** Starts a session for the user as loginforapp does (older ones get 1111) and returns its id. */
    public String newSession(String username) {
        synchronized (state) {
            Map<String, String> u = state.user(username);
            if (u == null) throw new IllegalArgumentException("no user " + username);
            return openSession(u.get("id"));
        }
    }

    /** Ends every session of the user, as an expiry would: the next ".do" call answers msg "timeout". */
    public void dropSessions(String username) {
        synchronized (state) {
            Map<String, String> u = state.user(username);
            if (u != null) sessions.values().removeIf(s -> s.userId.equals(u.get("id")));
        }
    }

    public XMPPServer xmpp() { return xmpp; }

    /** Creates the XMPP account name@127.0.0.1, or sets its password when it exists. */
    public void xmppAccount(String name, String password) {
        try {
            EntityImpl jid = EntityImpl.parse(name + "@" + DOMAIN);
            if (accounts.verifyAccountExists(jid)) accounts.changePassword(jid, password);
            else accounts.addUser(jid, password);
        } catch (Exception e) {
            throw new IllegalStateException("xmpp account " + name + ": " + e, e);
        }
    }

    // ---------------------------------------------------------------- for routes

    /** Registers a route (see the class comment for keys). open: a ".do" route that needs no session. */
    public void route(String key, boolean open, Handler h) {
        routes.put(key, new Route(open, h));
    }

    String openSession(String userId) {
        for (Session s : sessions.values()) if (s.userId.equals(userId)) s.replaced = true;
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02X", x));
        sessions.put(id.toString(), new Session(id.toString(), userId));
        return id.toString();
    }

    String newCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        sms.put(mobile, new Sms(code));
        System.out.println("[backend] SMS code for " + mobile + ": " + code);
        return code;
    }

    /** Keeps an uploaded file and returns the URL that serves it back. */
    public String saveUpload(byte[] data, String contentType) {
        String ext = contentType != null && contentType.contains("png") ? "png" : contentType != null && contentType.contains("gif") ? "gif" : "jpg";
        String key = "upload/" + (++uploadSeq) + "." + ext;
        uploads.put(key, new Object[] {data, contentType == null ? "image/jpeg" : contentType});
        return IMAGE_BASE + key;
    }

    // ---------------------------------------------------------------- plumbing

    /** Finds the non-abstract Routes subclasses beside this class (class files in the same folder) and registers them. */
    private void loadRoutes() throws Exception {
        URL here = BackendServer.class.getResource("BackendServer.class");
        File dir = new File(here.toURI()).getParentFile();
        String[] names = dir.list();
        Arrays.sort(names);
        for (String n : names) {
            if (!n.endsWith(".class") || n.contains("$")) continue;
            Class<?> c = Class.forName("backend." + n.substring(0, n.length() - 6), true, BackendServer.class.getClassLoader());
            if (Routes.class.isAssignableFrom(c) && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                Routes r = (Routes) c.getDeclaredConstructor().newInstance();
                r.server = this;
                r.state = state;
                r.register();
            }
        }
    }

    private File keyStore() {
        File f = new File(System.getProperty("backend.keystore", "target/server.jks"));
        if (!f.isFile()) throw new IllegalStateException("key store missing: " + f.getAbsolutePath() + " (made by keytool at build time)");
        return f;
    }

    private void startXmpp() throws Exception {
        MemoryStorageProviderRegistry reg = new MemoryStorageProviderRegistry();
        reg.add(new MemoryOfflineStorageProvider());
        accounts = (AccountManagement) reg.retrieve(AccountManagement.class);
        for (Map<String, String> u : state.users) xmppAccount(u.get("username"), u.get("password"));
        xmpp = new XMPPServer(DOMAIN);
        xmpp.setStorageProviderRegistry(reg);
        xmpp.addEndpoint(new LoopbackEndpoint(5222, false));
        xmpp.setTLSCertificateInfo(keyStore(), "changeit");
        xmpp.start();
        // Under Robolectric, Conscrypt is the JVM's first TLS provider, and its TLS 1.3 engine stalls in
        // Vysper's MINA SslFilter after the handshake: the XMPP server offers TLS 1.2 only.
        ((DefaultServerRuntimeContext) xmpp.getServerRuntimeContext()).setTlsContextFactory(() -> sslContext("TLSv1.2"));
        xmpp.addModule(new FlexibleOfflineModule());
    }

    /** A TLS context ("TLS", "TLSv1.2", ...) with the key pair of keyStore(). */
    private SSLContext sslContext(String protocol) throws java.security.GeneralSecurityException, java.io.IOException {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore())) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance(protocol);
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void startHttp() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress(DOMAIN, 80), 50);
        // plain HTTP serves only GETs (pictures, media, pages); the app's forms go to HTTPS
        http.createContext("/", ex -> { if ("GET".equals(ex.getRequestMethod())) serve(ex); else { ex.sendResponseHeaders(404, -1); ex.close(); } });
        http.setExecutor(pool);
        http.start();

        SSLContext ssl = sslContext("TLS");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(DOMAIN, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.setExecutor(pool);
        https.start();
        System.out.println("[backend] listening on " + DOMAIN + ":80, :443 (HTTPS), :5222 (XMPP)");
    }

    static String routeKey(String path, String query) {
        String p = path.replaceAll("/+", "/");
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return query != null && !query.isEmpty() && !query.contains("=") ? p + "?" + query : p;
    }

    private void serve(HttpExchange ex) {
        try {
            Call c = new Call(this, ex);
            synchronized (state) {
                dispatch(c);
            }
            c.send();
        } catch (Throwable t) {
            System.err.println("[backend] " + ex.getRequestURI() + ": " + t);
            t.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private void dispatch(Call c) throws Exception {
        String key = c.key;
        Object[] file = uploads.get(key);
        if (file != null) { c.bytes((String) file[1], (byte[]) file[0]); return; }
        Route r = routes.get(key);
        if (r == null) { c.status(404); return; }
        boolean login = key.endsWith(".do?loginforapp");
        Session s = c.sessionId == null ? null : sessions.get(c.sessionId);
        if (s != null && System.currentTimeMillis() - s.lastUsed > sessionIdleMillis) {
            sessions.remove(s.id);
            s = null;
        }
        if (s != null && s.replaced && !login) { c.status(1111); return; }
        if (s != null) {
            s.lastUsed = System.currentTimeMillis();
            c.session = s;
        }
        if (key.contains(".do?") && !login && !r.open && (s == null || state.userById(s.userId) == null)) {
            c.failure("timeout");
            return;
        }
        if (key.startsWith("index.php/") && !c.has("token")) { c.fail(1000); return; }
        r.handler.handle(c);
    }
}

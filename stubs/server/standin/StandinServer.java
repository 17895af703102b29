// The stand-in for the cloud file service, for tests and tries on this machine:
// an HTTPS server on 127.0.0.1:443 (and plain HTTP on :80 for the http:// folder links of a web share) with a
// self-signed certificate for the host names the app's code uses, HTTP Digest auth (MD5,
// qop=auth) with the app's realm, and the replies of Api computed from an in-memory Store.
//
// From code:   StandinServer server = StandinServer.start(); User u = server.addUser("alice", "secret");
// From a shell: java -cp target/test-classes standin.StandinServer alice secret
// The app's JVM then needs -Djavax.net.ssl.trustStore=<dir>/truststore.jks
// -Djavax.net.ssl.trustStorePassword=standin -Djdk.net.hosts.file=<dir>/hosts,
// where <dir> is the system property standin.dir (default target/standin).
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.Store.User;

public final class StandinServer {
    public static final String STORE_PASSWORD = "standin";
    /** The loopback address it listens on (system property standin.ip), so runs side by side don't meet. */
    static final String ADDRESS = System.getProperty("standin.ip", "127.0.0.1");
    private static final String ALIAS = "standin";
    private static StandinServer running;

    private final CodeFacts facts;
    private final Store store = new Store();
    private final Api api;
    private final File dir;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService pool;

    private StandinServer(CodeFacts facts, File dir) {
        this.facts = facts;
        this.dir = dir;
        this.api = new Api(store, facts);
    }

    /** Starts the stand-in once per JVM (class loader) and returns it; later calls return the same one. */
    public static synchronized StandinServer start() {
        if (running != null) return running;
        File dir = new File(System.getProperty("standin.dir", "target/standin")).getAbsoluteFile();
        StandinServer s = new StandinServer(CodeFacts.read(), dir);
        try {
            s.listen(Integer.getInteger("standin.port", 443), Integer.getInteger("standin.httpPort", 80));
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in server could not start: " + e, e);
        }
        running = s;
        return s;
    }

    /** Starts the stand-in (if needed) and adds a user with the standard drives and folders. */
    public static synchronized StandinServer start(String username, String password) {
        StandinServer s = start();
        s.addUser(username, password);
        return s;
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        synchronized (StandinServer.class) {
            if (running == this) running = null;
        }
    }

    // ---- test API ----------------------------------------------------------------------------

    public Store store() {
        return store;
    }

    public User addUser(String username, String password) {
        return store.addUser(username, password);
    }

    public User user(String username) {
        return store.user(username);
    }

    /** The API host (the app's host constant). */
    public String apiHost() {
        return facts.apiHost;
    }

    /** Every host name in the certificate and the hosts file. */
    public List<String> hosts() {
        return facts.hosts;
    }

    public File dir() {
        return dir;
    }

    public File hostsFile() {
        return new File(dir, "hosts");
    }

    public File trustStore() {
        return new File(dir, "truststore.jks");
    }

    /** The certificate in PEM form (for curl --cacert). */
    public File certificate() {
        return new File(dir, "server.pem");
    }

    /** The JVM options the app's JVM needs to reach this server. */
    public String jvmOptions() {
        return "-Djavax.net.ssl.trustStore=" + trustStore() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD
                + " -Djdk.net.hosts.file=" + hostsFile();
    }

    // ---- start-up ----------------------------------------------------------------------------

    private void listen(int port, int httpPort) throws Exception {
        writeKeysAndHosts();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir, "server.jks"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress(ADDRESS, port), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::exchange);
        https.setExecutor(pool);
        https.start();
        if (httpPort > 0) {
            try {
                http = HttpServer.create(new InetSocketAddress(ADDRESS, httpPort), 16);
                http.createContext("/", this::exchange);
                http.setExecutor(pool);
                http.start();
            } catch (IOException e) {
                http = null; // plain HTTP only serves the help link; go on without it
            }
        }
    }

    /** Writes server.jks, server.pem, truststore.jks and hosts into dir (kept when already made for these hosts). */
    private void writeKeysAndHosts() throws IOException, InterruptedException {
        Files.createDirectories(dir.toPath());
        StringBuilder hosts = new StringBuilder("# hosts of the stand-in server (written at its start)\n127.0.0.1 localhost\n");
        for (String h : facts.hosts) hosts.append(ADDRESS).append(' ').append(h).append('\n');
        File hostsFile = hostsFile();
        File server = new File(dir, "server.jks");
        boolean same = hostsFile.isFile() && server.isFile() && trustStore().isFile() && certificate().isFile()
                && new String(Files.readAllBytes(hostsFile.toPath()), StandardCharsets.UTF_8).equals(hosts.toString());
        if (!same) {
            for (File f : new File[]{server, trustStore(), certificate()}) Files.deleteIfExists(f.toPath());
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : facts.hosts) san.append("dns:").append(h).append(',');
            san.append("dns:localhost,ip:127.0.0.1");
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + facts.apiHost, "-ext", san.toString(), "-storetype", "JKS",
                    "-keystore", server.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", server.getPath(), "-storepass", STORE_PASSWORD,
                    "-file", certificate().getPath());
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", certificate().getPath(), "-storetype", "JKS",
                    "-keystore", trustStore().getPath(), "-storepass", STORE_PASSWORD);
        }
        Files.write(hostsFile.toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        File bin = new File(System.getProperty("java.home"), "bin/keytool");
        List<String> cmd = new ArrayList<>();
        cmd.add(bin.canExecute() ? bin.getPath() : "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IOException("keytool " + args[0] + " failed: " + new String(out, StandardCharsets.UTF_8));
    }

    // ---- one exchange ------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // The raw request target: URI.toString() keeps it as sent ("//v1/..." would otherwise
            // be read as an authority).
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            String rawPath = q < 0 ? target : target.substring(0, q);
            if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) {
                int slash = rawPath.indexOf('/', rawPath.indexOf("//") + 2);
                rawPath = slash < 0 ? "/" : rawPath.substring(slash);
            }
            Api.Request r = new Api.Request();
            r.method = ex.getRequestMethod().toUpperCase();
            r.segs = new ArrayList<>();
            for (String seg : rawPath.split("/")) if (!seg.isEmpty()) r.segs.add(Wire.decodeSegment(seg));
            r.query = Wire.form(q < 0 ? null : target.substring(q + 1));
            Headers h = ex.getRequestHeaders();
            r.header = h::getFirst;
            r.body = body;

            Api.Reply reply = api.open(r);
            if (reply == null) {
                String why = authenticate(r.method, h.getFirst("Authorization"), r);
                reply = why == null ? api.handle(r) : challenge(why);
            }
            send(ex, reply);
        } catch (RuntimeException e) {
            send(ex, Api.error(500, "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Api.Reply reply) throws IOException {
        Headers out = ex.getResponseHeaders();
        if (reply.type != null && reply.body.length > 0) out.set("Content-Type", reply.type);
        for (Map.Entry<String, String> e : reply.headers.entrySet()) out.set(e.getKey(), e.getValue());
        boolean noBody = reply.body.length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
    }

    // ---- HTTP Digest (RFC 2617, MD5, qop=auth) -------------------------------------------------

    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");

    /** Null when the Authorization header proves a known user's password; else why not ("stale" for an unknown nonce). */
    private String authenticate(String method, String header, Api.Request r) {
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) return "missing";
        Map<String, String> p = new LinkedHashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replace("\\\"", "\"") : m.group(3));
        String nonce = p.get("nonce");
        if (nonce == null || !nonces.contains(nonce)) return "stale";
        if (!facts.realm.equals(p.get("realm"))) return "realm";
        String username = p.get("username"), uri = p.get("uri"), response = p.get("response");
        if (username == null || uri == null || response == null) return "incomplete";
        User u = store.user(username);
        if (u == null) return "unknown user";
        String ha1 = Store.md5Hex(username + ":" + facts.realm + ":" + u.password);
        // The uri parameter is hashed into HA2 exactly as the client sent it. It is never compared
        // with the request target, and nc is not checked against earlier uses of the nonce. RFC
        // 2617 asks a server to answer 400 Bad Request when the digest-uri names a different
        // resource than the Request-Line, and lets it track nc to refuse replayed requests.
        String ha2 = Store.md5Hex(method + ":" + uri);
        String qop = p.get("qop");
        String expected = qop == null ? Store.md5Hex(ha1 + ":" + nonce + ":" + ha2)
                : Store.md5Hex(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        if (!expected.equalsIgnoreCase(response)) return "wrong password";
        r.user = u;
        return null;
    }

    private Api.Reply challenge(String why) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String nonce = Store.hex(b);
        if (nonces.size() > 100_000) nonces.clear(); // a client holding an old one gets stale=true
        nonces.add(nonce);
        Api.Reply reply = Api.error(401, "Unauthorized (" + why + ")");
        reply.headers.put("WWW-Authenticate", "Digest realm=\"" + facts.realm + "\", qop=\"auth\", nonce=\"" + nonce
                + "\", algorithm=MD5" + (why.equals("stale") ? ", stale=true" : ""));
        return reply;
    }

    // ---- on its own ----------------------------------------------------------------------------

    /** java -cp target/test-classes standin.StandinServer USER PASSWORD [USER PASSWORD ...] */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2 || args.length % 2 != 0) {
            System.err.println("usage: java [-Dstandin.dir=DIR] [-Dstandin.src=SRC] -cp target/test-classes standin.StandinServer USER PASSWORD [USER PASSWORD ...]");
            System.exit(2);
        }
        StandinServer s = start();
        for (int i = 0; i < args.length; i += 2) {
            User u = s.addUser(args[i], args[i + 1]);
            System.out.println("user " + u.username + " id " + u.id + " home folder " + s.store.home(u).rootFolderId
                    + " library folder " + s.store.library(u).rootFolderId);
        }
        System.out.println("stand-in server on https://127.0.0.1:443 for " + s.hosts());
        System.out.println("hosts file:  " + s.hostsFile());
        System.out.println("trust store: " + s.trustStore() + " (password " + STORE_PASSWORD + ")");
        System.out.println("certificate: " + s.certificate());
        System.out.println("app JVM options: " + s.jvmOptions());
        System.out.flush();
        Thread.currentThread().join();
    }
}

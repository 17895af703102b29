// The stand-in for the cloud file service, for tests and tries on this machine:
// what it learns from the app's own source files at run time (host names, the Digest realm,
// the XML namespace URIs), so that none of them is written out in the stand-in's files.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Facts read from the app's sources (system property standin.src, default src/main/java). */
public final class CodeFacts {
    /** The API host: the value of the `host = "..."` constant of the app's web helper. */
    public final String apiHost;
    /** Every host name the app talks to (API host first); these go into the certificate and the hosts file. */
    public final List<String> hosts;
    /** The realm of the app's Digest AuthScope. */
    public final String realm;
    /** The app's NS_* constants: ATOM, DC, OS, FS, SOAP ... */
    public final Map<String, String> ns;
    /** Paths of the PDF documents the app fetches from its literal hosts (the help document). */
    public final List<String> pdfPaths;
    /** Namespace of a music playlist document, as the app's type table spells it (may be null). */
    public final String playlistNamespace;

    private static final Pattern HOST_CONST = Pattern.compile("\\bhost\\s*=\\s*\"([A-Za-z0-9.-]+)\"");
    private static final Pattern REALM = Pattern.compile("new\\s+AuthScope\\(\\s*\"[^\"]*\"\\s*,\\s*\\d+\\s*,\\s*\"([^\"]+)\"");
    private static final Pattern NS = Pattern.compile("\\bNS_(\\w+)\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern URL = Pattern.compile("\"https?://([A-Za-z0-9.-]+)(?::\\d+)?(/[^\"\\s]*)?");
    private static final Pattern PLAYLIST_NS = Pattern.compile("\"(https?://[^\"]*/doc/music_playlist/[^\"]*)\"");

    private CodeFacts(String apiHost, List<String> hosts, String realm, Map<String, String> ns,
                      List<String> pdfPaths, String playlistNamespace) {
        this.apiHost = apiHost;
        this.hosts = hosts;
        this.realm = realm;
        this.ns = ns;
        this.pdfPaths = pdfPaths;
        this.playlistNamespace = playlistNamespace;
    }

    public String ns(String name) {
        String v = ns.get(name);
        if (v == null) throw new IllegalStateException("the app's sources define no NS_" + name);
        return v;
    }

    static File sourceDir() {
        List<File> tries = new ArrayList<>();
        String prop = System.getProperty("standin.src");
        if (prop != null) tries.add(new File(prop));
        tries.add(new File("src/main/java"));
        try {
            // target/test-classes -> ../../src/main/java
            File here = new File(CodeFacts.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File d = here; d != null; d = d.getParentFile()) tries.add(new File(d, "src/main/java"));
        } catch (URISyntaxException | RuntimeException e) {
            // no code source: only the other tries
        }
        for (File f : tries) if (f.isDirectory()) return f;
        throw new IllegalStateException("the app's sources were not found; start with -Dstandin.src=<dir of src/main/java>");
    }

    public static CodeFacts read() {
        File dir = sourceDir();
        String apiHost = null, realm = null, playlistNs = null;
        Map<String, String> ns = new HashMap<>();
        Set<String> urlHosts = new LinkedHashSet<>();
        Map<String, List<String>> pathsByHost = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            files = s.filter(p -> p.toString().endsWith(".java")).sorted().collect(java.util.stream.Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dir, e);
        }
        for (Path p : files) {
            String src;
            try {
                src = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            } catch (IOException e) {
                continue;
            }
            boolean helper = src.contains("AuthScope");
            Matcher m = HOST_CONST.matcher(src);
            if (m.find() && (apiHost == null || helper)) apiHost = m.group(1);
            m = REALM.matcher(src);
            if (m.find() && realm == null) realm = m.group(1);
            if (helper) {
                m = NS.matcher(src);
                while (m.find()) ns.putIfAbsent(m.group(1), m.group(2));
            }
            m = URL.matcher(src);
            while (m.find()) {
                String h = m.group(1).toLowerCase();
                urlHosts.add(h);
                if (m.group(2) != null) pathsByHost.computeIfAbsent(h, k -> new ArrayList<>()).add(m.group(2));
            }
            m = PLAYLIST_NS.matcher(src);
            if (m.find() && playlistNs == null) playlistNs = m.group(1);
        }
        if (apiHost == null || realm == null || ns.isEmpty())
            throw new IllegalStateException("the app's host constant, Digest realm or NS_ constants were not found under " + dir);
        // The hosts the app reaches: the API host, hosts of the same domain, and the placeholder
        // (.example) hosts; namespace URIs and third-party sites are left out.
        String domain = lastLabels(apiHost, 2);
        List<String> hosts = new ArrayList<>();
        hosts.add(apiHost);
        List<String> pdf = new ArrayList<>();
        for (String h : urlHosts) {
            boolean ours = h.equals(apiHost) || h.endsWith("." + domain) || h.endsWith(".example");
            if (!ours) continue;
            if (!hosts.contains(h)) hosts.add(h);
            for (String path : pathsByHost.getOrDefault(h, List.of()))
                if (path.toLowerCase().endsWith(".pdf") && !pdf.contains(path)) pdf.add(path);
        }
        return new CodeFacts(apiHost, List.copyOf(hosts), realm, Map.copyOf(ns), List.copyOf(pdf), playlistNs);
    }

    private static String lastLabels(String host, int n) {
        String[] parts = host.split("\\.");
        if (parts.length <= n) return host;
        StringBuilder sb = new StringBuilder();
        for (int i = parts.length - n; i < parts.length; i++) {
            if (sb.length() > 0) sb.append('.');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "hosts=" + hosts + " pdf=" + pdfPaths;
    }
}

// The stand-in for the cloud file service, for tests and tries on this machine:
// the MIME type it gives a document from its file name.
package standin;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

final class Mime {
    private Mime() {
    }

    private static final Map<String, String> EXTRA = Map.ofEntries(
            Map.entry("mp3", "audio/mpeg"), Map.entry("m4a", "audio/mp4"), Map.entry("ogg", "audio/ogg"),
            Map.entry("wav", "audio/x-wav"), Map.entry("mp4", "video/mp4"), Map.entry("3gp", "video/3gpp"),
            Map.entry("m3u", "audio/x-mpegurl"), Map.entry("pdf", "application/pdf"),
            Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"),
            Map.entry("gif", "image/gif"), Map.entry("txt", "text/plain"), Map.entry("xml", "text/xml"));

    static String of(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String m = EXTRA.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (m != null) return m;
        }
        String g = URLConnection.getFileNameMap().getContentTypeFor(name);
        return g != null ? g : "application/octet-stream";
    }
}

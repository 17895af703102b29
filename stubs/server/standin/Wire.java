// The stand-in for the cloud file service, for tests and tries on this machine:
// reading what the app sends (SOAP and REST bodies, forms, multipart uploads, query strings)
// and escaping what it writes back. Bodies are read by element name without namespace checks,
// because some of the app's bodies use prefixes they never declare.
package standin;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Wire {
    private Wire() {
    }

    // ---- writing -----------------------------------------------------------------------------

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') continue;
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Percent-encodes one path segment (UTF-8; spaces as %20). */
    static String encSegment(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0)
                sb.append((char) c);
            else
                sb.append('%').append(String.format("%02X", c));
        }
        return sb.toString();
    }

    // ---- reading XML bodies ------------------------------------------------------------------

    private static final Map<String, Pattern> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private static Pattern p(String regex) {
        return CACHE.computeIfAbsent(regex, r -> Pattern.compile(r, Pattern.DOTALL));
    }

    /** Text of the first element with this (qualified) name, unescaped; null when absent. */
    static String text(String body, String tag) {
        Matcher m = p("<" + Pattern.quote(tag) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + "\\s*>").matcher(body);
        return m.find() ? unescape(m.group(1)) : null;
    }

    /** The raw (unescaped) inner text of the first element with this name. */
    static String raw(String body, String tag) {
        Matcher m = p("<" + Pattern.quote(tag) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + "\\s*>").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Values of an attribute on every element with this name. */
    static List<String> attrs(String body, String tag, String attr) {
        List<String> out = new ArrayList<>();
        Matcher m = p("<" + Pattern.quote(tag) + "(\\s[^>]*?)?/?>").matcher(body);
        while (m.find()) {
            String v = attrOf(m.group(1), attr);
            if (v != null) out.add(v);
        }
        return out;
    }

    static String attr(String body, String tag, String attr) {
        List<String> all = attrs(body, tag, attr);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Attributes of the first element with this name, or null when there is none. */
    static Map<String, String> element(String body, String tag) {
        Matcher m = p("<" + Pattern.quote(tag) + "(\\s[^>]*?)?/?>").matcher(body);
        if (!m.find()) return null;
        Map<String, String> out = new LinkedHashMap<>();
        if (m.group(1) == null) return out;
        Matcher a = p("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(m.group(1));
        while (a.find()) out.put(a.group(1), unescape(a.group(3) != null ? a.group(3) : a.group(4)));
        return out;
    }

    private static String attrOf(String attrText, String attr) {
        if (attrText == null) return null;
        Matcher a = p("(?:^|\\s)" + Pattern.quote(attr) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(attrText);
        return a.find() ? unescape(a.group(2) != null ? a.group(2) : a.group(3)) : null;
    }

    static List<Long> longs(List<String> values) {
        List<Long> out = new ArrayList<>();
        for (String v : values) {
            Long l = toLong(v);
            if (l != null) out.add(l);
        }
        return out;
    }

    static Long toLong(String s) {
        if (s == null) return null;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int toInt(String s, int dflt) {
        Long l = toLong(s);
        return l == null ? dflt : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l));
    }

    static String unescape(String s) {
        if (s == null || s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String ent = s.substring(i + 1, semi);
                String rep = null;
                switch (ent) {
                    case "amp": rep = "&"; break;
                    case "lt": rep = "<"; break;
                    case "gt": rep = ">"; break;
                    case "quot": rep = "\""; break;
                    case "apos": rep = "'"; break;
                    default:
                        try {
                            if (ent.startsWith("#x") || ent.startsWith("#X"))
                                rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                            else if (ent.startsWith("#"))
                                rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                        } catch (RuntimeException e) {
                            rep = null;
                        }
                }
                if (rep != null) {
                    sb.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // ---- query strings and forms -------------------------------------------------------------

    static Map<String, String> form(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                out.putIfAbsent(k, v);
            }
        }
        return out;
    }

    /** Decodes %XX in a path segment ('+' stays '+'). */
    static String decodeSegment(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // a lone '%'
                }
            }
            int cp = s.codePointAt(i);
            byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            i += Character.charCount(cp) - 1;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- multipart ---------------------------------------------------------------------------

    static final class Part {
        String name, filename, contentType;
        byte[] data;
    }

    static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        if (contentType == null) return parts;
        Matcher m = Pattern.compile("boundary=(\"([^\"]+)\"|([^;\\s]+))").matcher(contentType);
        if (!m.find()) return parts;
        byte[] delim = ("--" + (m.group(2) != null ? m.group(2) : m.group(3))).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int next = indexOf(body, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delim), headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = param(line, "name");
                    part.filename = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            parts.add(part);
            pos = next + 2;
        }
        return parts;
    }

    private static String param(String header, String name) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|([^;\\s]+))").matcher(header);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}

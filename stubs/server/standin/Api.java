// The stand-in for the cloud file service, for tests and tries on this machine:
// what it answers to each request the app sends (the SOAP actions at /v1/, the REST paths under
// /v1/, the sign-up form, the username check, the help document and media streams). Every reply
// is computed from the Store and shaped the way the app's parsers read it: compact XML, the
// namespace URIs of the app's own NS_ constants with the prefixes atom, dc, os and fs.
package standin;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import standin.Store.Doc;
import standin.Store.Drive;
import standin.Store.Event;
import standin.Store.Favorite;
import standin.Store.Folder;
import standin.Store.User;
import standin.Store.WebShare;

final class Api {

    static final class Request {
        String method;
        /** Decoded path segments, empty ones dropped ("//v1/x/" -> [v1, x]). */
        List<String> segs;
        Map<String, String> query;
        Function<String, String> header;
        byte[] body;
        User user;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body == null ? new byte[0] : body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Store store;
    private final CodeFacts facts;
    private final String nsAtom, nsDc, nsOs, nsFs, nsSoap;

    Api(Store store, CodeFacts facts) {
        this.store = store;
        this.facts = facts;
        nsAtom = facts.ns("ATOM");
        nsDc = facts.ns("DC");
        nsOs = facts.ns("OS");
        nsFs = facts.ns("FS");
        nsSoap = facts.ns("SOAP");
    }

    // ==== requests that go without credentials =================================================

    /** The reply to a request the app sends without credentials, or null when it needs Digest auth. */
    Reply open(Request r) {
        List<String> s = r.segs;
        String last = s.isEmpty() ? "" : s.get(s.size() - 1);
        String path = "/" + String.join("/", s);
        if (r.method.equals("POST") && path.endsWith("/register/remote")) return signUp(r);
        if (r.method.equals("GET") && last.equals("username_check.php")) {
            String name = r.query.getOrDefault("username", "");
            return new Reply(200, "text/plain; charset=utf-8", store.user(name) != null ? "occupied" : "available");
        }
        if (r.method.equals("GET") && last.toLowerCase().endsWith(".pdf")
                && (facts.pdfPaths.contains(path) || facts.pdfPaths.isEmpty()))
            return new Reply(200, "application/pdf", store.helpPdf);
        // Absolute URLs on the app's other hosts are sent to the API host under their own Host
        // header, so the app's client finds no credentials for them: the invite and the media
        // session arrive without Digest auth (the invite names its sender in the path).
        String host = r.header.apply("Host");
        if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
        boolean foreign = r.header.apply("Authorization") == null && host != null && !host.equalsIgnoreCase(facts.apiHost);
        if (foreign && r.method.equals("POST") && s.size() == 4 && s.get(0).equals("v1") && s.get(1).equals("webshares")
                && s.get(2).equals("invite")) {
            Long uid = Wire.toLong(s.get(3));
            synchronized (store) {
                r.user = uid == null ? null : store.user(uid);
                return r.user == null ? error(404, "Sharing user not found") : invite(r);
            }
        }
        if (foreign && r.method.equals("GET") && s.size() == 5 && s.get(0).equals("v1") && s.get(1).equals("documents")
                && s.get(4).equals("session")) {
            synchronized (store) {
                Doc d = store.document(orZero(Wire.toLong(s.get(3))));
                Long f = Wire.toLong(s.get(2));
                if (d == null || f == null || d.folderId != f) return error(404, "Document not found");
                return session(d);
            }
        }
        if (r.method.equals("GET") && r.query.containsKey("access_token") && s.size() == 5
                && s.get(0).equals("v1") && s.get(1).equals("documents")) {
            long[] sess = store.session(r.query.get("access_token"));
            Long f = Wire.toLong(s.get(2)), d = Wire.toLong(s.get(3));
            if (sess == null || f == null || d == null || sess[0] != f || sess[1] != d)
                return error(401, "Invalid access token");
            Doc doc = store.document(d);
            return doc == null ? error(404, "Document not found") : bytes(r, doc.mime, doc.bytes);
        }
        return null;
    }

    private Reply signUp(Request r) {
        Map<String, String> f = Wire.form(r.text());
        String username = f.getOrDefault("username", "").trim().toLowerCase();
        String password = f.getOrDefault("password", "");
        String result;
        synchronized (store) {
            if (!"human".equals(f.get("human")) || !"true".equals(f.get("EULA"))) result = "INVALID_REQUEST";
            else if (username.isEmpty()) result = "MISSING_USERNAME";
            else if (!username.matches("[a-z0-9_]+")) result = "INVALID_USERNAME";
            else if (password.length() < 5) result = "PASSWORD_TO_SHORT";
            else if (store.user(username) != null) result = "USERNAME_OCCUPIED";
            else {
                store.addUser(username, password, f.getOrDefault("email", ""),
                        f.getOrDefault("firstname", ""), f.getOrDefault("lastname", ""));
                result = "SUCCESS";
            }
        }
        return new Reply(200, "text/plain; charset=utf-8", result);
    }

    // ==== requests with credentials =============================================================

    Reply handle(Request r) {
        synchronized (store) {
            List<String> s = r.segs;
            if (s.isEmpty() || !s.get(0).equals("v1")) return error(404, "Not found");
            if (s.size() == 1 && r.method.equals("POST")) return soap(r);
            String what = s.get(1);
            switch (what) {
                case "folders":
                    if (r.method.equals("GET") && s.size() == 3) return flatFolder(r, Wire.toLong(s.get(2)));
                    break;
                case "documents":
                    return documents(r);
                case "users":
                    if (s.size() >= 4) {
                        Long uid = Wire.toLong(s.get(2));
                        if (uid == null || uid != r.user.id) return error(403, "Forbidden: not your user id");
                        switch (s.get(3)) {
                            case "favorites": return favorites(r);
                            case "webshares": return webShares(r);
                            case "lifestream": return lifestream(r);
                            default: break;
                        }
                    }
                    break;
                case "webshares":
                    if (s.size() == 4 && s.get(2).equals("invite") && r.method.equals("POST")) return invite(r);
                    break;
                case "push":
                    if (s.size() == 3 && r.method.equals("POST")) return push(r);
                    break;
                case "lifestreams":
                    if (s.size() == 3 && r.method.equals("POST")) {
                        String code = Wire.attr(r.text(), "campaign", "code");
                        if (code != null) r.user.campaigns.add(code);
                        return new Reply(204, null, (byte[]) null);
                    }
                    break;
                default:
                    break;
            }
            return error(404, "Not found: " + r.method + " /" + String.join("/", s));
        }
    }

    // ---- SOAP ---------------------------------------------------------------------------------

    private Reply soap(Request r) {
        String body = r.text();
        String action = r.header.apply("soapaction");
        if (action != null) action = action.replace("\"", "").trim();
        if (action == null || action.isEmpty()) return fault("Missing soapaction");
        if (action.contains("#")) action = action.substring(action.lastIndexOf('#') + 1);
        User u = r.user;
        switch (action) {
            case "login":
                return soapOk("<loginResponse><userid>" + u.id + "</userid><username>" + Wire.esc(u.username)
                        + "</username>" + leaf("firstname", u.firstname) + leaf("lastname", u.lastname)
                        + leaf("email", u.email) + "<home>" + store.home(u).rootFolderId + "</home><library>"
                        + store.library(u).rootFolderId + "</library>" + drivesXml(u) + "</loginResponse>");
            case "listDrives":
                return soapOk("<listDrivesResponse>" + drivesXml(u) + "</listDrivesResponse>");
            case "getFolderXML": {
                Folder f = readable(u, Wire.toLong(Wire.attr(body, "folder", "id")));
                if (f == null) return fault("Folder not found");
                return soapOk("<getFolderXMLResponse>" + tree(f, true) + "</getFolderXMLResponse>");
            }
            case "queryFolder":
                return queryFolder(u, body);
            case "newFolder": {
                Folder parent = writable(u, Wire.toLong(Wire.attr(body, "folder", "id")));
                String name = Wire.text(body, "childFolder");
                if (parent == null) return fault("Folder not found");
                if (name == null || name.trim().isEmpty()) return fault("Missing folder name");
                if (locked(parent)) return fault("Drive is write-locked");
                boolean existed = store.child(parent.id, name.trim()) != null;
                Folder f = store.addFolder(parent.id, name.trim());
                if (!existed) store.changed(u.id, parent.id, null, f.id, "ADD");
                return soapOk("<newFolderResponse><newFolderId>" + f.id + "</newFolderId></newFolderResponse>");
            }
            case "modifyFolder": {
                Folder f = writable(u, Wire.toLong(Wire.attr(body, "childFolder", "id")));
                String name = Wire.text(body, "name");
                if (f == null || f.parentId == null) return fault("Folder not found");
                if (name == null || name.trim().isEmpty()) return fault("Missing folder name");
                store.renameFolder(f.id, name.trim());
                store.changed(u.id, f.parentId, null, f.id, "REPLACE");
                return soapOk("<modifyFolderResponse>OK</modifyFolderResponse>");
            }
            case "renameDocument": {
                Doc d = store.document(orZero(Wire.toLong(Wire.attr(body, "document", "id"))));
                String name = Wire.text(body, "newName");
                if (d == null || writable(u, d.folderId) == null) return fault("Document not found");
                if (name == null || name.trim().isEmpty()) return fault("Missing name");
                store.renameDocument(d.id, name.trim());
                store.changed(u.id, d.folderId, d.id, null, "REPLACE");
                return soapOk("<renameDocumentResponse>OK</renameDocumentResponse>");
            }
            case "deleteDocument": {
                Folder f = writable(u, Wire.toLong(Wire.attr(body, "folder", "id")));
                String which = Wire.text(body, "document");
                if (f == null || which == null) return fault("Document not found");
                Doc d = store.document(f.id, which);
                if (d == null && Wire.toLong(which) != null) {
                    Doc byId = store.document(Wire.toLong(which));
                    if (byId != null && byId.folderId == f.id) d = byId;
                }
                if (d == null) return fault("Document not found");
                store.changed(u.id, f.id, d.id, null, "DELETE");
                store.deleteDocument(d.id);
                return soapOk("<deleteDocumentResponse>OK</deleteDocumentResponse>");
            }
            case "deleteFolder": {
                Folder f = writable(u, Wire.toLong(Wire.attr(body, "childFolder", "id")));
                if (f == null || f.parentId == null) return fault("Folder not found");
                store.changed(u.id, f.parentId, null, f.id, "DELETE");
                store.deleteFolder(f.id);
                return soapOk("<deleteFolderResponse>OK</deleteFolderResponse>");
            }
            case "createDocument":
                return createDocument(u, body);
            case "queryUserDB":
                return queryUserDB(body);
            default:
                return fault("Unknown action " + action);
        }
    }

    private Reply queryFolder(User u, String body) {
        List<Long> ids = Wire.longs(Wire.attrs(body, "folder", "id"));
        if (ids.isEmpty()) return fault("Missing folder");
        List<Doc> all = new ArrayList<>();
        for (Long id : ids) {
            Folder f = readable(u, id);
            if (f == null) return fault("Folder not found");
            for (Doc d : store.documents(f.id)) if (!all.contains(d)) all.add(d);
        }
        String query = Wire.text(body, "query");
        if (query != null && !query.trim().isEmpty()) {
            List<Long> wanted = new ArrayList<>();
            List<String> words = new ArrayList<>();
            for (String t : query.trim().split("\\s+")) {
                if (t.startsWith("document:")) {
                    Long id = Wire.toLong(t.substring("document:".length()));
                    if (id != null) wanted.add(id);
                } else {
                    String w = t.replace("*", "").replace("\"", "");
                    if (w.contains(":")) w = w.substring(w.indexOf(':') + 1);
                    if (!w.isEmpty()) words.add(w.toLowerCase());
                }
            }
            all.removeIf(d -> {
                if (!wanted.isEmpty()) return !wanted.contains(d.id);
                for (String w : words) if (!d.title.toLowerCase().contains(w)) return true;
                return false;
            });
        }
        String order = Wire.text(body, "order");
        Comparator<Doc> cmp;
        switch (order == null ? "title" : order.trim()) {
            case "published": case "created": case "date":
                cmp = Comparator.comparingLong((Doc d) -> d.published); break;
            case "updated": case "modified":
                cmp = Comparator.comparingLong((Doc d) -> d.updated); break;
            case "size": case "length":
                cmp = Comparator.comparingLong((Doc d) -> d.bytes.length); break;
            default:
                cmp = Comparator.comparing((Doc d) -> d.title.toLowerCase());
        }
        cmp = cmp.thenComparingLong(d -> d.id);
        if ("false".equals(trim(Wire.text(body, "ascending")))) cmp = cmp.reversed();
        all.sort(cmp);
        int offset = Math.max(0, Wire.toInt(trim(Wire.text(body, "offset")), 0));
        int count = Wire.toInt(trim(Wire.text(body, "count")), Integer.MAX_VALUE);
        boolean checksum = "true".equals(trim(Wire.text(body, "checksum")));
        StringBuilder entries = new StringBuilder();
        for (int i = offset; i < all.size() && i - offset < count; i++) {
            Doc d = all.get(i);
            entries.append(entry(d, docHref(d), checksum));
        }
        return soapOk("<queryFolderResponse>" + feed(all.size(), entries.toString()) + "</queryFolderResponse>");
    }

    private Reply createDocument(User u, String body) {
        Folder f = writable(u, Wire.toLong(Wire.attr(body, "folder", "id")));
        String title = Wire.text(body, "atom:title");
        if (f == null) return fault("Folder not found");
        if (title == null || title.trim().isEmpty()) return fault("Missing title");
        title = title.trim();
        if (locked(f)) return fault("Drive is write-locked");
        String raw = Wire.raw(body, "atom:content");
        String mime = Wire.attr(body, "atom:content", "type");
        String content;
        if (raw == null) content = "";
        else if (raw.trim().startsWith("<")) content = raw.trim();
        else content = Wire.unescape(raw.replaceAll("^\n|\n$", ""));
        boolean overwrite = !"false".equals(trim(Wire.text(body, "overwrite")));
        Doc old = store.document(f.id, title);
        if (old != null && !overwrite) return fault("Document already exists");
        Doc d = store.putDocument(f.id, title, content.getBytes(StandardCharsets.UTF_8),
                mime == null ? Mime.of(title) : mime, System.currentTimeMillis());
        if ("application/playlist+xml".equals(mime)) d.namespace = facts.playlistNamespace;
        store.changed(u.id, f.id, d.id, null, old == null ? "ADD" : "REPLACE");
        return soapOk("<createDocumentResponse><documentId>" + d.id + "</documentId></createDocumentResponse>");
    }

    private Reply queryUserDB(String body) {
        String q = trim(Wire.text(body, "query"));
        List<User> found = new ArrayList<>();
        if (q != null && !q.isEmpty()) {
            for (User x : store.users()) {
                boolean hit;
                if (q.startsWith("email:")) hit = x.email != null && x.email.equalsIgnoreCase(q.substring(6).trim());
                else if (q.startsWith("title:")) hit = x.username.equalsIgnoreCase(q.substring(6).trim());
                else hit = x.username.contains(q.toLowerCase());
                if (hit) found.add(x);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (User x : found)
            sb.append("<atom:entry><atom:title>").append(Wire.esc(x.username)).append("</atom:title><dc:user>")
                    .append(x.id).append("</dc:user></atom:entry>");
        return soapOk("<queryUserDBResponse>" + feed(found.size(), sb.toString()) + "</queryUserDBResponse>");
    }

    // ---- folders and documents (REST) ---------------------------------------------------------

    private Reply flatFolder(Request r, Long id) {
        Folder f = readable(r.user, id);
        if (f == null) return error(404, "Folder not found");
        return xml(200, tree(f, false));
    }

    private Reply documents(Request r) {
        List<String> s = r.segs;
        Long f = s.size() > 2 ? Wire.toLong(s.get(2)) : null;
        if (r.method.equals("POST") && s.size() == 3) {
            Folder folder = writable(r.user, f);
            if (folder == null) return error(404, "Folder not found");
            return upload(r, folder, null);
        }
        if (!r.method.equals("GET") || s.size() != 5) return error(404, "Not found");
        Doc d = store.document(orZero(Wire.toLong(s.get(3))));
        if (d == null || f == null || d.folderId != f || readable(r.user, f) == null) return error(404, "Document not found");
        String what = s.get(4);
        if (what.equals("session")) return session(d);
        if (what.equals("1") && d.namespace != null && d.namespace.equals(facts.playlistNamespace)) return xml(200, playlist(r.user, d));
        if (what.equals("1")) return bytes(r, d.mime, d.bytes);
        return thumbnail(d);
    }

    /**
     * A music playlist is fetched as the feed of its songs: the documents that its #EXTCME lines
     * (written by the app's PlaylistHandler) link to and the user may read.
     */
    private String playlist(User u, Doc p) {
        StringBuilder entries = new StringBuilder();
        int count = 0;
        for (String line : new String(p.bytes, StandardCharsets.UTF_8).split("\n")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^#EXTCME:.*/v1/documents/(\\d+)/(\\d+)/").matcher(line);
            Doc d = m.find() ? store.document(Long.parseLong(m.group(2))) : null;
            if (d != null && d.folderId == Long.parseLong(m.group(1)) && readable(u, d.folderId) != null) {
                entries.append(entry(d, docHref(d), false));
                count++;
            }
        }
        return feed(count, entries.toString());
    }

    private Reply session(Doc d) {
        String token = store.newSession(d.folderId, d.id);
        return xml(200, "<document-session sessionId=\"" + token + "\" folderId=\"" + d.folderId
                + "\" documentId=\"" + d.id + "\"/>");
    }

    private Reply thumbnail(Doc d) {
        if (d.mime == null || !d.mime.startsWith("image/")) return error(404, "No thumbnail");
        return new Reply(200, d.mime, d.bytes);
    }

    /** Stores the multipart part document_path in the folder and answers with its feed entry. */
    private Reply upload(Request r, Folder folder, Favorite via) {
        if (locked(folder)) return error(403, "Drive is write-locked");
        Wire.Part part = null;
        for (Wire.Part p : Wire.multipart(r.header.apply("Content-Type"), r.body))
            if ("document_path".equals(p.name) || (part == null && p.filename != null)) part = p;
        if (part == null || part.filename == null) return error(400, "Missing document_path");
        String title = part.filename.substring(Math.max(part.filename.lastIndexOf('/'), part.filename.lastIndexOf('\\')) + 1);
        if (title.isEmpty()) return error(400, "Missing file name");
        Drive drive = store.drive(folder.driveId);
        Doc old = store.document(folder.id, title);
        if (store.used(drive) - (old == null ? 0 : old.bytes.length) + part.data.length > drive.quotaLimit)
            return error(413, "Quota exceeded");
        long published = System.currentTimeMillis();
        String created = r.header.apply("Created-Date");
        if (created != null) {
            try {
                published = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(created.trim()).getTime();
            } catch (ParseException e) {
                // keep now
            }
        }
        Doc d = store.putDocument(folder.id, title, part.data, Mime.of(title), old == null ? published : old.published);
        store.changed(r.user.id, folder.id, d.id, null, old == null ? "ADD" : "REPLACE");
        String href = via == null ? docHref(d) : favoriteFileHref(r.user, via, d);
        return xml(200, feed(1, entry(d, href, false)));
    }

    // ---- favorites ----------------------------------------------------------------------------

    private Reply favorites(Request r) {
        List<String> s = r.segs; // v1 users U favorites ...
        User u = r.user;
        if (s.size() == 4) {
            if (r.method.equals("GET")) {
                List<Favorite> list = store.favorites(u);
                if ("true".equals(r.query.get("desc"))) java.util.Collections.reverse(list);
                StringBuilder sb = new StringBuilder("<favorites>");
                for (Favorite f : list) {
                    WebShare ws = store.webShare(f.webShareId);
                    if (ws == null) continue;
                    User owner = store.user(ws.ownerId);
                    sb.append("<favorite id=\"").append(f.id).append("\" name=\"").append(Wire.esc(f.name))
                            .append("\" sharingUserName=\"").append(Wire.esc(owner.username))
                            .append("\" sharingUsername=\"").append(Wire.esc(owner.username))
                            .append("\" webShareId=\"").append(ws.id)
                            .append("\" password=\"").append(Wire.esc(f.password))
                            .append("\" access=\"").append(Wire.esc(ws.access))
                            .append("\" sharingUserId=\"").append(owner.id).append('"');
                    if (ws.folderId != null) sb.append(" folder_id=\"").append(ws.folderId).append('"');
                    sb.append("/>");
                }
                return xml(200, sb.append("</favorites>").toString());
            }
            if (r.method.equals("POST")) return follow(r);
            return error(405, "Method not allowed");
        }
        Favorite fav = store.favorite(orZero(Wire.toLong(s.get(4))));
        if (fav == null || fav.userId != u.id) return error(404, "Favorite not found");
        WebShare ws = store.webShare(fav.webShareId);
        if (ws == null) return error(404, "WebShare not found");
        if (s.size() == 5) {
            if (r.method.equals("DELETE")) {
                store.unfollow(fav.id);
                return new Reply(204, null, (byte[]) null);
            }
            return error(405, "Method not allowed");
        }
        if (s.get(5).equals("webshare")) {
            if (r.method.equals("POST") && s.size() == 6) return favoriteMkdir(r, fav, ws);
            if (r.method.equals("GET")) return favoriteGet(r, fav, ws, s.subList(6, s.size()));
            return error(405, "Method not allowed");
        }
        Long folderId = Wire.toLong(s.get(5));
        if (folderId == null) return error(404, "Not found");
        boolean inShare = ws.folderId != null ? store.covers(ws, folderId) : sharesDocsIn(ws, folderId);
        if (!inShare) return error(404, "Folder not found in the WebShare");
        if (!canWrite(ws)) return error(403, "The WebShare is read only");
        Folder folder = store.folder(folderId);
        if (s.size() == 6 && r.method.equals("POST")) return upload(r, folder, fav);
        if (s.size() == 8 && r.method.equals("DELETE")) {
            Long id = Wire.toLong(s.get(7));
            if (s.get(6).equals("folders")) {
                Folder sub = id == null ? null : store.folder(id);
                if (sub == null || sub.parentId == null || !store.covers(ws, sub.id) || sub.id == ws.folderId)
                    return error(404, "Folder not found");
                store.changed(u.id, sub.parentId, null, sub.id, "DELETE");
                store.deleteFolder(sub.id);
                return new Reply(204, null, (byte[]) null);
            }
            if (s.get(6).equals("documents")) {
                Doc d = id == null ? null : store.document(id);
                if (d == null || !(store.covers(ws, d.folderId) || ws.documentIds.contains(d.id)))
                    return error(404, "Document not found");
                store.changed(u.id, d.folderId, d.id, null, "DELETE");
                store.deleteDocument(d.id);
                return new Reply(204, null, (byte[]) null);
            }
        }
        return error(404, "Not found");
    }

    private Reply follow(Request r) {
        Map<String, String> a = Wire.element(r.text(), "favorite");
        if (a == null) return error(400, "Missing favorite");
        User owner = store.user(a.getOrDefault("sharingUsername", ""));
        if (owner == null) return error(404, "Sharing user not found");
        WebShare ws = null;
        Long id = Wire.toLong(a.get("webShareId"));
        if (id != null) {
            ws = store.webShare(id);
            if (ws != null && ws.ownerId != owner.id) ws = null;
        }
        if (ws == null) {
            String name = a.get("webShareName");
            if (name == null || name.isEmpty() || name.equals("null")) name = a.get("name");
            if (name != null) ws = store.webShare(owner, name);
        }
        if (ws == null) return error(404, "WebShare not found");
        String password = a.getOrDefault("password", "");
        if (ws.password != null && !ws.password.isEmpty()) {
            if (password.isEmpty()) return error(403, "Please provide a valid password to access this webshare");
            if (!password.equals(ws.password)) return error(403, "Wrong password");
        }
        for (Favorite f : store.favorites(r.user))
            if (f.webShareId == ws.id) return error(409, "The WebShare is already added");
        String name = a.get("name");
        Favorite f = store.follow(r.user, ws, name == null || name.equals("null") ? null : name, password);
        return xml(200, "<favorite id=\"" + f.id + "\" name=\"" + Wire.esc(f.name) + "\" webShareId=\"" + ws.id + "\"/>");
    }

    private Reply favoriteMkdir(Request r, Favorite fav, WebShare ws) {
        Map<String, String> a = Wire.element(r.text(), "newFolder");
        Long parentId = a == null ? null : Wire.toLong(a.get("folderId"));
        String name = a == null ? null : a.get("childName");
        if (parentId == null || !store.covers(ws, parentId)) return error(404, "Folder not found in the WebShare");
        if (name == null || name.trim().isEmpty()) return error(400, "Missing folder name");
        if (!canWrite(ws)) return error(403, "The WebShare is read only");
        Folder parent = store.folder(parentId);
        if (locked(parent)) return error(403, "Drive is write-locked");
        boolean existed = store.child(parentId, name.trim()) != null;
        Folder f = store.addFolder(parentId, name.trim());
        if (!existed) store.changed(r.user.id, parentId, null, f.id, "ADD");
        return xml(200, "<newFolder><newFolderId>" + f.id + "</newFolderId></newFolder>");
    }

    /** A favorite's listing (its root or a folder below it by name), or one of its files or thumbnails. */
    private Reply favoriteGet(Request r, Favorite fav, WebShare ws, List<String> path) {
        List<Folder> subs = new ArrayList<>();
        List<Doc> docs = new ArrayList<>();
        Folder cur = ws.folderId == null ? null : store.folder(ws.folderId);
        if (ws.folderId != null && cur == null) return error(404, "WebShare not found");
        for (int i = 0; i < path.size(); i++) {
            String seg = path.get(i);
            boolean lastSeg = i == path.size() - 1;
            Folder next = cur == null ? null : store.child(cur.id, seg);
            if (next != null) {
                cur = next;
                continue;
            }
            if (!lastSeg) return error(404, "Folder not found");
            Doc d = null;
            if (cur != null) d = store.document(cur.id, seg);
            else for (Long id : ws.documentIds) {
                Doc x = store.document(id);
                if (x != null && x.title.equals(seg)) d = x;
            }
            if (d == null) return error(404, "Document not found");
            return r.query.containsKey("s") ? thumbnail(d) : bytes(r, d.mime, d.bytes);
        }
        if (cur != null) {
            subs.addAll(store.children(cur.id));
            docs.addAll(store.documents(cur.id));
        } else {
            for (Long id : ws.documentIds) {
                Doc x = store.document(id);
                if (x != null) docs.add(x);
            }
            docs.sort(Comparator.comparing((Doc d) -> d.title.toLowerCase()));
        }
        if ("true".equals(r.query.get("desc"))) {
            java.util.Collections.reverse(subs);
            java.util.Collections.reverse(docs);
        }
        int total = subs.size() + docs.size();
        int offset = Math.max(0, Wire.toInt(r.query.get("offset"), 0));
        // A page of 100 entries unless the request asks for another count (the app pages by 100).
        int count = Wire.toInt(r.query.get("count"), 100);
        String base = "/v1/users/" + r.user.id + "/favorites/" + fav.id + "/webshare";
        for (String seg : path) base += "/" + Wire.encSegment(seg);
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < total && i - offset < count; i++) {
            if (i < subs.size()) {
                Folder f = subs.get(i);
                sb.append("<atom:entry><atom:title>").append(Wire.esc(f.name)).append("</atom:title><dc:folder>")
                        .append(f.parentId).append("</dc:folder><dc:childFolder>").append(f.id)
                        .append("</dc:childFolder><atom:link rel=\"alternate\" href=\"http://").append(facts.apiHost)
                        .append(":80").append(base).append('/').append(Wire.encSegment(f.name)).append("\"/></atom:entry>");
            } else {
                Doc d = docs.get(i - subs.size());
                sb.append(entry(d, "https://" + facts.apiHost + base + "/" + Wire.encSegment(d.title), false));
            }
        }
        return xml(200, feed(total, sb.toString()));
    }

    private String favoriteFileHref(User u, Favorite fav, Doc d) {
        WebShare ws = store.webShare(fav.webShareId);
        List<String> names = new ArrayList<>();
        if (ws != null && ws.folderId != null)
            for (Folder f = store.folder(d.folderId); f != null && f.id != ws.folderId; f = store.folder(orZero(f.parentId)))
                names.add(0, f.name);
        StringBuilder sb = new StringBuilder("https://" + facts.apiHost + "/v1/users/" + u.id + "/favorites/" + fav.id + "/webshare");
        for (String n : names) sb.append('/').append(Wire.encSegment(n));
        return sb.append('/').append(Wire.encSegment(d.title)).toString();
    }

    private boolean sharesDocsIn(WebShare ws, long folderId) {
        for (Long id : ws.documentIds) {
            Doc d = store.document(id);
            if (d != null && d.folderId == folderId) return true;
        }
        return false;
    }

    private static boolean canWrite(WebShare ws) {
        return ws.access != null && !ws.access.isEmpty() && !ws.access.equals("read") && !ws.access.equals("null");
    }

    // ---- web shares ---------------------------------------------------------------------------

    private Reply webShares(Request r) {
        List<String> s = r.segs; // v1 users U webshares [id]
        User u = r.user;
        if (s.size() == 4) {
            if (r.method.equals("GET")) {
                List<WebShare> list = store.webShares(u);
                if ("true".equals(r.query.get("desc"))) java.util.Collections.reverse(list);
                boolean resources = !"false".equals(r.query.get("resources"));
                StringBuilder sb = new StringBuilder("<webshares>");
                for (WebShare ws : list) sb.append(webShareXml(ws, resources));
                return xml(200, sb.append("</webshares>").toString());
            }
            if (r.method.equals("POST")) return createShare(r);
            return error(405, "Method not allowed");
        }
        WebShare ws = store.webShare(orZero(Wire.toLong(s.get(4))));
        if (ws == null || ws.ownerId != u.id || s.size() != 5) return error(404, "WebShare not found");
        switch (r.method) {
            case "GET":
                return xml(200, webShareXml(ws, true));
            case "POST": {
                Map<String, String> a = Wire.element(r.text(), "webshare");
                if (a == null) return error(400, "Missing webshare");
                String name = clean(a.get("name"));
                if (!name.isEmpty() && !name.equalsIgnoreCase(ws.name)) {
                    if (store.webShare(u, name) != null) return error(409, "A WebShare with that name exists");
                    ws.name = name;
                }
                if (a.containsKey("description")) ws.description = clean(a.get("description"));
                if (a.containsKey("visibility") && !clean(a.get("visibility")).isEmpty()) ws.visibility = clean(a.get("visibility"));
                if (a.containsKey("password")) ws.password = clean(a.get("password"));
                if (a.containsKey("access") && !clean(a.get("access")).isEmpty()) ws.access = clean(a.get("access"));
                return xml(200, webShareXml(ws, true));
            }
            case "DELETE":
                store.deleteWebShare(ws.id);
                return new Reply(204, null, (byte[]) null);
            default:
                return error(405, "Method not allowed");
        }
    }

    private Reply createShare(Request r) {
        String body = r.text();
        Map<String, String> a = Wire.element(body, "webshare");
        if (a == null) return error(400, "Missing webshare");
        String name = clean(a.get("name"));
        if (name.isEmpty()) return error(400, "Missing name");
        if (store.webShare(r.user, name) != null) return error(409, "A WebShare with that name exists");
        Long folderId = Wire.toLong(Wire.attr(body, "folder", "id"));
        List<Long> docIds = Wire.longs(Wire.attrs(body, "document", "id"));
        if (folderId != null) {
            Folder f = store.folder(folderId);
            if (f == null || store.owner(f) != r.user) return error(404, "Folder not found");
        } else {
            if (docIds.isEmpty()) return error(400, "Nothing to share");
            for (Long id : docIds) {
                Doc d = store.document(id);
                if (d == null || store.owner(store.folder(d.folderId)) != r.user) return error(404, "Document not found");
            }
        }
        long[] ids = new long[docIds.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = docIds.get(i);
        WebShare ws = store.addWebShare(r.user, name, folderId, folderId != null ? new long[0] : ids);
        ws.description = clean(a.get("description"));
        ws.visibility = clean(a.get("visibility")).isEmpty() ? "public" : clean(a.get("visibility"));
        ws.password = clean(a.get("password"));
        ws.access = clean(a.get("access")).isEmpty() ? "read" : clean(a.get("access"));
        return xml(200, "<webshares>" + webShareXml(ws, true) + "</webshares>");
    }

    private String webShareXml(WebShare ws, boolean resources) {
        StringBuilder sb = new StringBuilder("<webshare id=\"").append(ws.id).append("\" name=\"").append(Wire.esc(ws.name))
                .append("\" visibility=\"").append(Wire.esc(ws.visibility)).append("\" description=\"")
                .append(Wire.esc(ws.description)).append("\" password=\"").append(Wire.esc(ws.password))
                .append("\" access=\"").append(Wire.esc(ws.access)).append("\">");
        if (resources) {
            if (ws.folderId != null) {
                Folder f = store.folder(ws.folderId);
                if (f != null) sb.append("<folder id=\"").append(f.id).append("\" name=\"").append(Wire.esc(f.name)).append("\"/>");
            } else {
                for (Long id : ws.documentIds) {
                    Doc d = store.document(id);
                    if (d != null)
                        sb.append("<document id=\"").append(d.id).append("\" folder=\"").append(d.folderId)
                                .append("\" name=\"").append(Wire.esc(d.title)).append("\"/>");
                }
            }
        }
        return sb.append("</webshare>").toString();
    }

    // ---- invites, lifestream, push ------------------------------------------------------------

    private Reply invite(Request r) {
        Long uid = Wire.toLong(r.segs.get(3));
        if (uid == null || uid != r.user.id) return error(403, "Forbidden: not your user id");
        String body = r.text();
        List<WebShare> list = new ArrayList<>();
        for (Long id : Wire.longs(Wire.attrs(body, "webshare", "id"))) {
            WebShare ws = store.webShare(id);
            if (ws == null) return error(404, "WebShare not found");
            boolean follows = false;
            for (Favorite f : store.favorites(r.user)) follows |= f.webShareId == ws.id;
            if (ws.ownerId != r.user.id && !follows) return error(403, "Not your WebShare");
            list.add(ws);
        }
        int sent = 0;
        for (String to : Wire.attrs(body, "recipient", "userId")) {
            Long id = Wire.toLong(to);
            User x = id != null ? store.user(id) : store.userByEmail(to);
            if (x == null && id == null) x = store.user(to);
            for (WebShare ws : list) {
                if (x == null) {
                    if (to.contains("@")) store.mailedInvites.add(to + " " + ws.id);
                    continue;
                }
                store.addInvite(r.user, x, ws, fullName(r.user) + " has invited you to the WebShare " + ws.name);
                sent++;
            }
        }
        return xml(200, "<webshareInvite><sent>" + sent + "</sent></webshareInvite>");
    }

    private Reply lifestream(Request r) {
        List<String> s = r.segs; // v1 users U lifestream [eventId]
        User u = r.user;
        String type = r.query.get("type");
        if (r.method.equals("DELETE")) {
            if (s.size() == 5) {
                Event e = store.event(orZero(Wire.toLong(s.get(4))));
                if (e == null || e.userId != u.id) return error(404, "Event not found");
                store.deleteEvent(e.id);
            } else {
                Long thread = Wire.toLong(r.query.get("thread"));
                for (Event e : store.events(u, type))
                    if (thread == null || e.webShareId == thread) store.deleteEvent(e.id);
            }
            return new Reply(204, null, (byte[]) null);
        }
        if (!r.method.equals("GET") || s.size() != 4) return error(405, "Method not allowed");
        List<Event> list = new ArrayList<>();
        for (Event e : store.events(u, type)) if (store.webShare(e.webShareId) != null || e.type.equals("webshareUpdate")) list.add(e);
        int offset = Math.max(0, Wire.toInt(r.query.get("offset"), 0));
        int count = Wire.toInt(r.query.get("count"), Integer.MAX_VALUE);
        StringBuilder sb = new StringBuilder("<lifestream xmlns:os=\"" + nsOs + "\"><os:totalResults>" + list.size() + "</os:totalResults>");
        for (int i = offset; i < list.size() && i - offset < count; i++) sb.append(eventXml(list.get(i)));
        return xml(200, sb.append("</lifestream>").toString());
    }

    private String eventXml(Event e) {
        StringBuilder sb = new StringBuilder("<event id=\"").append(e.id).append("\" type=\"").append(e.type)
                .append("\" published=\"").append(date(e.time)).append("\">");
        if (e.type.equals("webshareInvite")) {
            WebShare ws = store.webShare(e.webShareId);
            User from = store.user(e.fromUserId);
            sb.append("<webshareInvite><webshare id=\"").append(ws.id).append("\" name=\"").append(Wire.esc(ws.name))
                    .append("\" sharingUsername=\"").append(Wire.esc(from.username))
                    .append("\" sharingUserFirstName=\"").append(Wire.esc(from.firstname))
                    .append("\" sharingUserLastName=\"").append(Wire.esc(from.lastname))
                    .append("\" password=\"").append(Wire.esc(ws.password)).append("\"/><data data=\"\"/>")
                    .append(leaf("message", e.message)).append("</webshareInvite>");
        } else {
            sb.append("<webshareUpdate");
            if (e.favoriteId != null) sb.append(" favorite=\"").append(e.favoriteId).append('"');
            sb.append(" webshare=\"").append(e.webShareId).append("\">");
            String action = "<action type=\"" + (e.action == null ? "ADD" : e.action) + "\"/>";
            if (e.documentId != null)
                sb.append("<document document=\"").append(e.documentId).append("\" folder=\"").append(e.folderId)
                        .append("\">").append(action).append("</document>");
            else if (e.folderId != null) {
                sb.append("<folder folder=\"").append(e.folderId).append('"');
                if (e.parentFolderId != null) sb.append(" parentFolder=\"").append(e.parentFolderId).append('"');
                sb.append('>').append(action).append("</folder>");
            } else sb.append(action);
            sb.append("</webshareUpdate>");
        }
        return sb.append("</event>").toString();
    }

    private Reply push(Request r) {
        Long uid = Wire.toLong(r.segs.get(2));
        if (uid == null || uid != r.user.id) return error(403, "Forbidden: not your user id");
        String body = r.text();
        String device = Wire.attr(body, "device", "id");
        if (device == null) return error(400, "Missing device");
        if (!r.user.pushDevices.contains(device)) r.user.pushDevices.add(device);
        if ("true".equals(trim(Wire.text(body, "hotUpdate")))) r.user.hotUpdate = true;
        return new Reply(204, null, (byte[]) null);
    }

    // ==== reply shapes ==========================================================================

    private String drivesXml(User u) {
        StringBuilder sb = new StringBuilder("<drives>");
        for (Drive d : store.drives(u))
            sb.append("<drive><driveId>").append(d.id).append("</driveId><ownerId>").append(d.ownerId)
                    .append("</ownerId><folderId>").append(d.rootFolderId).append("</folderId><sysname>")
                    .append(Wire.esc(d.sysname)).append("</sysname><name>").append(Wire.esc(d.name))
                    .append("</name><system>").append(Wire.esc(d.system)).append("</system><currentSize>")
                    .append(store.used(d)).append("</currentSize><quotaLimit>").append(d.quotaLimit)
                    .append("</quotaLimit><readLocked>").append(d.readLocked).append("</readLocked><writeLocked>")
                    .append(d.writeLocked).append("</writeLocked></drive>");
        return sb.append("</drives>").toString();
    }

    /** A folder with its sub-folders: all levels (getFolderXML) or one level (the REST folder). */
    private String tree(Folder f, boolean deep) {
        StringBuilder sb = new StringBuilder();
        sb.append("<fs:folder xmlns:fs=\"").append(nsFs).append("\" id=\"").append(f.id).append('"');
        if (deep) sb.append(" name=\"").append(Wire.esc(f.name)).append('"');
        sb.append('>');
        for (Folder c : store.children(f.id)) {
            if (deep) subtree(sb, c);
            else sb.append("<fs:folder id=\"").append(c.id).append("\" name=\"").append(Wire.esc(c.name)).append("\"/>");
        }
        return sb.append("</fs:folder>").toString();
    }

    private void subtree(StringBuilder sb, Folder f) {
        sb.append("<fs:folder id=\"").append(f.id).append("\" name=\"").append(Wire.esc(f.name)).append('"');
        List<Folder> kids = store.children(f.id);
        if (kids.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Folder c : kids) subtree(sb, c);
        sb.append("</fs:folder>");
    }

    private String feed(int total, String entries) {
        return "<atom:feed xmlns:atom=\"" + nsAtom + "\" xmlns:dc=\"" + nsDc + "\" xmlns:os=\"" + nsOs
                + "\"><os:totalResults>" + total + "</os:totalResults>" + entries + "</atom:feed>";
    }

    private String entry(Doc d, String href, boolean md5) {
        StringBuilder sb = new StringBuilder("<atom:entry><atom:title>").append(Wire.esc(d.title))
                .append("</atom:title><atom:published>").append(date(d.published))
                .append("</atom:published><atom:updated>").append(date(d.updated))
                .append("</atom:updated><atom:link rel=\"alternate\" type=\"").append(Wire.esc(d.mime))
                .append("\" length=\"").append(d.bytes.length).append("\" href=\"").append(Wire.esc(href))
                .append("\"/><dc:document>").append(d.id).append("</dc:document><dc:folder>").append(d.folderId)
                .append("</dc:folder>");
        if (d.mime != null && d.mime.startsWith("image/")) sb.append("<dc:thumbnail>").append(Store.THUMB_ID).append("</dc:thumbnail>");
        sb.append(leaf("dc:root", d.root)).append(leaf("dc:namespace", d.namespace))
                .append(leaf("dc:artist", d.artist)).append(leaf("dc:name", d.songName));
        if (md5) sb.append("<dc:md5>").append(d.md5()).append("</dc:md5>");
        return sb.append("</atom:entry>").toString();
    }

    private String docHref(Doc d) {
        return "https://" + facts.apiHost + "/v1/documents/" + d.folderId + "/" + d.id + "/1";
    }

    private static String leaf(String tag, String value) {
        return value == null || value.isEmpty() ? "" : "<" + tag + ">" + Wire.esc(value) + "</" + tag + ">";
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    private Reply soapOk(String inner) {
        return new Reply(200, "text/xml; charset=utf-8", envelope(inner));
    }

    private Reply fault(String message) {
        return new Reply(500, "text/xml; charset=utf-8", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
                + Wire.esc(message) + "</faultstring></SOAP-ENV:Fault>"));
    }

    private String envelope(String inner) {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + nsSoap + "\"><SOAP-ENV:Body>" + inner
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static Reply xml(int status, String body) {
        return new Reply(status, "text/xml; charset=utf-8", body);
    }

    static Reply error(int status, String message) {
        return xml(status, "<error><code>" + status + "</code><message>" + Wire.esc(message) + "</message></error>");
    }

    /** Document bytes, honouring a single "Range: bytes=a-b" (media players ask for ranges). */
    private static Reply bytes(Request r, String mime, byte[] data) {
        String range = r.header.apply("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",") && data.length > 0) {
            String[] ab = range.substring(6).trim().split("-", -1);
            Long a = Wire.toLong(ab[0]), b = ab.length > 1 ? Wire.toLong(ab[1]) : null;
            long from = a != null ? a : data.length - (b == null ? 0 : b);
            long to = a != null && b != null ? Math.min(b, data.length - 1) : data.length - 1;
            if (from >= 0 && from <= to && from < data.length) {
                Reply rep = new Reply(206, mime, java.util.Arrays.copyOfRange(data, (int) from, (int) to + 1));
                rep.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                rep.headers.put("Accept-Ranges", "bytes");
                return rep;
            }
        }
        Reply rep = new Reply(200, mime == null ? "application/octet-stream" : mime, data);
        rep.headers.put("Accept-Ranges", "bytes");
        return rep;
    }

    // ==== access ================================================================================

    /** The folder when the user owns it or follows a share that covers it. */
    private Folder readable(User u, Long id) {
        Folder f = id == null ? null : store.folder(id);
        if (f == null) return null;
        if (store.owner(f) == u) return f;
        for (Favorite fav : store.favorites(u)) {
            WebShare ws = store.webShare(fav.webShareId);
            if (ws != null && (store.covers(ws, f.id) || sharesDocsIn(ws, f.id))) return f;
        }
        return null;
    }

    /** The folder when it is on one of the user's own drives. */
    private Folder writable(User u, Long id) {
        Folder f = id == null ? null : store.folder(id);
        return f != null && store.owner(f) == u ? f : null;
    }

    private boolean locked(Folder f) {
        Drive d = store.drive(f.driveId);
        return d != null && d.writeLocked;
    }

    private static String fullName(User u) {
        String n = ((u.firstname == null ? "" : u.firstname) + " " + (u.lastname == null ? "" : u.lastname)).trim();
        return n.isEmpty() ? u.username : n;
    }

    private static String clean(String v) {
        return v == null || v.equals("null") ? "" : v.trim();
    }

    private static String trim(String v) {
        return v == null ? null : v.trim();
    }

    private static long orZero(Long v) {
        return v == null ? 0 : v;
    }
}

// The stand-in for the cloud file service, for tests and tries on this machine:
// its in-memory store of users, drives, folders, documents (with their bytes), web shares,
// favorites, lifestream events and media sessions. Every reply of the server is computed from it,
// and tests use it to make fixtures and to check what the app changed.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class Store {

    /** Folders every new user's home drive gets (paths below its root). */
    public static final List<String> HOME_TREE = List.of(
            "Desktop", "Documents", "Documents/Pictures", "Documents/Pictures/Android Camera",
            "Documents/Music", "Documents/Music/Playlists", "Documents/Movies", "Public");
    /** Folders every new user's library drive gets. */
    public static final List<String> LIBRARY_TREE = List.of("Devices");
    public static final String HOME_SYSNAME = "xios";
    public static final String LIBRARY_SYSNAME = "lib";
    public static final long HOME_QUOTA = 3L << 30;
    public static final long LIBRARY_QUOTA = 1L << 30;
    /** Thumbnail id given to image documents in listings (the size code the app asks for). */
    public static final int THUMB_ID = 32769;

    public static final class User {
        public long id;
        public String username, password, email, firstname, lastname;
        public long homeDriveId, libraryDriveId;
        public final List<String> pushDevices = new ArrayList<>();
        public boolean hotUpdate;
        public final List<String> campaigns = new ArrayList<>();
    }

    public static final class Drive {
        public long id, ownerId, rootFolderId;
        public String sysname, name, system;
        public long quotaLimit;
        public boolean readLocked, writeLocked;
    }

    public static final class Folder {
        public long id, driveId;
        public Long parentId;
        public String name;
    }

    public static final class Doc {
        public long id, folderId;
        public String title, mime;
        public byte[] bytes;
        public long published, updated;
        public String root, namespace, artist, songName;

        public String md5() {
            return Store.md5Hex(bytes);
        }
    }

    public static final class WebShare {
        public long id, ownerId;
        public String name, description = "", visibility = "public", password = "", access = "read";
        /** The shared folder, or null for a share of documents. */
        public Long folderId;
        public final List<Long> documentIds = new ArrayList<>();
    }

    public static final class Favorite {
        public long id, userId, webShareId;
        public String name, password = "";
    }

    public static final class Event {
        public long id, userId, time;
        /** webshareInvite or webshareUpdate */
        public String type;
        public long webShareId;
        public Long favoriteId, folderId, parentFolderId, documentId;
        /** ADD or REPLACE (updates) */
        public String action;
        public String message;
        public long fromUserId;
        public String password;
    }

    private final AtomicLong ids = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Drive> drives = new LinkedHashMap<>();
    final Map<Long, Folder> folders = new LinkedHashMap<>();
    final Map<Long, Doc> docs = new LinkedHashMap<>();
    final Map<Long, WebShare> shares = new LinkedHashMap<>();
    final Map<Long, Favorite> favorites = new LinkedHashMap<>();
    final Map<Long, Event> events = new LinkedHashMap<>();
    /** media session token -> {folderId, documentId} */
    final Map<String, long[]> sessions = new LinkedHashMap<>();
    /** Invites sent to e-mail addresses that belong to no user. */
    public final List<String> mailedInvites = Collections.synchronizedList(new ArrayList<>());
    /** The help document served at the app's literal PDF URLs. */
    public final byte[] helpPdf = Pdf.helpDocument();

    public long nextId() {
        return ids.incrementAndGet();
    }

    // ---- users -------------------------------------------------------------------------------

    /** Adds a user with a home and a library drive and their standard folders; an existing name gets the new password. */
    public synchronized User addUser(String username, String password) {
        return addUser(username, password, username + "@mail.example", username, "Tester");
    }

    public synchronized User addUser(String username, String password, String email, String firstname, String lastname) {
        String name = username.toLowerCase().trim();
        User u = user(name);
        if (u != null) {
            u.password = password;
            return u;
        }
        u = new User();
        u.id = nextId();
        u.username = name;
        u.password = password;
        u.email = email;
        u.firstname = firstname;
        u.lastname = lastname;
        users.put(u.id, u);
        Drive home = addDrive(u, HOME_SYSNAME, "Home", "home", HOME_QUOTA);
        Drive lib = addDrive(u, LIBRARY_SYSNAME, "Library", "library", LIBRARY_QUOTA);
        u.homeDriveId = home.id;
        u.libraryDriveId = lib.id;
        for (String p : HOME_TREE) folderPath(home.rootFolderId, p, true);
        for (String p : LIBRARY_TREE) folderPath(lib.rootFolderId, p, true);
        return u;
    }

    private Drive addDrive(User u, String sysname, String name, String system, long quota) {
        Drive d = new Drive();
        d.id = nextId();
        d.ownerId = u.id;
        d.sysname = sysname;
        d.name = name;
        d.system = system;
        d.quotaLimit = quota;
        drives.put(d.id, d);
        Folder root = new Folder();
        root.id = nextId();
        root.driveId = d.id;
        root.name = sysname;
        folders.put(root.id, root);
        d.rootFolderId = root.id;
        return d;
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized User user(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username.trim())) return u;
        return null;
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    // ---- drives and folders ------------------------------------------------------------------

    public synchronized Drive drive(long id) {
        return drives.get(id);
    }

    public synchronized List<Drive> drives(User u) {
        List<Drive> out = new ArrayList<>();
        for (Drive d : drives.values()) if (d.ownerId == u.id) out.add(d);
        return out;
    }

    public synchronized Drive home(User u) {
        return drives.get(u.homeDriveId);
    }

    public synchronized Drive library(User u) {
        return drives.get(u.libraryDriveId);
    }

    public synchronized long used(Drive d) {
        long sum = 0;
        for (Doc doc : docs.values()) {
            Folder f = folders.get(doc.folderId);
            if (f != null && f.driveId == d.id) sum += doc.bytes.length;
        }
        return sum;
    }

    public synchronized Folder folder(long id) {
        return folders.get(id);
    }

    /** The folder at a path ("Documents/Pictures") below the user's home root, or null. */
    public synchronized Folder folder(User u, String path) {
        return folderPath(home(u).rootFolderId, path, false);
    }

    /** The folder at a path below the user's library root, or null. */
    public synchronized Folder libraryFolder(User u, String path) {
        return folderPath(library(u).rootFolderId, path, false);
    }

    synchronized Folder folderPath(long rootId, String path, boolean create) {
        Folder f = folders.get(rootId);
        for (String part : path.split("/")) {
            if (part.isEmpty() || f == null) continue;
            Folder next = child(f.id, part);
            if (next == null && create) next = addFolder(f.id, part);
            f = next;
        }
        return f;
    }

    public synchronized Folder child(long parentId, String name) {
        for (Folder f : folders.values())
            if (f.parentId != null && f.parentId == parentId && f.name.equalsIgnoreCase(name)) return f;
        return null;
    }

    /** Sub-folders of a folder, sorted by name. */
    public synchronized List<Folder> children(long folderId) {
        List<Folder> out = new ArrayList<>();
        for (Folder f : folders.values()) if (f.parentId != null && f.parentId == folderId) out.add(f);
        out.sort(Comparator.comparing((Folder f) -> f.name.toLowerCase()));
        return out;
    }

    /** Makes a sub-folder; a folder of that name that already exists is returned instead. */
    public synchronized Folder addFolder(long parentId, String name) {
        Folder parent = folders.get(parentId);
        if (parent == null) throw new IllegalArgumentException("no folder " + parentId);
        Folder existing = child(parentId, name);
        if (existing != null) return existing;
        Folder f = new Folder();
        f.id = nextId();
        f.parentId = parentId;
        f.driveId = parent.driveId;
        f.name = name;
        folders.put(f.id, f);
        return f;
    }

    public synchronized void renameFolder(long id, String name) {
        folders.get(id).name = name;
    }

    /** Removes a folder with all its sub-folders and documents. */
    public synchronized void deleteFolder(long id) {
        for (Folder c : children(id)) deleteFolder(c.id);
        for (Doc d : documents(id)) deleteDocument(d.id);
        folders.remove(id);
        shares.values().removeIf(s -> s.folderId != null && s.folderId == id);
    }

    public synchronized boolean isWithin(long folderId, long ancestorId) {
        for (Folder f = folders.get(folderId); f != null; f = f.parentId == null ? null : folders.get(f.parentId))
            if (f.id == ancestorId) return true;
        return false;
    }

    /** The folder and all folders below it. */
    public synchronized List<Folder> subtree(long folderId) {
        List<Folder> out = new ArrayList<>();
        Folder f = folders.get(folderId);
        if (f == null) return out;
        out.add(f);
        for (Folder c : children(folderId)) out.addAll(subtree(c.id));
        return out;
    }

    public synchronized User owner(Folder f) {
        Drive d = drives.get(f.driveId);
        return d == null ? null : users.get(d.ownerId);
    }

    // ---- documents ---------------------------------------------------------------------------

    public synchronized Doc document(long id) {
        return docs.get(id);
    }

    /** Documents of a folder, sorted by title. */
    public synchronized List<Doc> documents(long folderId) {
        List<Doc> out = new ArrayList<>();
        for (Doc d : docs.values()) if (d.folderId == folderId) out.add(d);
        out.sort(Comparator.comparing((Doc d) -> d.title.toLowerCase()));
        return out;
    }

    public synchronized Doc document(long folderId, String title) {
        for (Doc d : docs.values()) if (d.folderId == folderId && d.title.equals(title)) return d;
        return null;
    }

    /** Stores a document; one of the same title in that folder is overwritten (keeping its id). */
    public synchronized Doc putDocument(long folderId, String title, byte[] bytes) {
        return putDocument(folderId, title, bytes, Mime.of(title), System.currentTimeMillis());
    }

    public synchronized Doc putDocument(long folderId, String title, byte[] bytes, String mime, long published) {
        if (!folders.containsKey(folderId)) throw new IllegalArgumentException("no folder " + folderId);
        Doc d = document(folderId, title);
        long now = System.currentTimeMillis();
        if (d == null) {
            d = new Doc();
            d.id = nextId();
            d.folderId = folderId;
            d.title = title;
            d.published = published;
            docs.put(d.id, d);
        }
        d.bytes = bytes.clone();
        d.mime = mime;
        d.updated = now;
        return d;
    }

    public synchronized void renameDocument(long id, String title) {
        Doc d = docs.get(id);
        d.title = title;
        d.updated = System.currentTimeMillis();
    }

    public synchronized void deleteDocument(long id) {
        docs.remove(id);
        for (WebShare s : shares.values()) s.documentIds.remove(id);
    }

    /** A sync document (the app's device settings) in the user's library Devices folder. */
    public synchronized Doc addSyncDocument(User u, String title, String xml) {
        Folder devices = folderPath(library(u).rootFolderId, "Devices", true);
        return putDocument(devices.id, title, xml.getBytes(StandardCharsets.UTF_8), "text/xml", System.currentTimeMillis());
    }

    // ---- web shares and favorites ------------------------------------------------------------

    public synchronized WebShare addWebShare(User owner, String name, Long folderId, long... documentIds) {
        WebShare s = new WebShare();
        s.id = nextId();
        s.ownerId = owner.id;
        s.name = name;
        s.folderId = folderId;
        for (long d : documentIds) s.documentIds.add(d);
        shares.put(s.id, s);
        return s;
    }

    public synchronized WebShare webShare(long id) {
        return shares.get(id);
    }

    public synchronized WebShare webShare(User owner, String name) {
        for (WebShare s : shares.values()) if (s.ownerId == owner.id && s.name.equalsIgnoreCase(name)) return s;
        return null;
    }

    /** The user's own web shares, by name. */
    public synchronized List<WebShare> webShares(User owner) {
        List<WebShare> out = new ArrayList<>();
        for (WebShare s : shares.values()) if (s.ownerId == owner.id) out.add(s);
        out.sort(Comparator.comparing((WebShare s) -> s.name.toLowerCase()));
        return out;
    }

    public synchronized void deleteWebShare(long id) {
        shares.remove(id);
        favorites.values().removeIf(f -> f.webShareId == id);
    }

    public synchronized Favorite follow(User u, WebShare s, String name, String password) {
        Favorite f = new Favorite();
        f.id = nextId();
        f.userId = u.id;
        f.webShareId = s.id;
        f.name = name == null || name.isEmpty() ? s.name : name;
        f.password = password == null ? "" : password;
        favorites.put(f.id, f);
        return f;
    }

    public synchronized Favorite favorite(long id) {
        return favorites.get(id);
    }

    public synchronized List<Favorite> favorites(User u) {
        List<Favorite> out = new ArrayList<>();
        for (Favorite f : favorites.values()) if (f.userId == u.id) out.add(f);
        out.sort(Comparator.comparing((Favorite f) -> f.name.toLowerCase()));
        return out;
    }

    public synchronized void unfollow(long favoriteId) {
        favorites.remove(favoriteId);
    }

    /** Whether the share covers this folder (its folder or one below it). */
    public synchronized boolean covers(WebShare s, long folderId) {
        return s.folderId != null && isWithin(folderId, s.folderId);
    }

    // ---- lifestream --------------------------------------------------------------------------

    public synchronized Event addInvite(User from, User to, WebShare s, String message) {
        Event e = newEvent(to, "webshareInvite", s);
        e.fromUserId = from.id;
        e.message = message;
        e.password = s.password;
        return e;
    }

    public synchronized Event addUpdate(User to, WebShare s, Favorite viaFavorite, String action, Long folderId, Long parentFolderId, Long documentId) {
        Event e = newEvent(to, "webshareUpdate", s);
        e.favoriteId = viaFavorite == null ? null : viaFavorite.id;
        e.action = action;
        e.folderId = folderId;
        e.parentFolderId = parentFolderId;
        e.documentId = documentId;
        return e;
    }

    private Event newEvent(User to, String type, WebShare s) {
        Event e = new Event();
        e.id = nextId();
        e.userId = to.id;
        e.type = type;
        e.webShareId = s.id;
        e.time = System.currentTimeMillis();
        events.put(e.id, e);
        return e;
    }

    /** The user's events of a type (all types when null), newest first. */
    public synchronized List<Event> events(User u, String type) {
        List<Event> out = new ArrayList<>();
        for (Event e : events.values()) if (e.userId == u.id && (type == null || type.equals(e.type))) out.add(e);
        out.sort(Comparator.comparingLong((Event e) -> e.time).thenComparingLong(e -> e.id).reversed());
        return out;
    }

    public synchronized Event event(long id) {
        return events.get(id);
    }

    public synchronized void deleteEvent(long id) {
        events.remove(id);
    }

    /**
     * Tells the followers of every share that covers a changed folder or document (and the owner,
     * when someone else made the change) with a webshareUpdate event.
     */
    public synchronized void changed(long actorId, long folderId, Long documentId, Long childFolderId, String action) {
        for (WebShare s : new ArrayList<>(shares.values())) {
            boolean hit = covers(s, folderId) || (documentId != null && s.documentIds.contains(documentId));
            if (!hit) continue;
            Long folder = childFolderId != null ? childFolderId : Long.valueOf(folderId);
            Long parent = childFolderId != null ? Long.valueOf(folderId) : null;
            for (Favorite f : new ArrayList<>(favorites.values()))
                if (f.webShareId == s.id && f.userId != actorId)
                    addUpdate(users.get(f.userId), s, f, action, folder, parent, documentId);
            if (s.ownerId != actorId) addUpdate(users.get(s.ownerId), s, null, action, folder, parent, documentId);
        }
    }

    // ---- media sessions ----------------------------------------------------------------------

    public synchronized String newSession(long folderId, long documentId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        sessions.put(token, new long[]{folderId, documentId});
        return token;
    }

    public synchronized long[] session(String token) {
        return token == null ? null : sessions.get(token);
    }

    // ---- helpers -----------------------------------------------------------------------------

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String md5Hex(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(String s) {
        return md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public synchronized String toString() {
        return "users=" + users.size() + " folders=" + folders.size() + " documents=" + docs.size()
                + " shares=" + shares.size() + " favorites=" + favorites.size() + " events=" + events.size();
    }
}

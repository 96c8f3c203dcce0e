package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): everything the server holds,
 * in memory only. It starts with only the static files it ships; what else is in it comes from
 * requests (sign-ups, state puts, flips, comments, likes...) and from the /test/ admin calls that
 * seed sections and static files.
 * Callers hold the store's lock (FlapServer runs every request under it).
 */
public final class FlapStore {

    /** A Flipboard account, or a device's anonymous user before it signs up. */
    static final class User {
        final String uid;
        String email;
        String username;
        String realName;
        String password;
        String description;
        String imageURL;
        boolean privateProfile;
        boolean confirmedEmail;
        /** The user state's data object as last put, and its revision (0 = never put). */
        JsonObject stateData;
        int stateRevision;
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> bellSections = new LinkedHashSet<>();
        final Set<String> bookmarks = new LinkedHashSet<>();
        final Set<String> communities = new LinkedHashSet<>();
        final List<String> carouselFavorites = new ArrayList<>();
        final Set<String> optedOutFavorites = new LinkedHashSet<>();
        int carouselVersion;
        /** Magazine targets in the order the user sees them. */
        final List<String> magazines = new ArrayList<>();
        final List<String> registrations = new ArrayList<>();
        /** The user's accounts on other services (UserService objects), by service id. */
        final Map<String, JsonObject> services = new LinkedHashMap<>();
        /** The experiments the server runs the user in: experiment id to {group, client_test}. */
        JsonObject experiments = new JsonObject();

        User(String uid) {
            this.uid = uid;
        }

        boolean isAnonymous() {
            return email == null;
        }
    }

    /** A feed: a topic or source seeded by a test, a magazine, or a user's profile stream. */
    static final class Section {
        final String remoteid;
        String title;
        String description;
        String feedType;
        String service = "flipboard";
        String imageURL;
        /** Items, newest first. */
        final List<JsonObject> items = new ArrayList<>();

        Section(String remoteid) {
            this.remoteid = remoteid;
        }
    }

    static final class Magazine {
        final String target;
        final Section section;
        final String ownerUid;
        String visibility;
        String category;
        boolean contributorsCanInviteOthers;
        long dateCreated;
        String coverItemId;
        String pinnedItem;
        final Set<String> contributors = new LinkedHashSet<>();

        Magazine(String target, Section section, String ownerUid) {
            this.target = target;
            this.section = section;
            this.ownerUid = ownerUid;
        }
    }

    static final class Board {
        final String boardId;
        final String ownerUid;
        String title;
        String description;
        String rootTopic;
        String ranking;
        int version = 1;
        final List<String> sections = new ArrayList<>();
        final List<String> exclusions = new ArrayList<>();

        Board(String boardId, String ownerUid) {
            this.boardId = boardId;
            this.ownerUid = ownerUid;
        }
    }

    /** A comment on an item (or a reply to a comment). */
    static final class Comment {
        final String id;
        final String oid;
        final String uid;
        final String text;
        final String parentId;
        final long dateCreated;
        final List<String> links;

        Comment(String id, String oid, String uid, String text, String parentId, List<String> links) {
            this.id = id;
            this.oid = oid;
            this.uid = uid;
            this.text = text;
            this.parentId = parentId;
            this.links = links;
            this.dateCreated = System.currentTimeMillis() / 1000;
        }
    }

    /** A flip (share) of an item into a magazine, or onto a service. */
    static final class Share {
        final String id;
        final String oid;
        final String uid;
        final String text;
        final String target;
        final long dateCreated;

        Share(String id, String oid, String uid, String text, String target) {
            this.id = id;
            this.oid = oid;
            this.uid = uid;
            this.text = text;
            this.target = target;
            this.dateCreated = System.currentTimeMillis() / 1000;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Section> sections = new LinkedHashMap<>();
    final Map<String, Magazine> magazines = new LinkedHashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    final Map<String, List<Comment>> comments = new LinkedHashMap<>();
    final Map<String, Set<String>> likes = new LinkedHashMap<>();
    final Map<String, List<Share>> shares = new LinkedHashMap<>();
    final Map<String, String> votes = new LinkedHashMap<>();
    final Map<String, String> flags = new LinkedHashMap<>();
    final Map<String, String> shortUrls = new LinkedHashMap<>();
    /** The messages to users (UserCommsItem objects: edus, tips, dialogs) by id, as a test gave them. */
    final Map<String, JsonObject> edus = new LinkedHashMap<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    final Map<String, byte[]> staticFiles = new LinkedHashMap<>();
    /** When each static file was stored (millis): its Last-Modified. */
    final Map<String, Long> staticFileTimes = new LinkedHashMap<>();
    /** The ad queries the ad stand-in got, each as its form fields (name to first value). */
    final JsonArray adQueries = new JsonArray();
    /** Sign-in link tokens waiting to be used, by lower-cased email. */
    final Map<String, String> magicTokens = new LinkedHashMap<>();
    /** Read state per user: uid + " " + item id. */
    final Set<String> readItems = new LinkedHashSet<>();
    private long nextUid = 1000;
    private long nextId = 1;

    /** The store starts with the static files the server ships (stubs/flapserver/static), stored now. */
    FlapStore() {
        File[] shipped = new File("stubs/flapserver/static").listFiles();
        for (File f : shipped == null ? new File[0] : shipped) {
            try {
                staticFiles.put(f.getName(), Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            staticFileTimes.put(f.getName(), System.currentTimeMillis());
        }
    }

    String nextId(String prefix) {
        return prefix + (nextId++);
    }

    User newUser() {
        String uid = String.valueOf(nextUid++);
        User u = new User(uid);
        users.put(uid, u);
        return u;
    }

    /**
     * The user a request names. A numeric id above 0 the store has not seen is a device's
     * anonymous user (the client makes one up before sign-up) and gets a record; 0, empty and
     * non-numeric ids name nobody.
     */
    User userFor(String uid) {
        if (uid == null || uid.isEmpty()) {
            return null;
        }
        User u = users.get(uid);
        if (u != null) {
            return u;
        }
        try {
            long n = Long.parseLong(uid);
            if (n <= 0) {
                return null;
            }
            if (n >= nextUid) {
                nextUid = n + 1;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        u = new User(uid);
        users.put(uid, u);
        return u;
    }

    User findByLogin(String login) {
        if (login == null) {
            return null;
        }
        for (User u : users.values()) {
            if (login.equalsIgnoreCase(u.email) || login.equalsIgnoreCase(u.username)) {
                return u;
            }
        }
        return null;
    }

    Section section(String remoteid, boolean create) {
        Section s = sections.get(remoteid);
        if (s == null && create) {
            s = new Section(remoteid);
            sections.put(remoteid, s);
        }
        return s;
    }

    /** The profile section of a user: the items they flipped, newest first. */
    static String profileSectionId(String uid) {
        return "flipboard/user%2F" + uid;
    }

    static String magazineSectionId(String target) {
        return "flipboard/magazine%2F" + target;
    }

    Magazine magazineByTargetOrSection(String idOrTarget) {
        if (idOrTarget == null) {
            return null;
        }
        Magazine m = magazines.get(idOrTarget);
        if (m != null) {
            return m;
        }
        for (Magazine mag : magazines.values()) {
            if (mag.section.remoteid.equals(idOrTarget)) {
                return mag;
            }
        }
        // the app names a magazine's section with the "auth/" prefix too (bell notification keys)
        return idOrTarget.startsWith("auth/") ? magazineByTargetOrSection(idOrTarget.substring(5)) : null;
    }

    /** The stored item with this id or social id, in whichever section holds it. */
    JsonObject findItem(String oid) {
        if (oid == null) {
            return null;
        }
        for (Section s : sections.values()) {
            for (JsonObject item : s.items) {
                if (oid.equals(str(item, "id")) || oid.equals(str(item, "socialActivityId"))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Adds an item to a section, newest first: gives it an id, a social id, the section id and a
     * creation time when it was sent without them.
     */
    JsonObject addItem(Section section, JsonObject item) {
        if (str(item, "id") == null) {
            item.addProperty("id", nextId("item-"));
        }
        if (str(item, "socialActivityId") == null) {
            item.addProperty("socialActivityId", str(item, "id"));
        }
        if (str(item, "type") == null) {
            item.addProperty("type", "post");
        }
        if (!item.has("dateCreated")) {
            item.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        }
        if (str(item, "service") == null) {
            item.addProperty("service", section.service);
        }
        item.addProperty("sectionID", section.remoteid);
        section.items.add(0, item);
        return item;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    // Media group: the usage events the app uploaded to /v1/usage, in the order they came.
    final JsonArray usageEvents = new JsonArray();
    // The lists getMyThanksLists answers, by page key ("local": the local TV sections).
    final Map<String, JsonArray> thanksLists = new LinkedHashMap<>();
    // end Media group
    // --- Toc group (notifications, TocHandlers) ---
    /** When the store first saw a like or a follow (they carry no time of their own), by "kind uid target"; seconds. */
    final Map<String, Long> tocFirstSeen = new LinkedHashMap<>();
}

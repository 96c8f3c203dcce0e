package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): what users do to items.
 * Comments (reply, replyRemove, comment, comments), likes, flips into magazines
 * (shareWithComment, compose) and shares, the commentary/activity/likes/shares reads that give
 * them back, votes, flags, bookmarks, read state, and removing an item from a magazine; community
 * groups (join, leave, members) and find-friends suggestions.
 */
final class SocialHandlers {
    private SocialHandlers() {
    }

    static void register(Map<String, FlapServer.Route> routes) {
        routes.put("social/reply", SocialHandlers::reply);
        routes.put("social/replyRemove", SocialHandlers::replyRemove);
        routes.put("social/comment", SocialHandlers::comment);
        routes.put("social/comments", SocialHandlers::comments);
        routes.put("social/commentary", r -> commentary(r, true, true, true));
        routes.put("social/activity", r -> commentary(r, true, true, true));
        routes.put("social/likes", r -> commentary(r, false, true, false));
        routes.put("social/shares", r -> commentary(r, false, false, true));
        routes.put("social/like", r -> like(r, true));
        routes.put("social/unlike", r -> like(r, false));
        routes.put("social/shareWithComment", SocialHandlers::shareWithComment);
        routes.put("social/compose", SocialHandlers::compose);
        routes.put("social/share", SocialHandlers::share);
        routes.put("social/destroy", SocialHandlers::destroy);
        routes.put("social/vote", r -> {
            FlapStore.User u = r.user();
            if (u == null || r.param("oid") == null) {
                r.json(Req.error(AccountHandlers.ERR_NO_USER, "No such user or item"));
                return;
            }
            r.store.votes.put(u.uid + " " + r.param("oid"), r.param("vote"));
            r.json(Req.ok());
        });
        routes.put("social/flagItem", r -> {
            String key = r.param("oid") != null ? r.param("oid")
                    : r.param("fuid") != null ? "user " + r.param("fuid") : "section " + r.param("section");
            r.store.flags.put(r.uid() + " " + key, r.param("type"));
            r.json(Req.ok());
        });
        routes.put("social/bookmark", SocialHandlers::bookmark);
        routes.put("social/read", r -> readState(r, true));
        routes.put("social/unread", r -> readState(r, false));
        // Community groups: a group is a magazine (joined by its target); members are kept per user.
        routes.put("community/join", r -> joinCommunity(r, true));
        routes.put("community/unjoin", r -> joinCommunity(r, false));
        routes.put("community/member", SocialHandlers::communitiesOf);
        routes.put("community/members", SocialHandlers::communityMembers);
        // Find friends: users the store holds that the user doesn't follow yet.
        routes.put("social/suggestedFollows", r -> suggestedFollows(r, false));
        routes.put("social/suggestedFollowsFromEmail", r -> suggestedFollows(r, true));
    }

    /** CommunityListResult: the groups (magazines) a user has joined. */
    private static JsonObject communities(FlapStore store, FlapStore.User u) {
        JsonArray list = new JsonArray();
        for (String target : u.communities) {
            FlapStore.Magazine m = store.magazines.get(target);
            if (m != null) {
                list.add(Views.magazine(store, m));
            }
        }
        JsonObject o = Req.ok();
        o.add("communities", list);
        return o;
    }

    /** Joins (or leaves) the group named by target: a magazine the store holds; a signed-up user only. */
    private static void joinCommunity(Req r, boolean join) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        FlapStore.Magazine m = r.store.magazineByTargetOrSection(r.param("target"));
        if (u.isAnonymous() || m == null) {
            r.json(Req.error(m == null ? 404 : AccountHandlers.ERR_NO_USER, m == null ? "No such group" : "Sign up to join a group"));
            return;
        }
        if (join) {
            u.communities.add(m.target);
        } else {
            u.communities.remove(m.target);
        }
        r.json(communities(r.store, u));
    }

    /** The groups the user "ownerid" (or the caller) has joined. */
    private static void communitiesOf(Req r) throws IOException {
        String owner = r.param("ownerid");
        FlapStore.User u = owner != null ? r.store.users.get(owner) : r.user();
        r.json(u == null ? Req.error(AccountHandlers.ERR_NO_USER, "No such user") : communities(r.store, u));
    }

    /**
     * ContributorsResponse: the members of the group "target" in the order they are held (with
     * filter=experts its owner and contributors), "limit" at a time from the offset in "pageKey".
     */
    private static void communityMembers(Req r) throws IOException {
        FlapStore.Magazine m = r.store.magazineByTargetOrSection(r.param("target"));
        if (m == null) {
            r.json(Req.error(404, "No such group"));
            return;
        }
        List<FlapStore.User> users = new ArrayList<>();
        if ("experts".equals(r.param("filter"))) {
            users.add(r.store.users.get(m.ownerUid));
            for (String id : m.contributors) {
                users.add(r.store.users.get(id));
            }
        } else {
            for (FlapStore.User other : r.store.users.values()) {
                if (other.communities.contains(m.target)) {
                    users.add(other);
                }
            }
        }
        users.removeIf(x -> x == null);
        int start = Math.max(0, r.intParam("pageKey", 0));
        int end = (int) Math.min((long) start + r.intParam("limit", Integer.MAX_VALUE), users.size());
        JsonArray contributors = new JsonArray();
        for (int i = start; i < end; i++) {
            FlapStore.User other = users.get(i);
            JsonObject c = Views.profileLink(other);
            Views.author(c, other, other.uid);
            contributors.add(c);
        }
        JsonObject o = Req.ok();
        o.add("contributors", contributors);
        if (end < users.size()) {
            o.addProperty("pageKey", String.valueOf(end));
        }
        r.json(o);
    }

    /**
     * UserListResult: signed-up users other than the caller whom the caller neither follows nor
     * has blocked, as profile links, 20 at a time from the offset in "pageKey". From email, only
     * those whose hashed email (sha1 of the lower-cased email + "friend", as the client sends it)
     * is among the "email" values. Other services than flipboard have no users here.
     */
    private static void suggestedFollows(Req r, boolean fromEmail) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        String service = r.param("service");
        List<String> hashes = r.params("email");
        List<FlapStore.User> found = new ArrayList<>();
        for (FlapStore.User other : r.store.users.values()) {
            if (other == u || other.isAnonymous() || u.following.contains(other.uid) || u.blocked.contains(other.uid)
                    || (service != null && !service.equals("flipboard") && !fromEmail)
                    || (fromEmail && !hashes.contains(sha1(other.email.toLowerCase() + "friend")))) {
                continue;
            }
            found.add(other);
        }
        int start = Math.max(0, r.intParam("pageKey", 0));
        int end = Math.min(start + 20, found.size());
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) {
            FlapStore.User other = found.get(i);
            JsonObject link = Views.profileLink(other);
            link.addProperty("description", other.description);
            link.addProperty("imageURL", other.imageURL);
            link.addProperty("isFollowingAuthor", false);
            items.add(link);
        }
        JsonObject o = Req.ok();
        o.add("items", items);
        if (end < found.size()) {
            o.addProperty("pageKey", String.valueOf(end));
        }
        r.json(o);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FlapStore.User needUser(Req r) throws IOException {
        FlapStore.User u = r.user();
        if (u == null) {
            r.json(Req.error(AccountHandlers.ERR_NO_USER, "No such user"));
        }
        return u;
    }

    /** A comment as a commentary entry (flap.response.Item, and the FeedItem the Java side reads). */
    static JsonObject commentJson(FlapStore store, FlapStore.Comment c, String viewerUid) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("type", "comment");
        o.addProperty("text", c.text);
        o.addProperty("dateCreated", c.dateCreated);
        o.addProperty("parentId", c.parentId);
        Views.author(o, store.users.get(c.uid), c.uid);
        o.addProperty("canDelete", c.uid.equals(viewerUid));
        int replies = 0;
        for (FlapStore.Comment other : store.comments.getOrDefault(c.oid, Collections.emptyList())) {
            if (c.id.equals(other.parentId)) {
                replies++;
            }
        }
        o.addProperty("replyCount", replies);
        o.addProperty("likeCount", store.likes.getOrDefault(c.id, Collections.emptySet()).size());
        JsonArray links = new JsonArray();
        for (String link : c.links) {
            try {
                JsonElement e = JsonParser.parseString(link);
                if (e.isJsonObject()) {
                    links.add(e);
                }
            } catch (RuntimeException ignored) {
                // a link that is not JSON names no section
            }
        }
        if (links.size() > 0) {
            o.add("sectionLinks", links);
        }
        return o;
    }

    private static JsonObject likeJson(FlapStore store, String oid, String uid) {
        JsonObject o = new JsonObject();
        o.addProperty("id", oid + "-like-" + uid);
        o.addProperty("type", "like");
        Views.author(o, store.users.get(uid), uid);
        return o;
    }

    private static JsonObject shareJson(FlapStore store, FlapStore.Share s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("type", "share");
        o.addProperty("text", s.text);
        o.addProperty("dateCreated", s.dateCreated);
        Views.author(o, store.users.get(s.uid), s.uid);
        FlapStore.Magazine m = store.magazineByTargetOrSection(s.target);
        if (m != null) {
            JsonObject link = Views.sectionLink(m.section);
            link.addProperty("type", "magazine");
            o.add("sectionLinks", AccountHandlers.one(link));
        }
        return o;
    }

    /** The entry for one item: counts and the commentary asked for. */
    private static JsonObject entry(Req r, String oid, boolean withComments, boolean withLikes, boolean withShares) {
        FlapStore store = r.store;
        String viewer = r.uid();
        List<FlapStore.Comment> comments = store.comments.getOrDefault(oid, Collections.emptyList());
        Set<String> likes = store.likes.getOrDefault(oid, Collections.emptySet());
        List<FlapStore.Share> shares = store.shares.getOrDefault(oid, Collections.emptyList());
        JsonArray commentary = new JsonArray();
        if (withComments) {
            for (FlapStore.Comment c : comments) {
                commentary.add(commentJson(store, c, viewer));
            }
        }
        if (withLikes) {
            for (String uid : likes) {
                commentary.add(likeJson(store, oid, uid));
            }
        }
        if (withShares) {
            for (FlapStore.Share s : shares) {
                commentary.add(shareJson(store, s));
            }
        }
        JsonObject e = new JsonObject();
        e.addProperty("id", oid);
        e.addProperty("commentCount", comments.size());
        e.addProperty("likeCount", likes.size());
        e.addProperty("shareCount", shares.size());
        e.add("commentary", commentary);
        return e;
    }

    private static void commentary(Req r, boolean comments, boolean likes, boolean shares) throws IOException {
        JsonArray items = new JsonArray();
        for (String oid : r.params("oid")) {
            items.add(entry(r, oid, comments, likes, shares));
        }
        JsonObject o = Req.ok();
        o.add("items", items);
        r.json(o);
    }

    /**
     * Comments on each oid, oldest first: the top-level ones, or the replies to "parent"; at
     * most "limit" from the offset in "pageKey", with the next page's key when more are left.
     */
    private static void comments(Req r) throws IOException {
        int limit = r.intParam("limit", Integer.MAX_VALUE);
        int start = r.intParam("pageKey", 0);
        String parent = r.param("parent");
        JsonArray items = new JsonArray();
        for (String oid : r.params("oid")) {
            List<FlapStore.Comment> matching = new ArrayList<>();
            for (FlapStore.Comment c : r.store.comments.getOrDefault(oid, Collections.emptyList())) {
                if (parent == null ? c.parentId == null : parent.equals(c.parentId)) {
                    matching.add(c);
                }
            }
            JsonArray commentary = new JsonArray();
            int end = (int) Math.min((long) start + limit, matching.size());
            for (int i = Math.max(start, 0); i < end; i++) {
                commentary.add(commentJson(r.store, matching.get(i), r.uid()));
            }
            JsonObject e = new JsonObject();
            e.addProperty("id", oid);
            e.addProperty("commentCount", matching.size());
            if (end < matching.size()) {
                e.addProperty("commentsPageKey", String.valueOf(end));
            }
            e.add("commentary", commentary);
            items.add(e);
        }
        JsonObject o = Req.ok();
        o.add("items", items);
        r.json(o);
    }

    /** One comment by its id, in an entry for the item it is on. */
    private static void comment(Req r) throws IOException {
        String id = r.param("oid");
        JsonArray items = new JsonArray();
        for (List<FlapStore.Comment> list : r.store.comments.values()) {
            for (FlapStore.Comment c : list) {
                if (c.id.equals(id)) {
                    JsonObject e = new JsonObject();
                    e.addProperty("id", c.oid);
                    e.addProperty("commentCount", 1);
                    e.add("commentary", AccountHandlers.one(commentJson(r.store, c, r.uid())));
                    items.add(e);
                }
            }
        }
        JsonObject o = Req.ok();
        o.add("items", items);
        r.json(o);
    }

    private static void reply(Req r) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        String oid = r.param("oid");
        String text = r.param("text");
        if (oid == null || text == null || text.trim().isEmpty()) {
            r.json(Req.error(400, "A comment needs an item and a text"));
            return;
        }
        String parent = r.param("parent");
        if (parent != null && parent.isEmpty()) {
            parent = null;
        }
        FlapStore.Comment c = new FlapStore.Comment(r.store.nextId("comment-"), oid, u.uid, text, parent,
                r.params("link"));
        r.store.comments.computeIfAbsent(oid, k -> new ArrayList<>()).add(c);
        JsonObject o = Req.ok();
        o.addProperty("commentId", c.id);
        JsonObject result = new JsonObject();
        result.addProperty("id", c.id);
        result.addProperty("oid", oid);
        o.add("result", result);
        r.json(o);
    }

    /** Removes a comment (target) from an item (oid): its author or the owner of a magazine holding it. */
    private static void replyRemove(Req r) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        List<FlapStore.Comment> list = r.store.comments.getOrDefault(r.param("oid"), Collections.emptyList());
        for (FlapStore.Comment c : list) {
            if (c.id.equals(r.param("target"))) {
                JsonObject item = r.store.findItem(c.oid);
                FlapStore.Magazine m = item == null ? null
                        : r.store.magazineByTargetOrSection(FlapStore.str(item, "sectionID"));
                if (!c.uid.equals(u.uid) && (m == null || !m.ownerUid.equals(u.uid))) {
                    r.json(Req.error(403, "Only its author can remove this comment"));
                    return;
                }
                list.remove(c);
                JsonObject o = Req.ok();
                o.add("result", new JsonObject());
                r.json(o);
                return;
            }
        }
        r.json(Req.error(404, "No such comment"));
    }

    private static void like(Req r, boolean like) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        String oid = r.param("oid");
        if (oid == null) {
            r.json(Req.error(400, "No item to like"));
            return;
        }
        Set<String> set = r.store.likes.computeIfAbsent(oid, k -> new LinkedHashSet<>());
        if (like) {
            set.add(u.uid);
        } else {
            set.remove(u.uid);
        }
        r.json(Req.ok());
    }

    /**
     * Flips an item into a magazine: a copy of the stored item with that social id (or URL), or
     * a new item for the URL, goes on top of the magazine and of the flipper's profile, with the
     * caption as a referring status; the source item gets a share entry.
     */
    static JsonObject flip(Req r, FlapStore.User u, String oid, String url, String text, String target) throws IOException {
        FlapStore.Magazine m = r.store.magazineByTargetOrSection(target);
        if (m == null) {
            r.json(Req.error(404, "No such magazine: " + target));
            return null;
        }
        if (!m.ownerUid.equals(u.uid) && !m.contributors.contains(u.uid)) {
            r.json(Req.error(403, "Only the magazine's owner and contributors can flip into it"));
            return null;
        }
        JsonObject source = r.store.findItem(oid);
        if (source == null && url != null) {
            for (FlapStore.Section s : r.store.sections.values()) {
                for (JsonObject item : s.items) {
                    if (url.equals(FlapStore.str(item, "sourceURL"))) {
                        source = item;
                        break;
                    }
                }
                if (source != null) {
                    break;
                }
            }
        }
        // a text-only post (the flip composer's status) needs no URL
        if (source == null && (url == null || url.isEmpty()) && (text == null || text.isEmpty())) {
            r.json(Req.error(400, "Nothing to flip: no known item, no URL and no text"));
            return null;
        }
        JsonObject item = source != null ? source.deepCopy() : new JsonObject();
        item.remove("id");
        item.remove("socialActivityId");
        item.remove("sectionID");
        item.remove("dateCreated");
        item.remove("referredByItems");
        if (source == null) {
            item.addProperty("type", "post");
        }
        if (url != null && !url.isEmpty() && !item.has("sourceURL")) {
            item.addProperty("sourceURL", url);
        }
        JsonArray links = item.has("sectionLinks") && item.get("sectionLinks").isJsonArray()
                ? item.getAsJsonArray("sectionLinks") : new JsonArray();
        JsonObject magLink = Views.sectionLink(m.section);
        magLink.addProperty("type", "magazine");
        links.add(magLink);
        JsonObject authorLink = Views.profileLink(u);
        authorLink.addProperty("type", "author");
        links.add(authorLink);
        item.add("sectionLinks", links);
        if (text != null && !text.isEmpty()) {
            JsonObject status = new JsonObject();
            status.addProperty("type", "status");
            status.addProperty("text", text);
            status.addProperty("plainText", text);
            status.addProperty("dateCreated", System.currentTimeMillis() / 1000);
            Views.author(status, u, u.uid);
            item.add("referredByItems", AccountHandlers.one(status));
        }
        r.store.addItem(m.section, item);
        JsonObject onProfile = item.deepCopy();
        FlapStore.Section profile = r.store.section(FlapStore.profileSectionId(u.uid), true);
        profile.title = u.realName != null ? u.realName : u.username;
        profile.feedType = "profile";
        r.store.addItem(profile, onProfile);
        String sharedOid = source != null ? FlapStore.str(source, "socialActivityId") : oid;
        if (sharedOid != null) {
            r.store.shares.computeIfAbsent(sharedOid, k -> new ArrayList<>())
                    .add(new FlapStore.Share(r.store.nextId("share-"), sharedOid, u.uid, text, m.target));
        }
        return item;
    }

    private static void shareWithComment(Req r) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        JsonObject item = flip(r, u, r.param("oid"), r.param("url"), r.param("text"), r.param("target"));
        if (item != null) {
            JsonObject o = Req.ok();
            o.addProperty("result", FlapStore.str(item, "id"));
            r.json(o);
        }
    }

    /** Posts a message with a URL into each target magazine; answers the first new item's id. */
    private static void compose(Req r) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        List<String> targets = r.params("target");
        if (targets.isEmpty() && r.param("sectionid") != null) {
            targets.add(r.param("sectionid"));
        }
        String first = null;
        for (String target : targets) {
            JsonObject item = flip(r, u, null, r.param("url"), r.param("message"), target);
            if (item == null) {
                return;
            }
            if (first == null) {
                first = FlapStore.str(item, "id");
            }
        }
        if (first == null) {
            r.json(Req.error(400, "No magazine to post into"));
            return;
        }
        JsonObject o = Req.ok();
        o.addProperty("result", first);
        r.json(o);
    }

    /** Shares an item onto the user's own profile (no magazine). */
    private static void share(Req r) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        String oid = r.param("oid");
        JsonObject source = r.store.findItem(oid);
        if (source == null) {
            r.json(Req.error(404, "No such item"));
            return;
        }
        JsonObject copy = source.deepCopy();
        copy.remove("id");
        copy.remove("socialActivityId");
        FlapStore.Section profile = r.store.section(FlapStore.profileSectionId(u.uid), true);
        profile.feedType = "profile";
        r.store.addItem(profile, copy);
        r.store.shares.computeIfAbsent(oid, k -> new ArrayList<>())
                .add(new FlapStore.Share(r.store.nextId("share-"), oid, u.uid, null, null));
        JsonObject o = Req.ok();
        o.addProperty("result", FlapStore.str(copy, "id"));
        r.json(o);
    }

    /** Removes an item (oid) from a magazine (target): its owner or a contributor. */
    private static void destroy(Req r) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        FlapStore.Magazine m = r.store.magazineByTargetOrSection(r.param("target"));
        if (m == null || (!m.ownerUid.equals(u.uid) && !m.contributors.contains(u.uid))) {
            r.json(Req.error(403, "No such magazine of this user"));
            return;
        }
        String oid = r.param("oid");
        boolean removed = m.section.items.removeIf(item ->
                oid != null && (oid.equals(FlapStore.str(item, "id")) || oid.equals(FlapStore.str(item, "socialActivityId"))));
        r.json(removed ? Req.ok() : Req.error(404, "No such item in the magazine"));
    }

    private static void bookmark(Req r) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        String oid = r.param("oid");
        if (oid == null) {
            r.json(Req.error(400, "No item"));
            return;
        }
        if (r.method.equals("DELETE")) {
            u.bookmarks.remove(oid);
        } else {
            u.bookmarks.add(oid);
        }
        r.json(Req.ok());
    }

    private static void readState(Req r, boolean read) throws IOException {
        FlapStore.User u = needUser(r);
        if (u == null) {
            return;
        }
        for (String oid : r.params("oid")) {
            if (read) {
                r.store.readItems.add(u.uid + " " + oid);
            } else {
                r.store.readItems.remove(u.uid + " " + oid);
            }
        }
        r.json(Req.ok());
    }
}

package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): the signed-in user's
 * notification sections (auth/flipboard/curator/notifications and its tab/activity and
 * tab/content tabs), made from what the store records of other users' actions on this user:
 * follows of the user, likes of and comments on the items the user flipped (profile and owned
 * magazines), and flips of those items by others. They are read through users/updateFeed.
 */
final class TocHandlers {
    static final String NOTIFICATIONS = "auth/flipboard/curator/notifications";

    private TocHandlers() {
    }

    /** The items of a notification section for the request's user, newest first; empty for any other section. */
    static List<JsonObject> notifications(Req r, String sectionId) {
        List<JsonObject> out = new ArrayList<>();
        FlapStore.User me = r.user();
        boolean all = sectionId.equals(NOTIFICATIONS);
        boolean social = all || sectionId.equals(NOTIFICATIONS + "/tab/activity");
        boolean content = all || sectionId.equals(NOTIFICATIONS + "/tab/content");
        if (me == null || !social && !content) {
            return out;
        }
        FlapStore store = r.store;
        Map<String, JsonObject> mine = ownedItems(store, me);
        if (social) {
            for (FlapStore.User other : store.users.values()) {
                if (other != me && other.following.contains(me.uid)) {
                    JsonObject n = notification(store, "followYou", other, other.uid, seen(store, "follow " + other.uid + " " + me.uid), "%s is now following you");
                    n.add("sectionLinks", AccountHandlers.one(Views.profileLink(other)));
                    out.add(n);
                }
            }
            for (Map.Entry<String, JsonObject> e : mine.entrySet()) {
                for (String uid : store.likes.getOrDefault(e.getKey(), Collections.emptySet())) {
                    if (!uid.equals(me.uid)) {
                        out.add(about(notification(store, "like", store.users.get(uid), uid + " " + e.getKey(),
                                seen(store, "like " + uid + " " + e.getKey()), "%s liked your flip"), e.getValue()));
                    }
                }
                for (FlapStore.Comment c : store.comments.getOrDefault(e.getKey(), Collections.emptyList())) {
                    if (!c.uid.equals(me.uid)) {
                        out.add(about(notification(store, "comment", store.users.get(c.uid), c.id, c.dateCreated,
                                "%s commented on your flip: " + c.text), e.getValue()));
                    }
                }
            }
        }
        if (content) {
            for (Map.Entry<String, JsonObject> e : mine.entrySet()) {
                for (FlapStore.Share s : store.shares.getOrDefault(e.getKey(), Collections.emptyList())) {
                    FlapStore.Magazine m = s.target == null ? null : store.magazines.get(s.target);
                    if (!s.uid.equals(me.uid) && m != null) {
                        JsonObject n = about(notification(store, "add", store.users.get(s.uid), s.id, s.dateCreated,
                                "%s flipped your story into " + m.section.title), e.getValue());
                        JsonObject link = Views.sectionLink(m.section);
                        link.addProperty("type", "magazine");
                        n.add("sectionLinks", AccountHandlers.one(link));
                        out.add(n);
                    }
                }
            }
        }
        out.sort(Comparator.comparingLong((JsonObject n) -> n.get("dateCreated").getAsLong()).reversed());
        return out;
    }

    /** The items the user flipped (profile) or that sit in the user's magazines, by id and social id. */
    private static Map<String, JsonObject> ownedItems(FlapStore store, FlapStore.User me) {
        List<FlapStore.Section> sections = new ArrayList<>();
        FlapStore.Section profile = store.sections.get(FlapStore.profileSectionId(me.uid));
        if (profile != null) {
            sections.add(profile);
        }
        for (FlapStore.Magazine m : store.magazines.values()) {
            if (m.ownerUid.equals(me.uid)) {
                sections.add(m.section);
            }
        }
        Map<String, JsonObject> mine = new LinkedHashMap<>();
        for (FlapStore.Section s : sections) {
            for (JsonObject item : s.items) {
                mine.putIfAbsent(FlapStore.str(item, "id"), item);
            }
        }
        return mine;
    }

    /** When the store first saw an action that carries no time of its own (seconds). */
    private static long seen(FlapStore store, String key) {
        return store.tocFirstSeen.computeIfAbsent(key, k -> System.currentTimeMillis() / 1000);
    }

    private static JsonObject notification(FlapStore store, String type, FlapStore.User actor, String key, long date, String text) {
        JsonObject n = new JsonObject();
        n.addProperty("type", "notification");
        n.addProperty("id", "notification-" + type + "-" + key.replace(' ', '-'));
        n.addProperty("notificationType", type);
        n.addProperty("dateCreated", date);
        Views.author(n, actor, actor == null ? null : actor.uid);
        String name = FlapStore.str(n, "authorDisplayName");
        n.addProperty("text", String.format(text, name != null ? name : "Someone"));
        return n;
    }

    /** Names the item a notification is about: its title, image and the item as referrer. */
    private static JsonObject about(JsonObject n, JsonObject item) {
        n.addProperty("title", FlapStore.str(item, "title"));
        if (item.has("image")) {
            n.add("image", item.get("image"));
        }
        JsonArray referred = new JsonArray();
        referred.add(item.deepCopy());
        n.add("referredByItems", referred);
        return n;
    }
}

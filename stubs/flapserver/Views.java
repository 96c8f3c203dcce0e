package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): the JSON shapes the client's
 * model classes read, built from what the store holds (UserInfo with its UserService list,
 * Magazine, section links, commentary entries, TocSection).
 */
final class Views {
    private Views() {
    }

    /** flipboard.model.UserService: the user's flipboard account. */
    static JsonObject userService(FlapStore.User u) {
        JsonObject s = new JsonObject();
        s.addProperty("service", "flipboard");
        s.addProperty("userid", u.uid);
        s.addProperty("screenname", u.username);
        s.addProperty("name", u.realName);
        s.addProperty("email", u.email);
        s.addProperty("confirmedEmail", u.confirmedEmail);
        s.addProperty("description", u.description);
        s.addProperty("profileImageURL", u.imageURL);
        s.addProperty("privateProfile", u.privateProfile);
        return s;
    }

    /** UserInfo as sign-up, login and userInfo answer it: myServices is the flipboard account, then the other services'. */
    static JsonObject userInfo(FlapStore store, FlapStore.User u) {
        JsonObject o = Req.ok();
        o.addProperty("userid", Long.parseLong(u.uid));
        JsonArray services = new JsonArray();
        if (!u.isAnonymous()) {
            services.add(userService(u));
        }
        u.services.values().forEach(services::add);
        o.add("myServices", services);
        o.add("magazines", magazines(store, u));
        o.addProperty("hasToc", hasToc(u));
        o.add("experiments", u.experiments.deepCopy());
        o.addProperty("email", u.email);
        o.addProperty("confirmedEmail", u.confirmedEmail);
        o.addProperty("privateProfile", u.privateProfile);
        o.addProperty("username", u.username);
        o.addProperty("realName", u.realName);
        if (u.stateData != null) {
            JsonArray states = new JsonArray();
            states.add(AccountHandlers.state(u).get("state"));
            o.add("states", states);
        }
        return o;
    }

    static boolean hasToc(FlapStore.User u) {
        return u.stateData != null && u.stateData.has("tocSections")
                && u.stateData.get("tocSections").isJsonArray()
                && u.stateData.getAsJsonArray("tocSections").size() > 0;
    }

    static JsonArray magazines(FlapStore store, FlapStore.User u) {
        JsonArray a = new JsonArray();
        for (String target : u.magazines) {
            FlapStore.Magazine m = store.magazines.get(target);
            if (m != null) {
                a.add(magazine(store, m));
            }
        }
        return a;
    }

    /**
     * flipboard.model.Magazine (with its author, the owner, and its web link: the short URL of its
     * section) and com.flipboard.data.models.Magazine read the same keys.
     */
    static JsonObject magazine(FlapStore store, FlapStore.Magazine m) {
        JsonObject o = new JsonObject();
        o.addProperty("title", m.section.title);
        o.addProperty("remoteid", m.section.remoteid);
        o.addProperty("description", m.section.description == null ? "" : m.section.description);
        o.addProperty("magazineDateCreated", m.dateCreated);
        o.addProperty("magazineCategory", m.category);
        o.addProperty("feedType", "magazine");
        o.addProperty("imageURL", m.section.imageURL);
        o.addProperty("service", "flipboard");
        o.addProperty("magazineVisibility", m.visibility);
        o.addProperty("magazineContributorsCanInviteOthers", m.contributorsCanInviteOthers);
        o.addProperty("magazineTarget", m.target);
        o.addProperty("targetId", m.target);
        o.addProperty("userid", m.ownerUid);
        JsonObject author = new JsonObject();
        author(author, store.users.get(m.ownerUid), m.ownerUid);
        o.add("author", author);
        JsonObject link = new JsonObject();
        link.addProperty("url", ContentHandlers.shortUrl(store, "section", m.section.remoteid));
        o.add("link", link);
        o.addProperty("magazineIsDefault", false);
        o.addProperty("exchange", false);
        return o;
    }

    /** A section link (com.flipboard.networking.flap.response.SectionLink, FeedSectionLink). */
    static JsonObject sectionLink(FlapStore.Section s) {
        JsonObject o = new JsonObject();
        o.addProperty("remoteid", s.remoteid);
        o.addProperty("feedType", s.feedType);
        o.addProperty("type", s.feedType);
        o.addProperty("service", s.service);
        o.addProperty("title", s.title);
        o.addProperty("description", s.description);
        o.addProperty("imageURL", s.imageURL);
        return o;
    }

    static JsonObject profileLink(FlapStore.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("remoteid", FlapStore.profileSectionId(u.uid));
        o.addProperty("feedType", "profile");
        o.addProperty("type", "user");
        o.addProperty("service", "flipboard");
        o.addProperty("title", u.realName);
        o.addProperty("userID", u.uid);
        o.addProperty("username", u.username);
        return o;
    }

    /** The author fields a commentary entry or a flipped item carries. */
    static void author(JsonObject o, FlapStore.User u, String uid) {
        o.addProperty("service", "flipboard");
        o.addProperty("userid", uid);
        if (u != null) {
            o.addProperty("authorUsername", u.username);
            o.addProperty("authorDisplayName", u.realName != null ? u.realName : u.username);
            o.addProperty("authorDescription", u.description);
            if (u.imageURL != null) {
                JsonObject image = new JsonObject();
                image.addProperty("originalURL", u.imageURL);
                image.addProperty("smallURL", u.imageURL);
                o.add("authorImage", image);
            }
        }
    }

    /** TocSection: remoteid plus what is known of the section. */
    static JsonObject tocSection(FlapStore store, String remoteid) {
        FlapStore.Section s = store.sections.get(remoteid);
        JsonObject o = s != null ? sectionLink(s) : new JsonObject();
        o.addProperty("remoteid", remoteid);
        return o;
    }
}

package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): magazines (create, list,
 * edit, delete, reorder, contributors), bell subscriptions to magazines, and boards (create,
 * list, update with version, delete, the topics offered to customize one).
 */
final class MagazineHandlers {
    private MagazineHandlers() {
    }

    static void register(Map<String, FlapServer.Route> routes) {
        routes.put("curator/createMagazine", MagazineHandlers::createMagazine);
        routes.put("curator/galleNex", MagazineHandlers::createMagazine);
        routes.put("curator/magazines", r -> {
            String owner = r.param("ownerid") != null ? r.param("ownerid") : r.uid();
            FlapStore.User u = r.store.userFor(owner);
            JsonObject o = Req.ok();
            JsonArray list = new JsonArray();
            if (u != null) {
                for (String target : u.magazines) {
                    FlapStore.Magazine m = r.store.magazines.get(target);
                    if (m != null && (owner.equals(r.uid()) || !"privateMagazine".equals(m.visibility))) {
                        list.add(Views.magazine(r.store, m));
                    }
                }
            }
            o.add("magazines", list);
            r.json(o);
        });
        routes.put("curator/contributorMagazines", r -> {
            String contributor = r.param("contributorid") != null ? r.param("contributorid") : r.uid();
            JsonArray list = new JsonArray();
            for (FlapStore.Magazine m : r.store.magazines.values()) {
                if (m.contributors.contains(contributor)) {
                    list.add(Views.magazine(r.store, m));
                }
            }
            JsonObject o = Req.ok();
            o.add("magazines", list);
            r.json(o);
        });
        routes.put("curator/editMagazine", MagazineHandlers::editMagazine);
        routes.put("curator/destroyMagazine", r -> {
            FlapStore.Magazine m = owned(r, r.param("target"));
            if (m == null) {
                return;
            }
            r.store.magazines.remove(m.target);
            r.store.sections.remove(m.section.remoteid);
            r.store.users.get(m.ownerUid).magazines.remove(m.target);
            r.json(Req.ok());
        });
        routes.put("curator/moveMagazineAfterMagazine", r -> {
            FlapStore.User u = r.user();
            FlapStore.Magazine move = owned(r, r.param("moveId"));
            if (move == null) {
                return;
            }
            FlapStore.Magazine anchor = r.store.magazineByTargetOrSection(r.param("anchorId"));
            u.magazines.remove(move.target);
            int at = anchor == null ? -1 : u.magazines.indexOf(anchor.target);
            u.magazines.add(at + 1, move.target);
            r.json(Req.ok());
        });
        routes.put("curator/magazineContributors", r -> {
            FlapStore.Magazine m = r.store.magazineByTargetOrSection(r.param("sectionid"));
            if (m == null) {
                r.json(Req.error(404, "No such magazine"));
                return;
            }
            JsonArray items = new JsonArray();
            // FlipboardApi's ContributorsResponse reads "contributors", each a FeedSection
            // (the contributor's profile with the author fields).
            JsonArray contributors = new JsonArray();
            for (String uid : m.contributors) {
                FlapStore.User c = r.store.users.get(uid);
                if (c != null) {
                    JsonObject item = Views.userService(c);
                    item.add("sectionLinks", AccountHandlers.one(Views.profileLink(c)));
                    items.add(item);
                    JsonObject section = Views.profileLink(c);
                    Views.author(section, c, c.uid);
                    contributors.add(section);
                }
            }
            JsonObject o = Req.ok();
            o.add("items", items);
            o.add("contributors", contributors);
            r.json(o);
        });
        routes.put("curator/removeContributor", r -> {
            FlapStore.Magazine m = owned(r, r.param("target"));
            if (m == null) {
                return;
            }
            m.contributors.remove(r.param("contributorid"));
            r.json(Req.ok());
        });
        routes.put("curator/acceptContributorInvite", r -> {
            FlapStore.User u = r.user();
            FlapStore.Magazine m = r.store.magazineByTargetOrSection(r.param("target"));
            if (u == null || m == null || r.param("inviteToken") == null) {
                r.json(Req.error(404, "No such magazine or invite"));
                return;
            }
            if (!m.ownerUid.equals(u.uid)) {
                m.contributors.add(u.uid);
            }
            r.json(Req.ok());
        });
        routes.put("bellnotifications/subscriptions", r -> {
            FlapStore.User u = r.user();
            JsonArray items = new JsonArray();
            if (u != null) {
                for (String id : u.bellSections) {
                    FlapStore.Magazine m = r.store.magazineByTargetOrSection(id);
                    if (m != null) {
                        items.add(Views.magazine(r.store, m));
                    }
                }
            }
            JsonObject o = Req.ok();
            o.add("items", items);
            r.json(o);
        });
        routes.put("bellnotifications/status", r -> {
            FlapStore.User u = r.user();
            String raw = r.param("rawSections");
            if (u == null || raw == null) {
                r.json(Req.error(400, "No user or sections"));
                return;
            }
            for (String id : raw.split(",")) {
                if (r.method.equals("DELETE")) {
                    u.bellSections.remove(id.trim());
                } else if (!id.trim().isEmpty()) {
                    u.bellSections.add(id.trim());
                }
            }
            r.json(Req.ok());
        });
        routes.put("flipboard/createBoard", MagazineHandlers::createBoard);
        routes.put("flipboard/boards", r -> {
            String ids = r.param("boardIds");
            JsonArray list = new JsonArray();
            for (FlapStore.Board b : r.store.boards.values()) {
                boolean asked = ids == null ? b.ownerUid.equals(r.uid()) : List.of(ids.split(",")).contains(b.boardId);
                if (asked) {
                    list.add(board(r.store, b));
                }
            }
            r.json(boards(list));
        });
        routes.put("flipboard/updateBoard", MagazineHandlers::updateBoard);
        routes.put("flipboard/customizeBoard", r -> {
            // CustomizeBoardResponse: one group of the topics a board of topicId may take, the other topics held.
            JsonArray topics = new JsonArray();
            r.store.sections.values().stream().filter(s -> "topic".equals(s.feedType) && !s.remoteid.equals(r.param("topicId")))
                    .forEach(s -> topics.add(Views.sectionLink(s)));
            JsonObject group = new JsonObject();
            group.add("subsections", topics);
            JsonArray groups = new JsonArray();
            groups.add(group);
            JsonObject o = Req.ok();
            o.add("groups", groups);
            r.json(o);
        });
        routes.put("flipboard/deleteBoards", r -> {
            for (String id : r.params("boardId")) {
                FlapStore.Board b = r.store.boards.get(id);
                if (b != null && b.ownerUid.equals(r.uid())) {
                    r.store.boards.remove(id);
                }
            }
            r.json(Req.ok());
        });
    }

    /** The magazine named by target/section id if the caller owns it; else answers an error. */
    private static FlapStore.Magazine owned(Req r, String id) throws IOException {
        FlapStore.User u = r.user();
        FlapStore.Magazine m = r.store.magazineByTargetOrSection(id);
        if (u == null || m == null || !m.ownerUid.equals(u.uid)) {
            r.json(Req.error(403, "No such magazine of this user"));
            return null;
        }
        return m;
    }

    /** Creates a magazine of the caller; answers it under "magazine". */
    private static void createMagazine(Req r) throws IOException {
        FlapStore.User u = r.user();
        if (u == null || u.isAnonymous()) {
            r.json(Req.error(AccountHandlers.ERR_NO_USER, "Sign up to make magazines"));
            return;
        }
        String title = r.param("title");
        if (title == null || title.trim().isEmpty()) {
            r.json(Req.error(400, "A magazine needs a title"));
            return;
        }
        String target = r.store.nextId("mag-");
        FlapStore.Section s = r.store.section(FlapStore.magazineSectionId(target), true);
        s.title = title;
        s.description = r.param("description");
        s.feedType = "magazine";
        FlapStore.Magazine m = new FlapStore.Magazine(target, s, u.uid);
        m.visibility = r.param("magazineVisibility") != null ? r.param("magazineVisibility") : "publicMagazine";
        m.category = r.param("magazineCategory");
        m.dateCreated = System.currentTimeMillis() / 1000;
        r.store.magazines.put(target, m);
        u.magazines.add(target);
        JsonObject o = Req.ok();
        o.add("magazine", Views.magazine(r.store, m));
        o.add("result", Views.magazine(r.store, m));
        r.json(o);
    }

    /** Sets each key to the value in the same place (key=a&key=b&value=1&value=2). */
    private static void editMagazine(Req r) throws IOException {
        FlapStore.Magazine m = owned(r, r.param("target"));
        if (m == null) {
            return;
        }
        List<String> keys = r.params("key");
        List<String> values = r.params("value");
        for (int i = 0; i < keys.size() && i < values.size(); i++) {
            String v = values.get(i);
            switch (keys.get(i)) {
                case "title": m.section.title = v; break;
                case "description": m.section.description = v; break;
                case "magazineVisibility": m.visibility = v; break;
                case "magazineCategory": m.category = v; break;
                case "magazineContributorsCanInviteOthers": m.contributorsCanInviteOthers = Boolean.parseBoolean(v); break;
                case "coverItemId": m.coverItemId = v.isEmpty() ? null : v; break;
                case "imageURL": m.section.imageURL = v; break;
                case "magazinePinnedItem": m.pinnedItem = v; break;
                default: break;
            }
        }
        JsonObject o = Req.ok();
        o.add("magazine", Views.magazine(r.store, m));
        r.json(o);
    }

    static JsonObject board(FlapStore store, FlapStore.Board b) {
        JsonObject o = new JsonObject();
        o.addProperty("boardId", b.boardId);
        o.addProperty("remoteid", "flipboard/board%2F" + b.boardId);
        o.addProperty("feedType", "board");
        o.addProperty("title", b.title);
        o.addProperty("description", b.description);
        // TocSection.rootTopic is a TopicInfo: the topic's section, not its bare id
        if (b.rootTopic != null) {
            o.add("rootTopic", Views.tocSection(store, b.rootTopic));
        }
        o.addProperty("ranking", b.ranking);
        o.addProperty("version", b.version);
        JsonArray sections = new JsonArray();
        for (String id : b.sections) {
            sections.add(Views.tocSection(store, id));
        }
        o.add("subsections", sections); // TocSection.subsections
        o.add("exclusions", FlapStore.strings(b.exclusions));
        return o;
    }

    /** BoardsResponse reads "results", FlapApi's BoardResult reads "boards": both are sent. */
    private static JsonObject boards(JsonArray list) {
        JsonObject o = Req.ok();
        o.add("results", list);
        o.add("boards", list.deepCopy());
        return o;
    }

    private static void createBoard(Req r) throws IOException {
        FlapStore.User u = r.user();
        if (u == null) {
            r.json(Req.error(AccountHandlers.ERR_NO_USER, "No such user"));
            return;
        }
        FlapStore.Board b = new FlapStore.Board(r.store.nextId("board-"), u.uid);
        b.title = r.param("title");
        b.description = r.param("description");
        b.rootTopic = r.param("rootTopic");
        b.sections.addAll(r.params("addSection"));
        r.store.boards.put(b.boardId, b);
        JsonArray list = new JsonArray();
        list.add(board(r.store, b));
        r.json(boards(list));
    }

    /** Applies the changes sent to a board of the caller at the version it holds; bumps the version. */
    private static void updateBoard(Req r) throws IOException {
        FlapStore.Board b = r.store.boards.get(r.param("boardId"));
        if (b == null || !b.ownerUid.equals(r.uid())) {
            r.json(Req.error(404, "No such board of this user"));
            return;
        }
        int version = r.intParam("version", b.version);
        if (version != b.version) {
            JsonObject err = Req.error(AccountHandlers.ERR_REVISION, "Board version " + version + " is not the latest");
            err.add("results", AccountHandlers.one(board(r.store, b)));
            r.json(err);
            return;
        }
        for (String s : r.params("addSection")) {
            if (!b.sections.contains(s)) {
                b.sections.add(s);
            }
        }
        for (String s : r.params("addMagazines")) {
            if (!b.sections.contains(s)) {
                b.sections.add(s);
            }
        }
        b.sections.removeAll(r.params("removeSection"));
        for (String s : r.params("addExclusion")) {
            if (!b.exclusions.contains(s)) {
                b.exclusions.add(s);
            }
        }
        b.exclusions.removeAll(r.params("removeExclusion"));
        if (r.param("ranking") != null) {
            b.ranking = r.param("ranking");
        }
        if (r.param("title") != null) {
            b.title = r.param("title");
        }
        if (r.param("description") != null) {
            b.description = r.param("description");
        }
        b.version++;
        JsonArray list = new JsonArray();
        list.add(board(r.store, b));
        r.json(boards(list));
    }
}

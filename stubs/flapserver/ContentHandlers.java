package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): reading what the server
 * holds. Section feeds (users/updateFeed, streamed or not), section search over the held
 * sections, magazines and users, the static files a test gave it, uploaded images and reserved
 * image URLs, and short URLs (shortenURL, shortenSection, shortenURLMultipleLinks, lengthenURL,
 * content/flipus, which also resolves the URL of a page it holds an item of), and the messages
 * to users it holds (users/edu).
 * Home group: the topics recommended to a new user (recommendBoards) and the user's home carousel
 * favorites (userstate/...CarouselFavorite...).
 */
final class ContentHandlers {
    private ContentHandlers() {
    }

    static void register(Map<String, FlapServer.Route> routes) {
        routes.put("users/updateFeed", ContentHandlers::updateFeed);
        routes.put("social/sectionSearch", ContentHandlers::search);
        routes.put("static", ContentHandlers::staticFile);
        routes.put("social/reserveURL", r -> {
            String id = r.store.nextId("img-");
            r.store.images.put(id, new byte[0]);
            JsonObject o = Req.ok();
            o.addProperty("result", base(r) + "/img/" + id);
            r.json(o);
        });
        routes.put("social/imageURL", r -> {
            String reserved = r.param("reserved");
            String id = reserved != null && reserved.contains("/img/")
                    ? reserved.substring(reserved.lastIndexOf('/') + 1) : r.store.nextId("img-");
            r.store.images.put(id, r.body);
            JsonObject o = Req.ok();
            o.addProperty("result", base(r) + "/img/" + id);
            r.json(o);
        });
        routes.put("flipboard/uploadImage", r -> {
            if (r.body.length == 0) {
                r.json(Req.error(400, "No image"));
                return;
            }
            String id = r.store.nextId("img-");
            r.store.images.put(id, r.body);
            JsonObject o = Req.ok();
            o.addProperty("result", base(r) + "/img/" + id);
            r.json(o);
        });
        routes.put("/img", r -> {
            byte[] bytes = r.store.images.get(r.segments.get(1));
            if (bytes == null || bytes.length == 0) {
                r.send(404, null, new byte[0]);
            } else {
                r.send(200, "application/octet-stream", bytes);
            }
        });
        routes.put("social/shortenURL", r -> shorten(r, "url", r.param("url")));
        routes.put("social/shortenSection", r -> shorten(r, "section", r.param("sectionid")));
        routes.put("social/shortenURLMultipleLinks", r -> {
            String url = r.param("url");
            if (url == null || url.isEmpty()) {
                r.json(Req.error(400, "Nothing to shorten"));
                return;
            }
            // ShortenURLMultipleLinkResponse: the article's own short link, and one to its page here (the item oid names).
            JsonObject o = Req.ok();
            o.addProperty("articleDirectLink", shortUrl(r.store, "url", url));
            String oid = r.param("oid");
            o.addProperty("articlePreviewLink", r.store.findItem(oid) != null ? shortUrl(r.store, "item", oid) : shortUrl(r.store, "url", url));
            r.json(o);
        });
        routes.put("social/lengthenURL", r -> {
            String[] target = resolve(r, r.param("url"));
            if (target == null) {
                r.json(Req.error(404, "Not a short URL or a page this server knows"));
                return;
            }
            if (target[0].equals("item")) {
                // an item's page: the app opens the item's source
                target = new String[]{"url", FlapStore.str(r.store.findItem(target[1]), "sourceURL")};
            }
            // LengthenURLResponse.result: {link: the app link that opens it, type: "url" or "section", url: what it stands for}
            JsonObject result = new JsonObject();
            result.addProperty("link", target[0].equals("section") ? "flipboard://showSection/" + target[1].replace("%", "%25")
                    : "flipboard://openUrl?url=" + java.net.URLEncoder.encode(target[1], "UTF-8"));
            result.addProperty("type", target[0]);
            result.addProperty("url", target[1]);
            JsonObject o = Req.ok();
            o.add("result", result);
            // LengthenURLResponse.time is an int: seconds here, not the millis other answers carry.
            o.addProperty("time", System.currentTimeMillis() / 1000);
            r.json(o);
        });
        routes.put("content/flipus", ContentHandlers::flipus);
        routes.put("users/edu", r -> {
            // UserCommsResponse: the messages asked for by edu_id, all of them when none is named.
            List<String> ids = r.params("edu_id");
            JsonArray results = new JsonArray();
            r.store.edus.forEach((id, item) -> {
                if (ids.isEmpty() || ids.contains(id)) {
                    results.add(item);
                }
            });
            JsonObject o = Req.ok();
            o.add("results", results);
            r.json(o);
        });
        routes.put("flipboard/recommendBoards", ContentHandlers::recommendBoards);
        routes.put("userstate/getCarouselFavorites", ContentHandlers::favorites);
        routes.put("userstate/addCarouselFavorites", ContentHandlers::addFavorites);
        routes.put("userstate/removeCarouselFavorites", r -> changeFavorites(r, u -> u.carouselFavorites.removeAll(r.params("sections"))));
        routes.put("userstate/moveCarouselFavorite", r -> changeFavorites(r, u -> {
            int from = r.intParam("fromIndex", -1);
            int to = r.intParam("toIndex", -1);
            if (from >= 0 && from < u.carouselFavorites.size() && to >= 0 && to < u.carouselFavorites.size()) {
                u.carouselFavorites.add(to, u.carouselFavorites.remove(from));
            }
        }));
        routes.put("userstate/optoutCarouselFavorite", r -> changeFavorites(r, u -> {
            u.optedOutFavorites.addAll(r.params("addSections"));
            u.carouselFavorites.removeAll(r.params("addSections"));
            r.params("removeSections").forEach(u.optedOutFavorites::remove);
        }));
    }

    /** A home carousel favorite as FeedSection: a board of the store, or what the store holds of the section. */
    private static JsonObject favoriteSection(FlapStore store, String id) {
        String prefix = "flipboard/board%2F";
        FlapStore.Board b = id.startsWith(prefix) ? store.boards.get(id.substring(prefix.length())) : null;
        return b != null ? MagazineHandlers.board(store, b) : Views.tocSection(store, id);
    }

    /** FavoritesResponse: the caller's carousel favorites in order, the sections it opted out of, and their version. */
    private static JsonObject favoritesOf(FlapStore store, FlapStore.User u) {
        JsonArray results = new JsonArray();
        u.carouselFavorites.forEach(id -> results.add(favoriteSection(store, id)));
        JsonArray optedOut = new JsonArray();
        u.optedOutFavorites.forEach(id -> optedOut.add(favoriteSection(store, id)));
        JsonObject optOut = new JsonObject();
        optOut.add("feedSections", optedOut);
        JsonObject o = Req.ok();
        o.add("results", results);
        o.add("optOut", optOut);
        o.addProperty("version", u.carouselVersion);
        return o;
    }

    private static void favorites(Req r) throws IOException {
        FlapStore.User u = r.user();
        r.json(u == null ? Req.error(AccountHandlers.ERR_NO_USER, "No such user") : favoritesOf(r.store, u));
    }

    /**
     * Adds sections (one sectionId with its title and imageURL, or a list of sections) to the end of
     * the caller's carousel favorites, and bumps their version; a section the store did not hold is
     * kept with the title sent.
     */
    private static void addFavorites(Req r) throws IOException {
        String one = r.param("sectionId");
        if (one != null && r.store.sections.get(one) == null && !one.startsWith("flipboard/board%2F")) {
            FlapStore.Section s = r.store.section(one, true);
            s.title = r.param("title");
            s.imageURL = r.param("imageURL");
        }
        changeFavorites(r, u -> {
            List<String> ids = one != null ? java.util.Collections.singletonList(one) : r.params("sections");
            for (String id : ids) {
                if (!u.carouselFavorites.contains(id)) {
                    u.carouselFavorites.add(id);
                }
                u.optedOutFavorites.remove(id);
            }
        });
    }

    private static void changeFavorites(Req r, java.util.function.Consumer<FlapStore.User> change) throws IOException {
        FlapStore.User u = r.user();
        if (u == null) {
            r.json(Req.error(AccountHandlers.ERR_NO_USER, "No such user"));
            return;
        }
        change.accept(u);
        u.carouselVersion++;
        JsonObject o = favoritesOf(r.store, u);
        o.add("favorites", favoritesOf(r.store, u));
        r.json(o);
    }

    /**
     * RecommendedBoards: the topic sections the server holds (feedType "topic"), in the order it
     * got them, less those the caller already follows in its stored user state (tocSections).
     */
    private static void recommendBoards(Req r) throws IOException {
        List<String> followed = new ArrayList<>();
        FlapStore.User u = r.user();
        if (u != null && u.stateData != null && u.stateData.has("tocSections") && u.stateData.get("tocSections").isJsonArray()) {
            for (JsonElement e : u.stateData.getAsJsonArray("tocSections")) {
                if (e.isJsonObject() && FlapStore.str(e.getAsJsonObject(), "remoteid") != null) {
                    followed.add(FlapStore.str(e.getAsJsonObject(), "remoteid"));
                }
            }
        }
        JsonArray topics = new JsonArray();
        for (FlapStore.Section s : r.store.sections.values()) {
            if ("topic".equals(s.feedType) && !followed.contains(s.remoteid)) {
                topics.add(searchItem(s));
            }
        }
        JsonObject o = Req.ok();
        o.add("editorialResults", topics);
        r.json(o);
    }

    static String base(Req r) {
        String host = r.exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + r.exchange.getLocalAddress().getPort());
    }

    /**
     * The items of each section asked for (comma-separated "sections" and "coverSections"),
     * newest first, each section led by a metadata entry that gives the next page's key while
     * more are left (a magazine's also its target, author and whether contributors may invite, a
     * group's its join target and whether the caller is a member, a profile's its owner).
     * pageKey is the offset to start from, limit the page size. Streamed as one JSON object a
     * line, or with nostream as {"stream": [...]}.
     */
    private static void updateFeed(Req r) throws IOException {
        List<String> ids = new ArrayList<>();
        for (String name : new String[]{"sections", "coverSections"}) {
            for (String value : r.params(name)) {
                for (String id : value.split(",")) {
                    if (!id.trim().isEmpty() && !ids.contains(id.trim())) {
                        ids.add(id.trim());
                    }
                }
            }
        }
        int limit = r.intParam("limit", Integer.MAX_VALUE);
        if (limit <= 0) {
            limit = Integer.MAX_VALUE;
        }
        int start = Math.max(0, r.intParam("pageKey", 0));
        JsonArray stream = new JsonArray();
        for (String id : ids) {
            FlapStore.Section s = r.store.sections.get(id);
            List<JsonObject> items = s == null ? TocHandlers.notifications(r, id) : s.items;
            int end = (int) Math.min((long) start + limit, items.size());
            JsonObject meta = new JsonObject();
            meta.addProperty("type", "metadata");
            meta.addProperty("sectionID", id);
            if (s != null) {
                meta.addProperty("title", s.title);
                meta.addProperty("feedType", s.feedType);
                meta.addProperty("description", s.description);
                meta.addProperty("imageURL", s.imageURL);
            }
            FlapStore.Magazine m = r.store.magazineByTargetOrSection(id);
            if (m != null) {
                meta.addProperty("magazineTarget", m.target);
                meta.addProperty("magazineContributorsCanInviteOthers", m.contributorsCanInviteOthers);
                Views.author(meta, r.store.users.get(m.ownerUid), m.ownerUid);
                if (s != null && "community".equals(s.feedType)) {
                    // a group's metadata names the target it is joined by and whether the caller is a member
                    meta.addProperty("joinTarget", m.target);
                    FlapStore.User caller = r.user();
                    meta.addProperty("isMember", caller != null && caller.communities.contains(m.target));
                }
            } else if (s != null && "profile".equals(s.feedType)) {
                // a profile's metadata names its owner too
                String owner = id.substring(id.lastIndexOf("%2F") + 3);
                Views.author(meta, r.store.users.get(owner), owner);
            }
            meta.addProperty("neverLoadMore", end >= items.size());
            if (end < items.size()) {
                meta.addProperty("pageKey", String.valueOf(end));
            }
            stream.add(meta);
            for (int i = start; i < end; i++) {
                JsonObject item = items.get(i).deepCopy();
                item.addProperty("sectionID", id);
                stream.add(item);
            }
        }
        if (r.param("nostream") != null) {
            JsonObject o = Req.ok();
            o.add("stream", stream);
            r.json(o);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : stream) {
            sb.append(e).append('\n');
        }
        r.send(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Sections, magazines (public ones) and user profiles whose title or name holds q, as search
     * categories; see_more keeps one category. Streamed a category a line, or with nostream as
     * {"stream": [...]}.
     */
    private static void search(Req r) throws IOException {
        String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT);
        String only = r.param("see_more");
        JsonArray topics = new JsonArray();
        JsonArray mags = new JsonArray();
        JsonArray profiles = new JsonArray();
        if (!q.isEmpty()) {
            for (FlapStore.Section s : r.store.sections.values()) {
                if ("profile".equals(s.feedType) || !matches(s.title, q) && !matches(s.description, q)) {
                    continue;
                }
                FlapStore.Magazine m = r.store.magazineByTargetOrSection(s.remoteid);
                if (m != null && "privateMagazine".equals(m.visibility)) {
                    continue;
                }
                (m != null ? mags : topics).add(searchItem(s));
            }
            for (FlapStore.User u : r.store.users.values()) {
                if (!u.isAnonymous() && (matches(u.username, q) || matches(u.realName, q))) {
                    JsonObject p = new JsonObject();
                    p.addProperty("remoteid", FlapStore.profileSectionId(u.uid));
                    p.addProperty("title", u.realName != null ? u.realName : u.username);
                    p.addProperty("description", u.description);
                    p.addProperty("feedType", "profile");
                    p.addProperty("service", "flipboard");
                    p.addProperty("imageURL", u.imageURL);
                    p.addProperty("username", u.username);
                    p.addProperty("userDisplayName", u.realName != null ? u.realName : u.username);
                    p.addProperty("userid", u.uid);
                    profiles.add(p);
                }
            }
        }
        JsonArray stream = new JsonArray();
        for (Object[] c : Arrays.asList(new Object[]{"topic", "Topics", topics},
                new Object[]{"magazine", "Magazines", mags}, new Object[]{"profile", "People", profiles})) {
            JsonArray items = (JsonArray) c[2];
            if (items.size() == 0 || only != null && !only.isEmpty() && !only.equals(c[0])) {
                continue;
            }
            JsonObject category = new JsonObject();
            category.addProperty("category", (String) c[0]);
            category.addProperty("categoryTitle", (String) c[1]);
            category.add("searchResultItems", items);
            stream.add(category);
        }
        if (r.param("nostream") != null) {
            JsonObject o = Req.ok();
            o.add("stream", stream);
            r.json(o);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : stream) {
            sb.append(e).append('\n');
        }
        r.send(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject searchItem(FlapStore.Section s) {
        JsonObject o = new JsonObject();
        o.addProperty("remoteid", s.remoteid);
        o.addProperty("title", s.title);
        o.addProperty("description", s.description);
        o.addProperty("feedType", s.feedType);
        o.addProperty("service", s.service);
        o.addProperty("imageURL", s.imageURL);
        return o;
    }

    /**
     * A file the server ships or a test gave it under /test/static/, with the time it was stored as
     * its Last-Modified; an ETag it sent back gets a 304.
     */
    private static void staticFile(Req r) throws IOException {
        String name = String.join("/", r.segments.subList(2, r.segments.size()));
        byte[] bytes = r.store.staticFiles.get(name);
        if (bytes == null) {
            r.json(404, Req.error(404, "No static file " + name));
            return;
        }
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(bytes)) + "\"";
        r.exchange.getResponseHeaders().set("ETag", etag);
        java.text.SimpleDateFormat httpDate = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        r.exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new java.util.Date(r.store.staticFileTimes.get(name))));
        if (etag.equals(r.exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            r.send(304, null, new byte[0]);
            return;
        }
        r.send(200, name.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream", bytes);
    }

    /** The short URL the store holds for {kind, value}, made when it holds none yet. */
    static String shortUrl(FlapStore store, String kind, String value) {
        String code = null;
        for (Map.Entry<String, String> e : store.shortUrls.entrySet()) {
            if (e.getValue().equals(kind + " " + value)) {
                code = e.getKey();
            }
        }
        if (code == null) {
            code = store.nextId("f");
            store.shortUrls.put(code, kind + " " + value);
        }
        return "https://flip.it/" + code;
    }

    private static void shorten(Req r, String kind, String value) throws IOException {
        if (value == null || value.isEmpty()) {
            r.json(Req.error(400, "Nothing to shorten"));
            return;
        }
        JsonObject o = Req.ok();
        o.addProperty("result", shortUrl(r.store, kind, value));
        if (kind.equals("url")) {
            // ShortenURLResponse.getLongUrl reads meta.url: the URL that was shortened.
            JsonObject meta = new JsonObject();
            meta.addProperty("url", value);
            o.add("meta", meta);
        }
        r.json(o);
    }

    /** {kind, value} a short URL of this server stands for, or null. */
    private static String[] resolve(Req r, String url) {
        if (url == null) {
            return null;
        }
        String code = url.substring(url.lastIndexOf('/') + 1);
        String target = r.store.shortUrls.get(code);
        return target == null ? null : target.split(" ", 2);
    }

    /**
     * FlipusResult: what a short URL names, or the item a page's URL is the source of, with the item
     * or section itself under its id.
     */
    private static void flipus(Req r) throws IOException {
        String[] target = resolve(r, r.param("url"));
        for (FlapStore.Section s : r.store.sections.values()) {
            for (JsonObject item : s.items) {
                if (target == null && r.param("url") != null && r.param("url").equals(FlapStore.str(item, "sourceURL"))) {
                    target = new String[]{"item", FlapStore.str(item, "id")};
                }
            }
        }
        JsonObject flus = new JsonObject();
        flus.addProperty("url", r.param("url"));
        flus.addProperty("success", target != null);
        JsonObject items = new JsonObject();
        if (target != null) {
            flus.addProperty("id", target[1]);
            if (target[0].equals("section")) {
                FlapStore.Section s = r.store.sections.get(target[1]);
                items.add(target[1], s != null ? Views.sectionLink(s) : Views.tocSection(r.store, target[1]));
            } else {
                JsonObject item = r.store.findItem(target[1]);
                if (item == null) {
                    item = new JsonObject();
                    item.addProperty("sourceURL", target[1]);
                }
                items.add(target[1], item);
            }
        }
        JsonObject o = target != null ? Req.ok() : Req.error(404, "Not a short URL or a page this server knows");
        o.add("flus", flus);
        o.add("items", items);
        r.json(o);
    }
}

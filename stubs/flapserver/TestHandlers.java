package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): the admin calls a test uses
 * to give the server its input, and to look at what it holds. Not part of the real API.
 *
 * POST /test/sections?id=SECTION_ID with a JSON array of items (newest first), or an object
 * {title, description, feedType, service, imageURL, items: [...]}: makes or updates the section
 * and puts the items on top of it; answers the ids the items got.
 * GET /test/sections?id=SECTION_ID: the section and its items as held.
 * POST /test/static/FILE_NAME with any body: the file v1/static/FILE_NAME then answers.
 * GET /test/flags: the flags held, "UID OID" (or "UID user FUID", "UID section ID") to the reason.
 * POST /test/services?uid=UID with a UserService object: the user's account on that service, as
 * signing in to it (a web page of the service, not reachable here) would have left it.
 * POST /test/experiments?uid=UID with a JSON object (experiment id to {group, client_test}): the
 * experiments the user's userInfo then answers. GET /test/registrations?uid=UID: the push tokens
 * registered for the user. POST /test/edu with a JSON array of UserCommsItem objects: the messages
 * users/edu then answers, by id.
 */
final class TestHandlers {
    private TestHandlers() {
    }

    static void register(Map<String, FlapServer.Route> routes) {
        routes.put("test/sections", TestHandlers::sections);
        routes.put("test/static", r -> {
            if (r.segments.size() < 3 || !r.method.equals("POST")) {
                r.json(Req.error(400, "POST /test/static/FILE_NAME"));
                return;
            }
            r.store.staticFiles.put(String.join("/", r.segments.subList(2, r.segments.size())), r.body);
            r.store.staticFileTimes.put(String.join("/", r.segments.subList(2, r.segments.size())), System.currentTimeMillis());
            r.json(Req.ok());
        });
        routes.put("test/flags", r -> {
            JsonObject flags = new JsonObject();
            r.store.flags.forEach(flags::addProperty);
            JsonObject o = Req.ok();
            o.add("flags", flags);
            r.json(o);
        });
        routes.put("test/services", r -> {
            FlapStore.User u = r.store.users.get(r.param("uid"));
            JsonObject account = JsonParser.parseString(r.bodyText()).getAsJsonObject();
            if (u == null || FlapStore.str(account, "service") == null) {
                r.json(400, Req.error(400, "POST /test/services?uid=UID with a UserService object"));
                return;
            }
            u.services.put(FlapStore.str(account, "service"), account);
            r.json(Req.ok());
        });
        routes.put("test/experiments", r -> {
            FlapStore.User u = r.store.userFor(r.param("uid"));
            if (u == null || !r.method.equals("POST")) {
                r.json(Req.error(400, "POST /test/experiments?uid=UID with a JSON object"));
                return;
            }
            u.experiments = JsonParser.parseString(r.bodyText()).getAsJsonObject();
            r.json(Req.ok());
        });
        routes.put("test/edu", r -> {
            for (JsonElement e : JsonParser.parseString(r.bodyText()).getAsJsonArray()) {
                r.store.edus.put(FlapStore.str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            }
            r.json(Req.ok());
        });
        routes.put("test/registrations", r -> {
            FlapStore.User u = r.store.userFor(r.param("uid"));
            JsonObject o = Req.ok();
            o.add("registrations", FlapStore.strings(u == null ? java.util.Collections.emptyList() : u.registrations));
            r.json(o);
        });
    }

    private static void sections(Req r) throws IOException {
        String id = r.param("id");
        if (id == null && r.segments.size() > 2) {
            id = String.join("/", r.segments.subList(2, r.segments.size()));
        }
        if (id == null || id.isEmpty()) {
            r.json(Req.error(400, "No section id"));
            return;
        }
        if (r.method.equals("GET")) {
            FlapStore.Section s = r.store.sections.get(id);
            if (s == null) {
                r.json(404, Req.error(404, "No such section"));
                return;
            }
            JsonObject o = Req.ok();
            o.add("section", Views.sectionLink(s));
            JsonArray items = new JsonArray();
            s.items.forEach(items::add);
            o.add("items", items);
            r.json(o);
            return;
        }
        JsonElement sent;
        try {
            sent = JsonParser.parseString(r.bodyText());
        } catch (RuntimeException e) {
            r.json(400, Req.error(400, "The body is not JSON: " + e.getMessage()));
            return;
        }
        FlapStore.Section s = r.store.section(id, true);
        JsonArray items = new JsonArray();
        if (sent.isJsonObject()) {
            JsonObject o = sent.getAsJsonObject();
            if (FlapStore.str(o, "title") != null) {
                s.title = FlapStore.str(o, "title");
            }
            if (FlapStore.str(o, "description") != null) {
                s.description = FlapStore.str(o, "description");
            }
            if (FlapStore.str(o, "feedType") != null) {
                s.feedType = FlapStore.str(o, "feedType");
            }
            if (FlapStore.str(o, "service") != null) {
                s.service = FlapStore.str(o, "service");
            }
            if (FlapStore.str(o, "imageURL") != null) {
                s.imageURL = FlapStore.str(o, "imageURL");
            }
            if (o.has("items") && o.get("items").isJsonArray()) {
                items = o.getAsJsonArray("items");
            }
        } else if (sent.isJsonArray()) {
            items = sent.getAsJsonArray();
        }
        JsonArray ids = new JsonArray();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isJsonObject()) {
                JsonObject added = r.store.addItem(s, items.get(i).getAsJsonObject().deepCopy());
                ids.add(FlapStore.str(added, "id"));
            }
        }
        JsonArray inOrder = new JsonArray();
        for (int i = ids.size() - 1; i >= 0; i--) {
            inOrder.add(ids.get(i));
        }
        JsonObject o = Req.ok();
        o.add("ids", inOrder);
        r.json(o);
    }
}

package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): the usage endpoint the app's
 * usage manager uploads its batches of events to, and an admin call to read what it got.
 *
 * POST /v1/usage with a (deflated) form body data=JSON_ARRAY_OF_EVENTS: the events are kept in the
 * order they came.
 * GET /test/usage: {events: [...]} as held.
 * GET /v1/social/getMyThanksLists/UID?pageKey=KEY: the user's lists of that kind (the local TV
 * sections for "local"), {items: [sections]}, as a test gave them.
 * POST /test/thanksLists?pageKey=KEY with a JSON array of sections (remoteid, title, service,
 * proximityRank): the lists getMyThanksLists then answers for that key.
 */
final class MediaHandlers {
    private MediaHandlers() {
    }

    static void register(Map<String, FlapServer.Route> routes) {
        routes.put("/v1/usage", MediaHandlers::usage);
        routes.put("social/getMyThanksLists", r -> {
            JsonArray lists = r.store.thanksLists.get(String.valueOf(r.param("pageKey")));
            JsonObject o = Req.ok();
            o.add("items", lists == null ? new JsonArray() : lists.deepCopy());
            r.json(o);
        });
        routes.put("test/thanksLists", r -> {
            JsonElement sent = JsonParser.parseString(r.bodyText());
            if (!sent.isJsonArray() || r.param("pageKey") == null) {
                r.json(400, Req.error(400, "POST /test/thanksLists?pageKey=KEY with a JSON array"));
                return;
            }
            r.store.thanksLists.put(r.param("pageKey"), sent.getAsJsonArray());
            r.json(Req.ok());
        });
        routes.put("test/usage", r -> {
            JsonObject o = Req.ok();
            o.add("events", r.store.usageEvents.deepCopy());
            r.json(o);
        });
    }

    private static void usage(Req r) throws IOException {
        String data = r.param("data");
        if (data == null) {
            r.json(400, Req.error(400, "No usage data"));
            return;
        }
        JsonElement sent;
        try {
            sent = JsonParser.parseString(data);
        } catch (RuntimeException e) {
            r.json(400, Req.error(400, "The usage data is not JSON: " + e.getMessage()));
            return;
        }
        if (sent.isJsonArray()) {
            r.store.usageEvents.addAll(sent.getAsJsonArray());
        } else if (sent.isJsonObject()) {
            r.store.usageEvents.add(sent);
        }
        r.json(Req.ok());
    }
}

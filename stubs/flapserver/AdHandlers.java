package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Stand-in for the app's ad server (Flint: flipboard.service.FlintApi), served by FlapServer on
 * the same port: it answers every ad query with no ads (no fill), accepts impressions, clicks and
 * metrics, and has no promoted content.
 */
final class AdHandlers {
    private AdHandlers() {
    }

    static void register(Map<String, FlapServer.Route> routes) {
        FlapServer.Route noFill = r -> {
            JsonObject o = Req.ok();
            o.add("ads", new JsonArray());
            r.json(o);
        };
        routes.put("/query", noFill);
        routes.put("/impression", noFill);
        routes.put("/click", noFill);
        routes.put("/metric", noFill);
        routes.put("/ads/content/v1/url", r -> {
            JsonObject o = Req.ok();
            o.add("stream", new JsonArray());
            r.json(o);
        });
    }
}

package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Stand-in for the app's ad server (Flint: flipboard.service.FlintApi), served by FlapServer on
 * the same port: it answers every ad query with no ads (no fill), accepts impressions, clicks and
 * metrics, and has no promoted content. It keeps the ad queries it got (their form fields), which
 * the admin call GET /test/adQueries answers.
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
        routes.put("/query", r -> {
            JsonObject query = new JsonObject();
            r.form.forEach((name, values) -> query.addProperty(name, values.get(0)));
            r.store.adQueries.add(query);
            noFill.handle(r);
        });
        routes.put("test/adQueries", r -> {
            JsonObject o = Req.ok();
            o.add("queries", r.store.adQueries.deepCopy());
            r.json(o);
        });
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

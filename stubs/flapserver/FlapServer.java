package flapserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small local stand-in for the app's own web API ("Flap": the v1/ endpoints of
 * network.FlapApi and flipboard.service.FlipboardApi, and the form posts of FlapClient) and a
 * no-fill stand-in for its ad API (Flint), for tests and runs on this machine. The real servers
 * can't be reached here.
 *
 * It does the work on what it is sent and holds it in memory ({@link FlapStore}): accounts
 * (sign-up, login), user state with its revision, sections and their items, magazines and flips
 * into them, boards, follows, likes, comments, bookmarks, search over what it holds, and the
 * static files it was given. Items come in through flips/shares sent by the client and through
 * the admin calls under /test/ (see {@link TestHandlers}); the static files the app loads at start
 * ship with it (stubs/flapserver/static). Nothing is made up: an empty store answers with empty
 * lists, and a static file it neither ships nor was given is a 404.
 *
 * Start it with {@link #start()} (127.0.0.1, a free port), point the app's base URL at
 * {@link #baseUrl()} and call {@link #stop()} when done. The app's own code does not use it.
 */
public final class FlapServer {

    /** One endpoint. */
    interface Route {
        void handle(Req r) throws IOException;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final FlapStore store = new FlapStore();
    private final Map<String, Route> routes = new HashMap<>();

    private FlapServer(HttpServer http) {
        this.http = http;
        AccountHandlers.register(routes);
        SocialHandlers.register(routes);
        ContentHandlers.register(routes);
        MagazineHandlers.register(routes);
        AdHandlers.register(routes);
        TestHandlers.register(routes);
        MediaHandlers.register(routes);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "flapserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", exchange -> {
            try {
                Req req = new Req(exchange, store);
                Route route = routes.get(routeKey(req.segments));
                if (route == null) {
                    req.json(404, Req.error(404, "No such endpoint: " + exchange.getRequestURI().getPath()));
                    return;
                }
                synchronized (store) {
                    route.handle(req);
                }
                if (!req.answered()) {
                    req.json(Req.ok());
                }
            } catch (Exception e) {
                JsonObject err = Req.error(500, String.valueOf(e));
                byte[] bytes = err.toString().getBytes("UTF-8");
                try {
                    exchange.sendResponseHeaders(500, bytes.length);
                    exchange.getResponseBody().write(bytes);
                } catch (IOException ignored) {
                    // headers were already sent
                }
                exchange.close();
            }
        });
    }

    /**
     * The key a route is registered under: "group/action" for /v1/group/action[/uid] paths
     * ("static" for every /v1/static/ file), "/img" for uploaded images, "test/what" for the
     * admin calls, and the bare path
     * for the ad server's /query, /impression, /click, /metric and /ads/content/v1/url.
     */
    static String routeKey(List<String> segments) {
        if (segments.size() >= 3 && segments.get(0).equals("v1")) {
            if (segments.get(1).equals("static")) {
                return "static";
            }
            return segments.get(1) + "/" + segments.get(2);
        }
        if (segments.size() == 2 && segments.get(0).equals("img")) {
            return "/img";
        }
        if (segments.size() >= 2 && segments.get(0).equals("test")) {
            return "test/" + segments.get(1);
        }
        return "/" + String.join("/", segments);
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static FlapServer start() throws IOException {
        return start(0);
    }

    public static FlapServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FlapServer server = new FlapServer(http);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The URL to give the app as its Flap (and ad) base URL, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public FlapStore store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }
}

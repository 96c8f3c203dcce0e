package flapserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): one parsed request, with its
 * path segments, query and form values (repeated keys kept in order), raw body, the user id it
 * names and helpers to answer it.
 */
final class Req {
    final HttpExchange exchange;
    final String method;
    final List<String> segments;
    final Map<String, List<String>> query;
    final Map<String, List<String>> form;
    final byte[] body;
    final FlapStore store;
    private boolean answered;

    Req(HttpExchange exchange, FlapStore store) throws IOException {
        this.exchange = exchange;
        this.store = store;
        this.method = exchange.getRequestMethod();
        List<String> segs = new ArrayList<>();
        for (String s : exchange.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                segs.add(decode(s));
            }
        }
        this.segments = segs;
        this.query = parsePairs(exchange.getRequestURI().getRawQuery());
        byte[] raw = readAll(exchange.getRequestBody());
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("deflate") && raw.length > 0) {
            raw = inflate(raw);
        }
        this.body = raw;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            this.form = parsePairs(new String(raw, StandardCharsets.UTF_8));
        } else {
            this.form = Collections.emptyMap();
        }
    }

    /** First value of a name, from the form body first and then the query. */
    String param(String name) {
        List<String> v = form.get(name);
        if (v == null || v.isEmpty()) {
            v = query.get(name);
        }
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Every value of a name, form body values before query values. */
    List<String> params(String name) {
        List<String> all = new ArrayList<>();
        if (form.containsKey(name)) {
            all.addAll(form.get(name));
        }
        if (query.containsKey(name)) {
            all.addAll(query.get(name));
        }
        return all;
    }

    int intParam(String name, int fallback) {
        String v = param(name);
        if (v == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean boolParam(String name) {
        String v = param(name);
        return v != null && (v.equals("true") || v.equals("1"));
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The user id the request is made for: the path segment after /v1/group/action (the client
     * puts its uid there), else the userid query value.
     */
    String uid() {
        if (segments.size() >= 4 && segments.get(0).equals("v1")) {
            String s = segments.get(3);
            if (!s.equals("{uid}")) {
                return s;
            }
        }
        return param("userid");
    }

    /** The user the request is made for, or null when it names none the store knows. */
    FlapStore.User user() {
        return store.userFor(uid());
    }

    void json(int status, JsonElement json) throws IOException {
        send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void json(JsonElement json) throws IOException {
        json(200, json);
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        answered = true;
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    boolean answered() {
        return answered;
    }

    /** The envelope every Flap answer carries. */
    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", 200);
        o.addProperty("time", System.currentTimeMillis());
        return o;
    }

    static JsonObject error(int errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("code", 200);
        o.addProperty("time", System.currentTimeMillis());
        o.addProperty("errorcode", errorCode);
        o.addProperty("errormessage", message);
        o.addProperty("displaymessage", message);
        return o;
    }

    static Map<String, List<String>> parsePairs(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.computeIfAbsent(k, key -> new ArrayList<>()).add(v);
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Inflates a zlib-wrapped or raw deflate body; a body that is neither is kept as sent. */
    private static byte[] inflate(byte[] raw) {
        for (boolean nowrap : new boolean[]{false, true}) {
            Inflater inflater = new Inflater(nowrap);
            try {
                inflater.setInput(raw);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
                if (inflater.finished()) {
                    return out.toByteArray();
                }
            } catch (DataFormatException ignored) {
                // try the other form
            } finally {
                inflater.end();
            }
        }
        return raw;
    }
}

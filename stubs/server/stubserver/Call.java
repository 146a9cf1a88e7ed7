package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP call to the web service stand-in: method, decoded path segments, query, the parts of
 * the Authorization header ("AppToken=..,PharmacyId=..,UserToken=.." or "..,LoginSignupToken=.."),
 * and the body.
 */
final class Call {

    /** An error answer: the status and a body whose "message" the app shows. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A binary answer, such as a logo or an attachment. */
    static final class Bytes {
        final byte[] data;
        final String type;

        Bytes(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    final String method;
    final List<String> path = new ArrayList<>();
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> auth = new HashMap<>();
    final String contentType;
    final String contentEncoding;
    final byte[] body;
    /** Path segments that matched the '*' of the last successful {@link #is} pattern. */
    final List<String> args = new ArrayList<>();
    /** How many leading path segments (such as "v1" or "news") {@link #is} skips. */
    int base;

    Call(HttpExchange exchange, byte[] body) {
        // A POST may carry the method that the client's HTTP stack cannot send (the JDK's has no PATCH).
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        boolean post = exchange.getRequestMethod().equals("POST");
        this.method = post && override != null ? override.trim().toUpperCase(java.util.Locale.US) : exchange.getRequestMethod();
        this.body = body;
        this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        this.contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) path.add(decode(segment));
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                else if (!pair.isEmpty()) query.put(decode(pair), "");
            }
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            for (String part : header.split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) auth.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Fail fail(int status, String message) {
        return new Fail(status, message);
    }

    /**
     * Matches "METHOD a/b/*" against the path after {@link #base}; each '*' takes one segment,
     * kept in {@link #args}.
     */
    boolean is(String pattern) {
        String[] parts = pattern.split(" ", 2);
        if (!parts[0].equals(method)) return false;
        String[] want = parts[1].split("/");
        if (path.size() - base != want.length) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            String have = path.get(base + i);
            if (want[i].equals("*")) found.add(have);
            else if (!want[i].equals(have)) return false;
        }
        args.clear();
        args.addAll(found);
        return true;
    }

    String seg(int i) {
        return i < path.size() ? path.get(i) : "";
    }

    String arg(int i) {
        return args.get(i);
    }

    String param(String name) {
        String value = query.get(name);
        return value == null ? "" : value;
    }

    String auth(String name) {
        String value = auth.get(name);
        return value == null ? "" : value;
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8).trim();
    }

    /** The body as a JSON object; an empty body is an empty object. */
    JSONObject json() {
        String text = text();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw fail(400, "The request body is not a JSON object.");
        }
    }

    /** The body as a JSON array, or null when the body is empty. */
    JSONArray jsonArray() {
        String text = text();
        if (text.isEmpty()) return null;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw fail(400, "The request body is not a JSON array.");
        }
    }

    /** A required, non-empty string field of a JSON body. */
    static String need(JSONObject body, String name, String message) {
        String value = body.isNull(name) ? "" : body.optString(name).trim();
        if (value.isEmpty()) throw fail(400, message);
        return value;
    }

    /** An optional string field: "" when missing or null. */
    static String opt(JSONObject body, String name) {
        return body.isNull(name) ? "" : body.optString(name).trim();
    }
}

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the pharmacy web service and its news host, which cannot be reached from here.
 * A small HTTP server on 127.0.0.1 that answers every call the app's api package makes, keeping
 * its state in memory, seeded from stubs/server/seed.json. Codes that the real service would send
 * by SMS or e-mail are printed. It also takes the analytics collector's and the crash reporter's
 * posts, and prints them.
 *
 * Run: stubs/server/run.sh PORT. In tests: {@code PharmacyServer.start(8917)} ... {@code stop()}.
 */
public final class PharmacyServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    final int port;
    final Pharmacies pharmacies;
    final Accounts accounts;
    final Refills refills;
    final Inbox inbox;

    private final Map<String, String> lastCodes = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private final List<JSONObject> analytics = new ArrayList<>();
    private final List<JSONObject> crashReports = new ArrayList<>();

    private PharmacyServer(int port, Path seedFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        pharmacies = new Pharmacies(this, seed, seedFile.toAbsolutePath().getParent());
        accounts = new Accounts(this);
        refills = new Refills(this);
        inbox = new Inbox(this);
        accounts.load(seed.optJSONArray("accounts"));
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        print("server", "listening on http://127.0.0.1:" + this.port);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with stubs/server/seed.json under the working directory. */
    public static PharmacyServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server", "seed.json"));
    }

    public static PharmacyServer start(int port, Path seedFile) throws IOException {
        try {
            return new PharmacyServer(port, seedFile);
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seedFile + ": " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PharmacyServer PORT [SEED_FILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) start(port, Paths.get(args[1]));
        else start(port);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------------------------------
    // Read-only views for tests, and the pharmacy's side of the inbox
    // ---------------------------------------------------------------------------------------

    public int port() {
        return port;
    }

    /** The last code sent by SMS to a phone number (any format) or by e-mail to an address, or null. */
    public synchronized String lastCodeSentTo(String phoneOrEmail) {
        return lastCodes.get(codeKey(phoneOrEmail));
    }

    /** The account with this e-mail address or phone number, as the app receives it (no token), or null. */
    public synchronized JSONObject account(String emailOrPhone) {
        Accounts.Account account = accounts.find(emailOrPhone);
        return account == null ? null : copy(accounts.userJson(account, null, true));
    }

    /** Every order, registered and guest, oldest first, as order history shows them. */
    public synchronized List<JSONObject> orders() {
        List<JSONObject> list = new ArrayList<>();
        for (Refills.Order order : refills.orders) list.add(copy(order.json));
        return list;
    }

    /** Conversation ids of a patient profile, oldest first. */
    public synchronized List<String> conversationIds(String profileId) {
        List<String> ids = new ArrayList<>();
        for (Inbox.Conversation c : inbox.conversations.values()) {
            if (c.profile.id.equals(profileId)) ids.add(c.id);
        }
        return ids;
    }

    /** The messages of a conversation, oldest first. */
    public synchronized List<JSONObject> messages(String conversationId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : inbox.conversation(conversationId).messages) list.add(copy(m));
        return list;
    }

    /** Adds a text message from the pharmacist to a conversation; returns its id. */
    public synchronized String addPharmacyMessage(String conversationId, String text) {
        return inbox.addPharmacistMessage(inbox.conversation(conversationId), "text", text);
    }

    /** Adds a survey invitation (a call to action naming a seeded content page); returns its id. */
    public synchronized String addPharmacySurvey(String conversationId, String contentId) {
        return inbox.addPharmacistMessage(inbox.conversation(conversationId), "call_to_action",
                pharmacies.surveyAction(contentId).toString());
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    /** Snowplow events (tp2 posts and /i GETs), one per event. */
    public synchronized List<JSONObject> analytics() {
        return new ArrayList<>(analytics);
    }

    /** Decoded Sentry store posts. */
    public synchronized List<JSONObject> crashReports() {
        return new ArrayList<>(crashReports);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange, exchange.getRequestBody().readAllBytes());
            int status = 200;
            Object out;
            try {
                synchronized (this) {
                    out = route(call);
                }
            } catch (Call.Fail fail) {
                status = fail.status;
                out = obj("success", false, "message", fail.getMessage());
                print("http", call.method + " " + exchange.getRequestURI() + " -> " + status + " " + fail.getMessage());
            } catch (Exception e) {
                status = 500;
                out = obj("success", false, "message", "Internal error: " + e);
                e.printStackTrace();
            }
            byte[] bytes;
            String type = "application/json; charset=utf-8";
            if (out instanceof Call.Bytes) {
                bytes = ((Call.Bytes) out).data;
                type = ((Call.Bytes) out).type;
            } else {
                String text = String.valueOf(out);
                if (out instanceof String) type = "text/html; charset=utf-8";
                bytes = text.getBytes(StandardCharsets.UTF_8);
            }
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Returns a JSONObject or JSONArray (sent as JSON), a String (HTML) or Call.Bytes. */
    private Object route(Call c) throws Exception {
        String root = c.seg(0);
        c.base = 1;
        switch (root) {
            case "v1":
                pharmacies.checkAppToken(c);
                return api(c);
            case "news":
                return pharmacies.news(c);
            case "files":
            case "coupons":
                return pharmacies.file(c);
            case "com.snowplowanalytics.snowplow":
                if (c.is("POST tp2")) return snowplowPost(c);
                break;
            case "i":
                if (c.method.equals("GET")) return snowplowGet(c);
                break;
            case "api":
                if (c.is("POST */store")) return sentryStore(c);
                break;
        }
        throw Call.fail(404, "No such endpoint: " + c.method + " /" + String.join("/", c.path));
    }

    private Object api(Call c) throws Exception {
        switch (c.seg(1)) {
            case "user":
                return accounts.handle(c);
            case "refill":
                return refills.handle(c);
            case "inbox":
                return inbox.handle(c);
            case "config":
            case "locations":
            case "content":
                return pharmacies.handle(c);
            case "event":
                if (c.is("POST event")) {
                    JSONArray array = c.jsonArray();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject event = array.getJSONObject(i);
                        events.add(event);
                        print("event", event.optString("eventType") + " " + event.optJSONObject("eventData"));
                    }
                    return obj("success", true);
                }
                break;
            case "log":
                if (c.is("POST log")) {
                    JSONObject line = c.json();
                    logs.add(line);
                    print("log", line.optString("logLevel") + " " + line.optString("pharmacyId") + " "
                            + line.optString("message"));
                    return obj("success", true);
                }
                break;
        }
        throw Call.fail(404, "No such endpoint: " + c.method + " /" + String.join("/", c.path));
    }

    private Object snowplowPost(Call c) throws JSONException {
        JSONArray data = c.json().optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject event = data.getJSONObject(i);
            analytics.add(event);
            print("analytics", event.optString("e") + " " + event.optString("ue_pr", event.optString("url")));
        }
        return "";
    }

    private Object snowplowGet(Call c) {
        JSONObject event = new JSONObject(c.query);
        analytics.add(event);
        print("analytics", event.optString("e") + " " + event.optString("ue_pr", event.optString("url")));
        // A Snowplow collector answers a GET on /i with a one-pixel GIF, but this stub returns an
        // empty string, so serve sends an empty text/html reply with no body.
        return "";
    }

    /** Sentry 1.x store: plain JSON, or gzip / zlib, either of them possibly base64-encoded. */
    private Object sentryStore(Call c) throws Exception {
        // Sentry rejects a store post that lacks a valid project key in the X-Sentry-Auth header
        // or the sentry_key parameter, but this stub checks no key and takes any post whose path
        // ends in store.
        byte[] data = c.body;
        for (int round = 0; round < 3; round++) {
            String text = new String(data, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                JSONObject report = new JSONObject(text);
                crashReports.add(report);
                JSONObject exception = report.optJSONObject("exception");
                print("crash", "project " + c.arg(0) + ": " + report.optString("message",
                        exception == null ? report.optString("culprit") : exception.toString()));
                return obj("id", report.optString("event_id"));
            }
            if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
            } else if (text.matches("[A-Za-z0-9+/=\\s]+")) {
                data = Base64.getMimeDecoder().decode(text);
            } else {
                data = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
            }
        }
        throw Call.fail(400, "Unreadable crash report");
    }

    // ---------------------------------------------------------------------------------------
    // Helpers shared by the parts
    // ---------------------------------------------------------------------------------------

    static void print(String kind, String text) {
        System.out.println("[" + kind + "] " + text);
        System.out.flush();
    }

    /** A new identifier, e.g. "P12" for a profile. */
    String newId(String prefix) {
        return prefix + (nextId++);
    }

    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Makes a six-digit code, "sends" it by SMS or e-mail (prints it) and returns it. */
    String sendCode(String to, String purpose) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        lastCodes.put(codeKey(to), code);
        print(to.contains("@") ? "email" : "sms", "to " + to + ": your " + purpose + " code is " + code);
        return code;
    }

    private static String codeKey(String to) {
        if (to == null) return "";
        String phone = Accounts.phone(to);
        return phone != null ? phone : to.trim().toLowerCase(Locale.US);
    }

    static String date(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A JSON object from name/value pairs; a null value leaves the name out. */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

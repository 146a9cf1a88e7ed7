package stubserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.PharmacyServer.obj;

/**
 * The stand-in's pharmacies, as the seed file gives them: configuration (branding, logo,
 * locations with hours and options, feature packages, promotions, release), location search by
 * postal code, prescriptions on file (for refills), the HIPAA notice, content (survey) pages, the
 * news feed, and the files (images) it serves.
 */
final class Pharmacies {
    private static final long DAY = 24L * 3600 * 1000;

    private final PharmacyServer server;
    private final JSONObject seed;
    private final Path dir;
    private final long startedAt = System.currentTimeMillis();
    final Map<String, JSONObject> byId = new LinkedHashMap<>();
    /** Prescriptions on file per pharmacy: rx number to {"name", "refills"}. */
    private final Map<String, Map<String, JSONObject>> prescriptions = new LinkedHashMap<>();

    Pharmacies(PharmacyServer server, JSONObject seed, Path dir) throws JSONException {
        this.server = server;
        this.seed = seed;
        this.dir = dir;
        JSONArray list = seed.getJSONArray("pharmacies");
        for (int i = 0; i < list.length(); i++) {
            JSONObject pharmacy = list.getJSONObject(i);
            byId.put(pharmacy.getString("id"), pharmacy);
            Map<String, JSONObject> rx = new LinkedHashMap<>();
            JSONArray onFile = pharmacy.optJSONArray("prescriptions");
            for (int j = 0; onFile != null && j < onFile.length(); j++) {
                JSONObject record = PharmacyServer.copy(onFile.getJSONObject(j));
                rx.put(record.getString("rxNumber"), record);
            }
            prescriptions.put(pharmacy.getString("id"), rx);
        }
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.port;
    }

    double userTokenHours() {
        return seed.optDouble("userTokenHours", 720);
    }

    void checkAppToken(Call c) {
        if (!c.auth("AppToken").equals(seed.optString("appToken"))) {
            throw Call.fail(403, "This app is not recognized by the pharmacy service.");
        }
    }

    /** The pharmacy named by the PharmacyId of the Authorization header. */
    JSONObject require(Call c) {
        String id = c.auth("PharmacyId");
        if (id.isEmpty()) throw Call.fail(400, "Choose a pharmacy first.");
        JSONObject pharmacy = byId.get(id);
        if (pharmacy == null) throw Call.fail(404, "Unknown pharmacy.");
        return pharmacy;
    }

    /** A location of the pharmacy, or a 400 naming the problem. */
    JSONObject location(JSONObject pharmacy, String locationId) throws JSONException {
        JSONArray locations = pharmacy.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getString("id").equals(locationId)) return locations.getJSONObject(i);
        }
        throw Call.fail(400, "Choose one of the pharmacy's locations.");
    }

    boolean inboxOpen(JSONObject pharmacy, JSONObject location) {
        JSONObject props = location.optJSONObject("properties");
        return pharmacy.optBoolean("inbox") && props != null && props.optInt("InboxEnabled") == 1;
    }

    JSONObject hipaa(String pharmacyId) {
        return byId.get(pharmacyId).optJSONObject("hipaa");
    }

    JSONObject prescription(String pharmacyId, String rxNumber) {
        return prescriptions.get(pharmacyId).get(rxNumber);
    }

    /**
     * Fills a prescription on file: 1000 accepted (one refill used), 1102 no refills left (the
     * pharmacy must contact the prescriber), 1103 no such prescription here (the number is to be
     * corrected and sent again).
     */
    int refill(String pharmacyId, String rxNumber) throws JSONException {
        JSONObject record = prescription(pharmacyId, rxNumber);
        if (record == null) return 1103;
        int left = record.getInt("refills");
        if (left <= 0) return 1102;
        record.put("refills", left - 1);
        return 1000;
    }

    Object handle(Call c) throws Exception {
        if (c.is("GET config/*")) {
            JSONObject pharmacy = byId.get(c.arg(0));
            if (pharmacy == null) throw Call.fail(404, "Unknown pharmacy.");
            return config(pharmacy);
        }
        if (c.is("GET locations")) return search(c.param("postalCode"));
        if (c.is("GET content/*")) return contentPage(c);
        throw Call.fail(404, "No such endpoint.");
    }

    private JSONObject config(JSONObject p) throws JSONException {
        String id = p.getString("id");
        JSONObject colors = new JSONObject();
        JSONObject seedColors = p.getJSONObject("colors");
        for (Iterator<String> it = seedColors.keys(); it.hasNext(); ) {
            String name = it.next();
            int rgb = Integer.parseInt(seedColors.getString(name).substring(1), 16);
            colors.put(name, obj("red", (rgb >> 16) & 0xff, "green", (rgb >> 8) & 0xff, "blue", rgb & 0xff, "alpha", 1.0));
        }

        JSONArray locations = new JSONArray();
        JSONArray mobileProperties = new JSONArray();
        JSONObject pharmacyWide = obj("phoneOnboarding", p.optBoolean("phoneOnboarding") ? 1 : 0);
        if (p.optBoolean("coupons")) pharmacyWide.put("couponUrl", baseUrl() + "/coupons/" + id);
        mobileProperties.put(pharmacyWide);
        JSONArray seedLocations = p.getJSONArray("locations");
        for (int i = 0; i < seedLocations.length(); i++) {
            JSONObject l = seedLocations.getJSONObject(i);
            JSONArray hours = new JSONArray();
            JSONArray seedHours = l.getJSONArray("hours");
            for (int h = 0; h < seedHours.length(); h++) {
                JSONObject span = seedHours.getJSONObject(h);
                String[] open = span.getString("open").split(":");
                String[] close = span.getString("close").split(":");
                JSONArray days = span.getJSONArray("days");
                for (int d = 0; d < days.length(); d++) {
                    // The seed counts days as Calendar does (1 = Sunday); the config, as the app, from 0.
                    hours.put(obj("day", days.getInt(d) - 1, "startHH", Integer.parseInt(open[0]),
                            "startMM", Integer.parseInt(open[1]), "endHH", Integer.parseInt(close[0]),
                            "endMM", Integer.parseInt(close[1])));
                }
            }
            JSONObject main = obj("street1", l.getString("street1"), "street2", l.optString("street2"),
                    "city", l.getString("city"), "state", l.getString("state"), "zip", l.getString("zip"),
                    "country", l.getString("country"));
            locations.put(obj("id", l.getString("id"), "name", l.getString("name"), "phone", l.getString("phone"),
                    "email", l.optString("email"), "fax", l.optString("fax"), "address", obj("Main", main),
                    "latitude", l.getDouble("latitude"), "longitude", l.getDouble("longitude"),
                    "timezone", l.getString("timezone"), "hours", hours));
            JSONObject props = l.optJSONObject("properties");
            if (props != null) mobileProperties.put(PharmacyServer.copy(props).put("locationId", l.getString("id")));
        }

        JSONArray packages = new JSONArray();
        packages.put(obj("code", "MOBL", "statusId", p.optBoolean("cancelled") ? 2 : 1, "properties", mobileProperties));
        packages.put(obj("code", "INBX", "statusId", p.optBoolean("inbox") ? 1 : 0, "properties", new JSONArray()));

        JSONArray promotions = new JSONArray();
        for (JSONObject promo : promotions(p)) {
            JSONObject out = obj("id", promo.getString("id"), "displayHTML", promo.getString("html"),
                    "relevantDate", dayIso(promo.getInt("startDay")), "expirationDate", dayIso(promo.getInt("endDay")),
                    "statusId", 1);
            if (promo.has("icon")) out.put("file", obj("Icon", obj("publicURL", baseUrl() + "/files/" + promo.getString("icon"))));
            promotions.put(out);
        }

        JSONObject release = new JSONObject();
        if (p.has("forcedAndroidVersionCode")) release.put("forcedAndroidVersionCode", p.getInt("forcedAndroidVersionCode"));

        return obj("id", id, "name", p.getString("name"), "color", colors,
                "file", obj("Logo", obj("publicURL", baseUrl() + "/files/" + p.getString("logo"))),
                "location", locations, "package", packages, "promotion", promotions, "release", release);
    }

    private static List<JSONObject> promotions(JSONObject pharmacy) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray promos = pharmacy.optJSONArray("promotions");
        for (int i = 0; promos != null && i < promos.length(); i++) list.add(promos.getJSONObject(i));
        return list;
    }

    /** Midnight UTC of today plus the given number of days, as yyyy-MM-dd'T'HH:mm:ss. */
    private String dayIso(int days) {
        long midnight = startedAt - startedAt % DAY;
        return PharmacyServer.date("yyyy-MM-dd'T'HH:mm:ss", midnight + days * DAY);
    }

    /** Locations of every pharmacy within the search radius of the postal code, nearest first. */
    private JSONArray search(String postalCode) throws JSONException {
        if (!postalCode.matches("\\d{5}")) throw Call.fail(400, "Enter a 5-digit ZIP code.");
        JSONArray center = seed.getJSONObject("postalCodes").optJSONArray(postalCode);
        if (center == null) throw Call.fail(404, "We don't know the ZIP code " + postalCode + ".");
        double radius = seed.getDouble("searchRadiusMiles");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : byId.values()) {
            if (p.optBoolean("cancelled")) continue;
            JSONArray locations = p.getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject l = locations.getJSONObject(i);
                double miles = miles(center.getDouble(0), center.getDouble(1), l.getDouble("latitude"), l.getDouble("longitude"));
                if (miles > radius) continue;
                found.add(obj("identifier", l.getString("id"), "name", l.getString("name"), "pharmacyId", p.getString("id"),
                        "pharmacy", p.getString("name"), "phone", l.getString("phone"), "email", l.optString("email"),
                        "fax", l.optString("fax"), "address1", l.getString("street1"), "address2", l.optString("street2"),
                        "city", l.getString("city"), "state", l.getString("state"), "postalCode", l.getString("zip"),
                        "country", l.getString("country"), "latitude", l.getDouble("latitude"),
                        "longitude", l.getDouble("longitude"), "timeZone", l.getString("timezone"),
                        "distance", Math.round(miles * 10) / 10.0));
            }
        }
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return new JSONArray(found);
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A content (survey) page for one of the account's profiles. */
    private String contentPage(Call c) throws JSONException {
        Accounts.Account account = server.accounts.signedIn(c);
        JSONObject content = content(c.arg(0));
        Accounts.Profile profile = server.accounts.profile(account, c.param("patientProfileIdentifier"));
        return page(content.getString("title"), "<p>For " + profile.patient.optString("firstName") + " "
                + profile.patient.optString("lastName") + "</p>" + content.getString("html"));
    }

    private JSONObject content(String contentId) {
        JSONObject content = seed.optJSONObject("content") == null ? null : seed.optJSONObject("content").optJSONObject(contentId);
        if (content == null) throw Call.fail(404, "No such content.");
        return content;
    }

    /** The call-to-action message that invites a patient to a content page. */
    JSONObject surveyAction(String contentId) {
        JSONObject content = content(contentId);
        JSONObject data = obj("content_id", contentId, "content_title", content.optString("title"),
                "content_summary", content.optString("summary"), "account_message", content.optString("accountMessage"));
        return obj("action_type", "nav_to", "action_title", content.optString("title"),
                "action_text", content.optString("summary"), "text", content.optString("summary"),
                "nav_to", obj("activity", "survey", "data", data));
    }

    /** Coupons page (the pharmacy's couponUrl) and the news host: categories, article lists and pages. */
    Object news(Call c) throws JSONException {
        JSONObject news = seed.getJSONObject("news");
        if (c.is("GET frag/feed/taxonomy/list")) {
            checkAppToken(c);
            JSONArray terms = new JSONArray();
            JSONArray categories = news.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject cat = categories.getJSONObject(i);
                terms.put(obj("term", obj("uuid", cat.getString("id"), "name", cat.getString("name"))));
            }
            return obj("terms", terms);
        }
        JSONArray articles = news.getJSONArray("articles");
        if (c.is("GET frag/mobile-list/*/news_story")) {
            checkAppToken(c);
            String category = c.arg(0);
            boolean known = category.equals("all");
            JSONArray categories = news.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) known |= categories.getJSONObject(i).getString("id").equals(category);
            if (!known) throw Call.fail(404, "No such news category.");
            SimpleDateFormat created = new SimpleDateFormat("EEE, MM/dd/yyyy - HH:mm", Locale.US);
            created.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
            JSONArray data = new JSONArray();
            for (int i = 0; i < articles.length(); i++) {
                JSONObject a = articles.getJSONObject(i);
                if (!category.equals("all") && !a.getString("category").equals(category)) continue;
                data.put(obj("uuid", a.getString("id"), "type", "news_story", "title", a.getString("title"),
                        "field_sub_title", a.getString("subtitle"), "url", a.getString("slug"),
                        "field_photo", baseUrl() + "/files/" + a.getString("photo"),
                        "created", created.format(new Date(startedAt - a.getInt("ageDays") * DAY))));
            }
            return obj("data", data);
        }
        if (c.is("GET *")) {
            for (int i = 0; i < articles.length(); i++) {
                JSONObject a = articles.getJSONObject(i);
                if (!a.getString("slug").equals(c.arg(0))) continue;
                String banner = "true".equals(c.param("hideBanner")) ? "" : "<p><i>Health News</i></p>";
                return page(a.getString("title"), banner + "<h3>" + a.getString("subtitle") + "</h3>" + a.getString("body"));
            }
        }
        throw Call.fail(404, "No such article.");
    }

    /** /files/NAME (images next to the seed file) and /coupons/PHARMACY_ID. */
    Object file(Call c) throws Exception {
        String name = c.seg(1);
        if (c.seg(0).equals("coupons")) {
            JSONObject pharmacy = byId.get(name);
            if (pharmacy == null || !pharmacy.optBoolean("coupons")) throw Call.fail(404, "No coupons.");
            StringBuilder body = new StringBuilder();
            long now = System.currentTimeMillis();
            for (JSONObject promo : promotions(pharmacy)) {
                long start = startedAt - startedAt % DAY + promo.getInt("startDay") * DAY;
                long end = startedAt - startedAt % DAY + promo.getInt("endDay") * DAY;
                if (start <= now && now < end) body.append("<div>").append(promo.getString("html")).append("</div>");
            }
            return page(pharmacy.getString("name") + " coupons", body.length() == 0 ? "<p>No coupons right now.</p>" : body.toString());
        }
        Path file = dir.resolve(name);
        if (c.path.size() != 2 || !name.matches("[\\w.-]+") || !Files.isRegularFile(file)) throw Call.fail(404, "No such file.");
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        return new Call.Bytes(Files.readAllBytes(file), type);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }
}

package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.Call.fail;
import static stubserver.Call.need;
import static stubserver.PharmacyServer.obj;

/**
 * The pharmacy inbox of the stand-in: conversations per patient profile, their messages (text,
 * attachments, pharmacist calls to action), paging, viewed marks and messaging consent.
 */
final class Inbox {

    static final class Conversation {
        String id, subject, locationId;
        Accounts.Account account;
        Accounts.Profile profile;
        long activity;
        /** Oldest first, in the wire format of GetMessagesRequest. */
        final List<JSONObject> messages = new ArrayList<>();
    }

    private final PharmacyServer server;
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Call.Bytes> attachments = new HashMap<>();

    Inbox(PharmacyServer server) {
        this.server = server;
    }

    Conversation conversation(String id) {
        Conversation c = conversations.get(id);
        if (c == null) throw new IllegalArgumentException("No conversation " + id);
        return c;
    }

    Object handle(Call c) throws JSONException {
        Accounts.Account account = server.accounts.signedIn(c);
        if (c.is("GET inbox/conversations/*/activity")) {
            Accounts.Profile profile = server.accounts.profile(account, c.arg(0));
            List<Conversation> list = new ArrayList<>();
            for (Conversation each : conversations.values()) if (each.profile == profile) list.add(each);
            list.sort((a, b) -> Long.compare(b.activity, a.activity));
            JSONArray page = new JSONArray();
            for (Conversation each : page(list, c)) {
                JSONObject latest = each.messages.get(each.messages.size() - 1);
                page.put(obj("inbox_conversation_id", each.id, "subject", each.subject,
                        "activity_date", PharmacyServer.date("yyyy-MM-dd HH:mm:ss", each.activity),
                        "patient_profile_id", profile.id, "patient_inbox_user_id", profile.inboxUserId,
                        "pharmacist_inbox_user_id", "R" + each.locationId,
                        "latest_message", obj("content", latest.getString("content"), "content_type", latest.getString("content_type"),
                                "user_type", latest.getString("user_type"), "viewed", latest.getInt("viewed"))));
            }
            return obj("success", true, "conversations_activity", page, "user", obj("message_consent", profile.messageConsent));
        }
        if (c.is("POST inbox/user/*/consent")) {
            Accounts.Profile profile = server.accounts.profile(account, c.arg(0));
            JSONArray types = c.jsonArray();
            if (types != null && !types.toString().contains("\"Message\"")) throw fail(400, "Unknown consent type.");
            profile.messageConsent = true;
            return obj("success", true);
        }
        if (c.is("POST inbox/conversation")) return create(account, c.json());

        if (c.path.size() < 4 || !c.seg(2).equals("conversation")) throw fail(404, "No such endpoint.");
        Conversation conversation = conversations.get(c.seg(3));
        if (conversation == null || conversation.account != account || !conversation.profile.active) {
            throw fail(404, "That conversation was not found.");
        }
        if (c.is("GET inbox/conversation/*/messages")) {
            // Page 0 holds the newest messages; each page lists its messages oldest first.
            List<JSONObject> newestFirst = new ArrayList<>(conversation.messages);
            Collections.reverse(newestFirst);
            List<JSONObject> page = new ArrayList<>(page(newestFirst, c));
            Collections.reverse(page);
            return obj("success", true, "conversation_id", conversation.id, "messages", new JSONArray(page));
        }
        if (c.is("POST inbox/conversation/*/message")) {
            JSONObject body = c.json();
            need(body, "patient_profile_id", "Choose a person.");
            String id = addMessage(conversation, "patient", "text", need(body, "content", "Write a message first."));
            return obj("success", true, "message_id", id);
        }
        if (c.is("POST inbox/conversation/*/message/attachment")) {
            Map.Entry<String, Call.Bytes> file = multipartFile(c);
            String id = addMessage(conversation, "patient", "attachment", file.getKey());
            attachments.put(id, file.getValue());
            return obj("success", true, "message_id", id);
        }
        if (c.is("PUT inbox/conversation/*/message/*")) {
            boolean found = false;
            for (JSONObject m : conversation.messages) {
                if (m.getString("user_type").equals("pharmacist")) m.put("viewed", 1);
                if (m.getString("inbox_message_id").equals(c.arg(1))) {
                    found = true;
                    break;
                }
            }
            if (!found) throw fail(404, "That message was not found.");
            return obj("success", true);
        }
        if (c.is("GET inbox/conversation/*/message/*/attachment")) {
            Call.Bytes file = attachments.get(c.arg(1));
            boolean here = false;
            for (JSONObject m : conversation.messages) here |= m.getString("inbox_message_id").equals(c.arg(1));
            if (file == null || !here) throw fail(404, "That attachment was not found.");
            return file;
        }
        throw fail(404, "No such endpoint.");
    }

    private JSONObject create(Accounts.Account account, JSONObject body) throws JSONException {
        String missing = "Choose a person and a location, and write a subject and a message.";
        Accounts.Profile profile = server.accounts.profile(account, need(body, "patient_profile_id", missing));
        if (!need(body, "pharmacy_id", missing).equals(account.pharmacyId)) throw fail(400, "That is not your pharmacy.");
        JSONObject pharmacy = server.pharmacies.byId.get(account.pharmacyId);
        JSONObject location = server.pharmacies.location(pharmacy, need(body, "location_id", missing));
        if (!server.pharmacies.inboxOpen(pharmacy, location)) throw fail(403, "Messaging is not available at this location.");
        if (!profile.messageConsent) throw fail(403, "Accept the messaging terms first.");
        Conversation conversation = new Conversation();
        conversation.id = server.newId("C");
        conversation.account = account;
        conversation.profile = profile;
        conversation.locationId = location.getString("id");
        conversation.subject = need(body, "subject", missing);
        String text = need(body, "message", missing);
        conversations.put(conversation.id, conversation);
        addMessage(conversation, "patient", "text", text);
        return obj("success", true, "conversation_id", conversation.id, "patient_profile_id", profile.id);
    }

    String addPharmacistMessage(Conversation conversation, String contentType, String content) {
        return addMessage(conversation, "pharmacist", contentType, content);
    }

    private String addMessage(Conversation conversation, String userType, String contentType, String content) {
        long now = Math.max(System.currentTimeMillis(), conversation.activity + 1000);
        boolean patient = userType.equals("patient");
        String id = server.newId("G");
        conversation.messages.add(obj("inbox_message_id", id, "created_date", PharmacyServer.date("yyyy-MM-dd'T'HH:mm:ss", now),
                "content_type", contentType, "patient_profile_id", conversation.profile.id,
                "inbox_user_id", patient ? conversation.profile.inboxUserId : "R" + conversation.locationId,
                "user_type", userType, "content", content, "viewed", patient ? 1 : 0));
        conversation.activity = now;
        PharmacyServer.print("inbox", conversation.id + " " + userType + " " + id + ": " + content);
        return id;
    }

    /** The page ("page" from 0) of "pageItems" entries. */
    private static <T> List<T> page(List<T> all, Call c) {
        int page = Math.max(0, parse(c.param("page"), 0));
        int size = Math.max(1, parse(c.param("pageItems"), 10));
        int from = Math.min(all.size(), page * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The file name and the file of the first part of a multipart/form-data body (api/AttachmentUploader). */
    private static Map.Entry<String, Call.Bytes> multipartFile(Call c) {
        String type = c.contentType == null ? "" : c.contentType;
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) throw fail(400, "Send the attachment as multipart/form-data.");
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf(boundary);
        int headersEnd = start < 0 ? -1 : body.indexOf("\r\n\r\n", start);
        int end = headersEnd < 0 ? -1 : body.indexOf("\r\n" + boundary, headersEnd + 4);
        if (end < 0) throw fail(400, "The attachment is missing.");
        String headers = body.substring(start, headersEnd);
        String fileName = "attachment";
        String partType = "application/octet-stream";
        for (String line : headers.split("\r\n")) {
            int name = line.indexOf("filename=\"");
            if (name >= 0) fileName = line.substring(name + 10, line.indexOf('"', name + 10));
            if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
        }
        byte[] data = body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        if (data.length == 0) throw fail(400, "The attachment is empty.");
        return new AbstractMap.SimpleEntry<>(fileName, new Call.Bytes(data, partType));
    }
}

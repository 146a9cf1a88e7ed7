package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.Call.fail;
import static stubserver.Call.need;
import static stubserver.Call.opt;
import static stubserver.PharmacyServer.obj;

/**
 * Accounts of the stand-in (by e-mail or phone, per pharmacy): sign-up, sign-in, user tokens,
 * the phone flow's LoginSignupToken, e-mail and phone verification, password reset, HIPAA
 * consent, and the account's profiles, medications and addresses (all under /v1/user).
 */
final class Accounts {

    static final class Account {
        String id, pharmacyId, email, phone, password;
        boolean emailVerified, phoneVerified;
        String emailCode, phoneCode, resetCode, hipaaAccepted;
        final List<Profile> profiles = new ArrayList<>();
        final List<JSONObject> addresses = new ArrayList<>();
    }

    static final class Profile {
        String id, inboxUserId, phoneCode;
        boolean active = true, messageConsent;
        /** firstName, lastName, dateOfBirth, phoneNumber, phoneNumberVerified, default* fields. */
        final JSONObject patient = new JSONObject();
        /** medicationListMedicationIdentifier, rxNumber, rxName, lastRefilledDate. */
        final List<JSONObject> medications = new ArrayList<>();
    }

    /** A phone sign-in or sign-up in progress, named by its LoginSignupToken. */
    private static final class Signup {
        String pharmacyId, phone, email, code;
        boolean verified;
    }

    private static final class Session {
        Account account;
        long expiresAt;
    }

    private static final String[] PATIENT_FIELDS = {"firstName", "lastName", "dateOfBirth", "phoneNumber",
            "defaultDeliveryType", "defaultLocationIdentifier", "defaultAddressIdentifier"};
    private static final String[] ADDRESS_FIELDS = {"addressName", "address1", "address2", "city", "state", "postalCode"};

    private final PharmacyServer server;
    final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Signup> signups = new HashMap<>();

    Accounts(PharmacyServer server) {
        this.server = server;
    }

    /** Seeded accounts: pharmacyId, email, phone, password, profiles (patient fields, consent, rxNumbers), addresses. */
    void load(JSONArray seeded) throws JSONException {
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject s = seeded.getJSONObject(i);
            Account a = create(s.getString("pharmacyId"));
            a.email = s.optString("email", null);
            a.emailVerified = a.email != null;
            a.phone = phone(s.optString("phone"));
            a.phoneVerified = a.phone != null;
            a.password = s.getString("password");
            JSONObject hipaa = server.pharmacies.hipaa(a.pharmacyId);
            if (hipaa != null) a.hipaaAccepted = hipaa.getString("version");
            JSONArray addresses = s.optJSONArray("addresses");
            for (int j = 0; addresses != null && j < addresses.length(); j++) {
                a.addresses.add(PharmacyServer.copy(addresses.getJSONObject(j)).put("addressIdentifier", server.newId("D")));
            }
            JSONArray profiles = s.getJSONArray("profiles");
            for (int j = 0; j < profiles.length(); j++) {
                JSONObject sp = profiles.getJSONObject(j);
                Profile p = addProfile(a, sp);
                p.patient.put("phoneNumberVerified", p.patient.has("phoneNumber"));
                p.messageConsent = sp.optBoolean("messageConsent");
                JSONArray rx = sp.optJSONArray("rxNumbers");
                for (int k = 0; rx != null && k < rx.length(); k++) addMedication(p, rx.getString(k), "");
            }
            PharmacyServer.print("seed", "account " + a.id + " " + a.email + " / " + a.phone + " at pharmacy " + a.pharmacyId);
        }
    }

    Object handle(Call c) throws Exception {
        boolean signupToken = !c.auth("LoginSignupToken").isEmpty();
        if (c.is("POST user")) return signupToken ? phoneSignUp(c) : emailSignUp(c);
        if (c.is("GET user")) {
            Account a = signedIn(c);
            return userJson(a, c.auth("UserToken"), !"0".equals(c.param("refresh_profiles")));
        }
        if (c.is("POST user/session")) return signupToken ? phoneSignIn(c) : emailSignIn(c);
        if (c.is("POST user/phone")) return startPhone(c);
        if (c.is("PATCH user/phone")) return verifyPhone(c);
        if (c.is("POST user/email")) return c.auth("UserToken").isEmpty() ? signupEmail(c) : resendEmail(c);
        if (c.is("PATCH user/email")) {
            Account a = signedIn(c);
            if (a.emailCode == null || !a.emailCode.equals(opt(c.json(), "emailToken"))) {
                throw fail(400, "That verification code is not correct.");
            }
            a.emailVerified = true;
            a.emailCode = null;
            return obj("success", true);
        }
        if (c.is("POST user/password")) return sendReset(c);
        if (c.is("POST user/password_token")) {
            Account a = signupAccount(signup(c));
            if (a.resetCode == null || !a.resetCode.equals(opt(c.json(), "code"))) throw fail(400, "That code is not correct.");
            return obj("success", true);
        }
        if (c.is("PUT user/password")) return updatePassword(c);
        if (c.is("GET user/consent/hipaa")) {
            Account a = signedIn(c);
            JSONObject doc = hipaaDocument(a);
            return obj("userConsentIdentifier", consentId(a, doc),
                    "consentData", obj("title", doc.getString("title"), "htmlText", doc.getString("html")));
        }
        if (c.is("POST user/consent/hipaa")) {
            Account a = signedIn(c);
            JSONObject body = c.json();
            JSONObject doc = hipaaDocument(a);
            if (!consentId(a, doc).equals(opt(body, "userConsentIdentifier")) || !body.optBoolean("accept")) {
                throw fail(400, "That is not the current privacy notice.");
            }
            a.hipaaAccepted = doc.getString("version");
            return obj("result", true);
        }
        if (c.seg(2).equals("profile")) return profiles(c);
        if (c.seg(2).equals("medication")) return medications(c);
        if (c.seg(2).equals("address")) return addresses(c);
        throw fail(404, "No such endpoint.");
    }

    // ---------------------------------------------------------------------------------------
    // Look-ups and the response the app parses (api/UserDataParser)
    // ---------------------------------------------------------------------------------------

    /** The signed-in account: the UserToken must be live and belong to the header's pharmacy. */
    Account signedIn(Call c) {
        String pharmacyId = server.pharmacies.require(c).optString("id");
        String token = c.auth("UserToken");
        if (token.isEmpty()) throw fail(401, "Sign in to continue.");
        Account a = tokenAccount(token, pharmacyId);
        if (a == null) throw fail(401, "Your session has expired. Please sign in again.");
        return a;
    }

    private Account tokenAccount(String token, String pharmacyId) {
        Session s = sessions.get(token);
        if (s != null && s.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            s = null;
        }
        return s != null && s.account.pharmacyId.equals(pharmacyId) ? s.account : null;
    }

    private String issueToken(Account a) {
        Session s = new Session();
        s.account = a;
        s.expiresAt = System.currentTimeMillis() + (long) (server.pharmacies.userTokenHours() * 3600_000L);
        String token = server.newToken();
        sessions.put(token, s);
        return token;
    }

    Account find(String emailOrPhone) {
        String phone = phone(emailOrPhone);
        for (Account a : accounts) {
            if (emailOrPhone.equalsIgnoreCase(a.email) || (phone != null && phone.equals(a.phone))) return a;
        }
        return null;
    }

    private Account byEmail(String pharmacyId, String email) {
        for (Account a : accounts) if (a.pharmacyId.equals(pharmacyId) && email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    private Account byPhone(String pharmacyId, String phone) {
        for (Account a : accounts) if (a.pharmacyId.equals(pharmacyId) && phone.equals(a.phone)) return a;
        return null;
    }

    Profile profile(Account a, String profileId) {
        for (Profile p : a.profiles) if (p.active && p.id.equals(profileId)) return p;
        throw fail(404, "That person is not on this account.");
    }

    JSONObject userJson(Account a, String token, boolean withProfiles) {
        JSONObject details = obj("accountIdentifier", a.id);
        try {
            if (withProfiles) {
                JSONArray profiles = new JSONArray();
                for (Profile p : a.profiles) {
                    if (!p.active) continue;
                    JSONArray meds = new JSONArray();
                    for (JSONObject m : p.medications) meds.put(medicationJson(a, m));
                    profiles.put(obj("patientProfileIdentifier", p.id, "patient", PharmacyServer.copy(p.patient),
                            "medicationList", meds));
                }
                details.put("profiles", profiles);
            }
            details.put("addresses", new JSONArray(a.addresses));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONObject hipaa = server.pharmacies.hipaa(a.pharmacyId);
        return obj("success", true, "UserToken", token, "accountDetails", details,
                "promptHipaaConsent", hipaa != null && !hipaa.optString("version").equals(a.hipaaAccepted),
                "userEmailAddress", a.email, "userEmailAddressVerified", a.emailVerified,
                "userPhone", a.phone, "userPhoneVerified", a.phoneVerified);
    }

    private JSONObject medicationJson(Account a, JSONObject m) throws JSONException {
        JSONObject out = PharmacyServer.copy(m);
        JSONObject record = server.pharmacies.prescription(a.pharmacyId, m.getString("rxNumber"));
        if (record != null) out.put("remainingRefills", String.valueOf(record.getInt("refills")));
        return out;
    }

    private Account create(String pharmacyId) {
        Account a = new Account();
        a.id = server.newId("A");
        a.pharmacyId = pharmacyId;
        accounts.add(a);
        return a;
    }

    // ---------------------------------------------------------------------------------------
    // Sign-up and sign-in
    // ---------------------------------------------------------------------------------------

    private JSONObject emailSignUp(Call c) {
        String pharmacyId = server.pharmacies.require(c).optString("id");
        JSONObject body = c.json();
        String email = email(opt(body, "emailAddress"));
        String password = password(opt(body, "password"));
        if (byEmail(pharmacyId, email) != null) throw fail(409, "An account with this email already exists. Sign in instead.");
        Account a = create(pharmacyId);
        a.email = email;
        a.password = password;
        a.emailCode = server.sendCode(email, "e-mail verification");
        String parent = opt(body, "parentIdentifier");
        if (!parent.isEmpty()) server.refills.claim(parent, a);
        return userJson(a, issueToken(a), true);
    }

    private JSONObject emailSignIn(Call c) {
        String pharmacyId = server.pharmacies.require(c).optString("id");
        JSONObject body = c.json();
        Account a = byEmail(pharmacyId, need(body, "emailAddress", "Enter your email and password."));
        if (a == null || a.password == null || !a.password.equals(opt(body, "password"))) {
            throw fail(401, "The email or password is incorrect.");
        }
        return userJson(a, issueToken(a), true);
    }

    /** Phone flow step 1: a LoginSignupToken, and an SMS code unless the phone already signs in with a password. */
    private JSONObject startPhone(Call c) {
        String pharmacyId = server.pharmacies.require(c).optString("id");
        String phone = phone(opt(c.json(), "phone"));
        if (phone == null) throw fail(400, "Enter a valid 10-digit phone number.");
        Signup s = new Signup();
        s.pharmacyId = pharmacyId;
        s.phone = phone;
        Account a = byPhone(pharmacyId, phone);
        boolean login = a != null && a.phoneVerified && a.password != null;
        if (!login) s.code = server.sendCode(phone, "phone verification");
        String token = server.newToken();
        signups.put(token, s);
        return obj("LoginSignupToken", token, "verificationCodeRequired", !login, "loginRequired", login);
    }

    /** Checks an SMS code, for a phone flow (LoginSignupToken) or a signed-in account's phone (its UserToken in that slot). */
    private JSONObject verifyPhone(Call c) {
        String pharmacyId = server.pharmacies.require(c).optString("id");
        String code = opt(c.json(), "verificationCode");
        String token = c.auth("LoginSignupToken");
        Signup s = signups.get(token);
        if (s != null) {
            if (s.code == null || !s.code.equals(code)) throw fail(400, "That code is not correct.");
            s.verified = true;
            s.code = null;
            return obj("success", true);
        }
        Account a = tokenAccount(token, pharmacyId);
        if (a == null) throw fail(401, "Start again with your phone number.");
        if (a.phoneCode == null || !a.phoneCode.equals(code)) throw fail(400, "That code is not correct.");
        a.phoneVerified = true;
        a.phoneCode = null;
        return obj("success", true);
    }

    private Signup signup(Call c) {
        Signup s = signups.get(c.auth("LoginSignupToken"));
        if (s == null || !s.pharmacyId.equals(server.pharmacies.require(c).optString("id"))) {
            throw fail(401, "Start again with your phone number.");
        }
        return s;
    }

    /** The account a phone flow is about: by its e-mail once given, else by its phone. */
    private Account signupAccount(Signup s) {
        Account a = s.email != null ? byEmail(s.pharmacyId, s.email) : byPhone(s.pharmacyId, s.phone);
        if (a == null) throw fail(404, "No account was found. Create one instead.");
        return a;
    }

    private JSONObject signupEmail(Call c) {
        Signup s = signup(c);
        String email = email(opt(c.json(), "emailAddress"));
        if (byEmail(s.pharmacyId, email) != null) throw fail(409, "This email already has an account. Sign in with its password.");
        s.email = email;
        return obj("success", true);
    }

    private JSONObject phoneSignUp(Call c) {
        Signup s = signup(c);
        if (!s.verified) throw fail(403, "Verify your phone number first.");
        JSONObject body = c.json();
        String password = password(opt(body, "password"));
        Account a = byPhone(s.pharmacyId, s.phone);
        if (a != null && a.password != null) throw fail(409, "This phone number already has an account. Sign in instead.");
        if (a == null) a = create(s.pharmacyId);
        a.phone = s.phone;
        a.phoneVerified = true;
        a.password = password;
        if (s.email != null) {
            a.email = s.email;
            a.emailCode = server.sendCode(s.email, "e-mail verification");
        }
        String parent = opt(body, "parentIdentifier");
        if (!parent.isEmpty()) server.refills.claim(parent, a);
        signups.remove(c.auth("LoginSignupToken"));
        return userJson(a, issueToken(a), true);
    }

    private JSONObject phoneSignIn(Call c) {
        Signup s = signup(c);
        Account a = signupAccount(s);
        if (a.password == null || !a.password.equals(opt(c.json(), "password"))) throw fail(401, "The password is incorrect.");
        if (s.verified && (a.phone == null || !a.phoneVerified)) {
            a.phone = s.phone;
            a.phoneVerified = true;
        }
        signups.remove(c.auth("LoginSignupToken"));
        return userJson(a, issueToken(a), true);
    }

    private JSONObject resendEmail(Call c) {
        Account a = signedIn(c);
        if (a.email == null) throw fail(400, "There is no email address on this account.");
        if (a.emailVerified) throw fail(400, "This email address is already verified.");
        a.emailCode = server.sendCode(a.email, "e-mail verification");
        return obj("success", true);
    }

    // ---------------------------------------------------------------------------------------
    // Passwords
    // ---------------------------------------------------------------------------------------

    /** With a LoginSignupToken the code goes by SMS (or e-mail, once given); else to the body's e-mail address. */
    private JSONObject sendReset(Call c) {
        Account a;
        if (!c.auth("LoginSignupToken").isEmpty()) {
            Signup s = signup(c);
            a = signupAccount(s);
            a.resetCode = server.sendCode(s.email != null ? a.email : a.phone, "password reset");
        } else {
            String pharmacyId = server.pharmacies.require(c).optString("id");
            a = byEmail(pharmacyId, need(c.json(), "emailAddress", "Enter your email address."));
            if (a == null) throw fail(404, "No account uses this email address.");
            a.resetCode = server.sendCode(a.email, "password reset");
        }
        return obj("success", true);
    }

    /** Sets a new password with a reset code; every session of the account ends. */
    private JSONObject updatePassword(Call c) {
        JSONObject body = c.json();
        String code = need(body, "code", "Enter the code we sent you.");
        Account a = null;
        if (!c.auth("LoginSignupToken").isEmpty()) {
            a = signupAccount(signup(c));
        } else {
            String pharmacyId = server.pharmacies.require(c).optString("id");
            for (Account each : accounts) if (each.pharmacyId.equals(pharmacyId) && code.equals(each.resetCode)) a = each;
        }
        if (a == null || !code.equals(a.resetCode)) throw fail(400, "That code is not correct.");
        a.password = password(opt(body, "password"));
        a.resetCode = null;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().account == a) it.remove();
        }
        return obj("success", true);
    }

    private JSONObject hipaaDocument(Account a) {
        JSONObject doc = server.pharmacies.hipaa(a.pharmacyId);
        if (doc == null) throw fail(404, "This pharmacy has no privacy notice to accept.");
        return doc;
    }

    private static String consentId(Account a, JSONObject doc) {
        return "hipaa-" + doc.optString("version") + "-" + a.id;
    }

    // ---------------------------------------------------------------------------------------
    // Profiles, medications, addresses
    // ---------------------------------------------------------------------------------------

    private JSONObject profiles(Call c) throws JSONException {
        Account a = signedIn(c);
        JSONObject body = c.json();
        if (c.is("POST user/profile")) {
            need(body, "firstName", "Enter the person's first and last name.");
            need(body, "lastName", "Enter the person's first and last name.");
            need(body, "dateOfBirth", "Enter the date of birth.");
            Profile p = addProfile(a, body);
            String rxNumber = opt(body, "rxNumber");
            if (!rxNumber.isEmpty()) addMedication(p, rxNumber, "");
            return obj("success", true, "patientProfileIdentifier", p.id);
        }
        String profileId = opt(body, "patientProfileIdentifier");
        Profile p = profile(a, profileId.isEmpty() ? need(body, "patient_profile_id", "Choose a person.") : profileId);
        if (c.is("PUT user/profile")) {
            String oldPhone = p.patient.optString("phoneNumber");
            setPatient(a, p, body);
            if (!oldPhone.equals(p.patient.optString("phoneNumber"))) p.patient.put("phoneNumberVerified", false);
            return obj("success", true, "patientProfileIdentifier", p.id);
        }
        if (c.is("PUT user/profile/deactivate")) {
            p.active = false;
            return obj("success", true);
        }
        if (c.is("POST user/profile/send_verify_phone_code")) {
            if (!p.patient.has("phoneNumber")) throw fail(400, "Add a phone number for this person first.");
            p.phoneCode = server.sendCode(p.patient.getString("phoneNumber"), "phone verification");
            return obj("success", true);
        }
        if (c.is("PUT user/profile/verify_phone_code")) {
            if (p.phoneCode == null || !p.phoneCode.equals(opt(body, "verification_code"))) {
                throw fail(400, "That code is not correct.");
            }
            p.phoneCode = null;
            p.patient.put("phoneNumberVerified", true);
            return obj("success", true);
        }
        throw fail(404, "No such endpoint.");
    }

    private Profile addProfile(Account a, JSONObject fields) throws JSONException {
        Profile p = new Profile();
        setPatient(a, p, fields);
        p.id = server.newId("P");
        p.inboxUserId = server.newId("U");
        p.patient.put("phoneNumberVerified", false);
        a.profiles.add(p);
        return p;
    }

    /** Copies the patient fields present in the body, each checked first. */
    private void setPatient(Account a, Profile p, JSONObject body) throws JSONException {
        for (String field : PATIENT_FIELDS) {
            String value = opt(body, field);
            if (value.isEmpty()) continue;
            switch (field) {
                case "dateOfBirth":
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                    format.setLenient(false);
                    try {
                        if (format.parse(value).getTime() > System.currentTimeMillis()) throw new ParseException(value, 0);
                    } catch (ParseException e) {
                        throw fail(400, "Enter the date of birth as MM/DD/YYYY.");
                    }
                    break;
                case "phoneNumber":
                    value = phone(value);
                    if (value == null) throw fail(400, "Enter a valid 10-digit phone number.");
                    break;
                case "defaultDeliveryType":
                    if (!Refills.DELIVERY_TYPES.contains(value)) throw fail(400, "Unknown delivery type.");
                    break;
                case "defaultLocationIdentifier":
                    server.pharmacies.location(server.pharmacies.byId.get(a.pharmacyId), value);
                    break;
                case "defaultAddressIdentifier":
                    address(a, value);
                    break;
            }
            p.patient.put(field, value);
        }
    }

    private JSONObject medications(Call c) throws JSONException {
        Account a = signedIn(c);
        JSONObject body = c.json();
        if (c.is("POST user/medication")) {
            Profile p = profile(a, need(body, "patientProfileIdentifier", "Choose a person."));
            JSONObject m = addMedication(p, need(body, "rxNumber", "Enter the prescription number."), opt(body, "rxName"));
            return obj("success", true, "medicationListMedicationIdentifier", m.getString("medicationListMedicationIdentifier"));
        }
        String id = opt(body, "medicationListMedicationIdentifier");
        if (id.isEmpty()) id = c.param("medicationListMedicationIdentifier");
        for (Profile p : a.profiles) {
            for (JSONObject m : p.medications) {
                if (!p.active || !m.getString("medicationListMedicationIdentifier").equals(id)) continue;
                if (c.is("DELETE user/medication")) {
                    p.medications.remove(m);
                } else if (c.is("PUT user/medication")) {
                    String rxNumber = opt(body, "rxNumber");
                    if (!rxNumber.isEmpty()) m.put("rxNumber", rxNumber);
                    if (!opt(body, "rxName").isEmpty()) m.put("rxName", opt(body, "rxName"));
                    String profileId = opt(body, "patientProfileIdentifier");
                    if (!profileId.isEmpty() && !profileId.equals(p.id)) {
                        profile(a, profileId).medications.add(m);
                        p.medications.remove(m);
                    }
                } else {
                    throw fail(404, "No such endpoint.");
                }
                return obj("success", true, "medicationListMedicationIdentifier", id);
            }
        }
        throw fail(404, "That medication is not on this account.");
    }

    /** Adds a prescription to a profile; a number on file at the pharmacy gives the drug name. */
    private JSONObject addMedication(Profile p, String rxNumber, String rxName) throws JSONException {
        for (JSONObject m : p.medications) {
            if (m.getString("rxNumber").equals(rxNumber)) throw fail(409, "This prescription is already on the list.");
        }
        Account owner = null;
        for (Account a : accounts) if (a.profiles.contains(p)) owner = a;
        JSONObject record = owner == null ? null : server.pharmacies.prescription(owner.pharmacyId, rxNumber);
        if (rxName.isEmpty() && record != null) rxName = record.getString("name");
        JSONObject m = obj("medicationListMedicationIdentifier", server.newId("M"), "rxNumber", rxNumber, "rxName", rxName);
        p.medications.add(m);
        return m;
    }

    private JSONObject addresses(Call c) throws JSONException {
        Account a = signedIn(c);
        JSONObject body = c.json();
        JSONObject address;
        if (c.is("POST user/address")) {
            for (String field : new String[]{"address1", "city", "state", "postalCode"}) {
                need(body, field, "Enter the street, city, state and ZIP code.");
            }
            address = obj("addressIdentifier", server.newId("D"));
            a.addresses.add(address);
        } else if (c.is("PUT user/address")) {
            address = address(a, need(body, "addressIdentifier", "Choose an address."));
        } else {
            throw fail(404, "No such endpoint.");
        }
        for (String field : ADDRESS_FIELDS) {
            if (!opt(body, field).isEmpty()) address.put(field, opt(body, field));
        }
        return obj("success", true, "addressIdentifier", address.getString("addressIdentifier"));
    }

    JSONObject address(Account a, String addressId) {
        for (JSONObject address : a.addresses) {
            if (address.optString("addressIdentifier").equals(addressId)) return address;
        }
        throw fail(400, "That address is not on this account.");
    }

    // ---------------------------------------------------------------------------------------
    // Input checks
    // ---------------------------------------------------------------------------------------

    /** Ten digits (a leading 1 dropped), or null for anything that is not a US phone number. */
    static String phone(String raw) {
        if (raw == null || raw.contains("@")) return null;
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) digits = digits.substring(1);
        return digits.length() == 10 ? digits : null;
    }

    private static String email(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "Enter a valid email address.");
        return email.toLowerCase(Locale.US);
    }

    private static String password(String password) {
        if (password.length() < 8) throw fail(400, "Use a password of at least 8 characters.");
        return password;
    }
}

/*
 * Stand-in for the app's REST server, used by tests and the start command: the in-memory state
 * (accounts, tokens, cards, establishments, places, tickets, quotes, charges, push tokens and the
 * outboxes of SMS, reset mails and pushes) and the logic of every route. Every reply is computed
 * from this state and the request; failures are thrown as Backend.Fail(status, message).
 * ValetServer does the HTTP side. All public entry points run under the server's lock.
 */
package parche.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Backend {

    static final int PAGE_SIZE = 3;
    static final long QUOTE_TTL_MS = 15 * 60 * 1000L;
    static final String CUSTOMER = "Customer", VALET = "Valet";
    static final String UNUSED = "Unused", CHECKED_IN = "Checked In", REQUESTED = "Requested",
            IN_TRANSIT = "In Transit", DELIVERED = "Delivered", REFUNDED = "Refunded";

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        int id;
        String role, email, salt, hash, first, last, phone, tip = "4.00", token;
        boolean verified, suspended;
        Establishment est;
    }

    static final class Card {
        int id, ownerId;
        String nonce, last4, type, month, year, name;
        boolean isDefault;
    }

    static final class Rate {
        double hours;
        long cents;
    }

    static final class Establishment {
        int id;
        String name, company;
        boolean active, reviewed;
        long serviceCents, overnightCents;
        List<Rate> rates = new ArrayList<>();
        double lat, lng;
        JsonObject json;
    }

    static final class Discount {
        String code;
        long cents;
        int percent;
        boolean expired;
    }

    static final class Partner {
        String apiKey;
        int percent;
        List<String> users = new ArrayList<>();
    }

    static final class Quote {
        long base, service, tip, discount, total, at;
        Discount code;
        Partner partner;
    }

    /** One check-in..delivery cycle; overnight tickets keep their past cycles as sub-tickets. */
    static final class Cycle {
        String status;
        Date checkedIn, requested, retrieved, delivered;
    }

    static final class Ticket {
        int id;
        String printId, type;
        boolean overnight;
        Establishment est;
        Integer ownerId;
        long claimedAt;
        Cycle now = new Cycle();
        List<Cycle> past = new ArrayList<>();
        Quote quote, charged;
    }

    final SecureRandom random = new SecureRandom();
    PaymentGateway gateway = new PaymentGateway.BraintreeStandIn();
    String baseUrl = "";
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Establishment> establishments = new LinkedHashMap<>();
    final Map<Integer, JsonObject> branches = new LinkedHashMap<>();
    final Map<Integer, Integer> branchOwner = new HashMap<>();
    final List<JsonObject> places = new ArrayList<>();
    final Map<String, Ticket> tickets = new LinkedHashMap<>();
    final Map<Integer, Card> cards = new LinkedHashMap<>();
    final List<String> usedNonces = new ArrayList<>();
    final List<String> clientTokens = new ArrayList<>();
    final Map<String, Discount> discounts = new HashMap<>();
    final Map<String, Partner> partners = new HashMap<>();
    final Map<String, Integer> verifyCodes = new HashMap<>(); // code -> user id (latest per user only)
    final List<ValetServer.Sms> sms = new ArrayList<>();
    final List<ValetServer.ResetRequest> resets = new ArrayList<>();
    final Map<Integer, ValetServer.PushRegistration> pushTokens = new LinkedHashMap<>();
    final List<ValetServer.Push> pushes = new ArrayList<>();
    final List<ValetServer.Charge> charges = new ArrayList<>();
    int nextUser = 100, nextCard = 1, nextTicket = 501, nextPush = 1;

    // ---------------------------------------------------------------- seed

    Backend(InputStream seed) {
        JsonObject root = new JsonParser().parse(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement el : root.getAsJsonArray("establishments")) {
            JsonObject s = el.getAsJsonObject();
            Establishment e = new Establishment();
            e.id = s.get("id").getAsInt();
            e.name = s.get("establishment_name").getAsString();
            e.company = s.get("company_name").getAsString();
            e.active = s.get("active").getAsBoolean();
            e.reviewed = s.get("reviewed").getAsBoolean();
            e.serviceCents = cents(s.get("service_charge").getAsDouble());
            e.overnightCents = cents(s.get("overnight_price").getAsDouble());
            JsonObject loc = s.getAsJsonObject("location");
            e.lat = loc.get("lat").getAsDouble();
            e.lng = loc.get("lng").getAsDouble();
            JsonArray prices = new JsonArray();
            for (JsonElement r : s.getAsJsonArray("rates")) {
                Rate rate = new Rate();
                rate.hours = r.getAsJsonObject().get("hours").getAsDouble();
                rate.cents = cents(r.getAsJsonObject().get("amount").getAsDouble());
                e.rates.add(rate);
                JsonObject p = new JsonObject();
                p.addProperty("price", "$" + plain(rate.cents));
                p.addProperty("description", r.getAsJsonObject().get("description").getAsString());
                prices.add(p);
            }
            JsonArray bs = new JsonArray();
            for (JsonElement b : s.getAsJsonArray("branches")) {
                JsonObject bo = b.getAsJsonObject();
                bs.add(bo);
                branches.put(bo.get("id").getAsInt(), bo);
                branchOwner.put(bo.get("id").getAsInt(), e.id);
            }
            JsonObject j = new JsonObject();
            j.addProperty("id", e.id);
            j.addProperty("establishment_name", e.name);
            for (String k : new String[]{"address", "logo_url", "location", "opening_hours", "opening_hours_short"}) {
                j.add(k, s.get(k));
            }
            j.add("establishments", bs);
            j.addProperty("base_price", plain(e.rates.get(0).cents));
            j.add("prices", prices);
            j.add("sequence", s.get("sequence"));
            j.add("city_code", s.get("city_code"));
            e.json = j;
            establishments.put(e.id, e);
        }
        for (JsonElement el : root.getAsJsonArray("places")) {
            JsonObject p = el.getAsJsonObject();
            p.addProperty("type", "google");
            places.add(p);
        }
        for (JsonElement el : root.getAsJsonArray("discount_codes")) {
            JsonObject s = el.getAsJsonObject();
            Discount d = new Discount();
            d.code = s.get("code").getAsString();
            d.cents = s.has("amount") ? cents(s.get("amount").getAsDouble()) : 0;
            d.percent = s.has("percent") ? s.get("percent").getAsInt() : 0;
            d.expired = s.has("expired") && s.get("expired").getAsBoolean();
            discounts.put(d.code.toUpperCase(Locale.US), d);
        }
        for (JsonElement el : root.getAsJsonArray("partners")) {
            JsonObject s = el.getAsJsonObject();
            Partner p = new Partner();
            p.apiKey = s.get("api_key").getAsString();
            p.percent = s.get("percent").getAsInt();
            for (JsonElement u : s.getAsJsonArray("users")) {
                p.users.add(u.getAsString());
            }
            partners.put(p.apiKey, p);
        }
        for (JsonElement el : root.getAsJsonArray("users")) {
            JsonObject s = el.getAsJsonObject();
            User u = newUser(s.get("role").getAsString(), s.get("email").getAsString(), s.get("password").getAsString(),
                    s.get("first_name").getAsString(), s.get("last_name").getAsString(), phone(s.get("phone_number").getAsString()));
            u.verified = s.has("phone_verified") && s.get("phone_verified").getAsBoolean();
            if (s.has("tip_amount")) {
                u.tip = s.get("tip_amount").getAsString();
            }
            if (s.has("establishment")) {
                u.est = establishments.get(s.get("establishment").getAsInt());
            }
        }
        long start = System.currentTimeMillis();
        for (JsonElement el : root.getAsJsonArray("tickets")) {
            JsonObject s = el.getAsJsonObject();
            Ticket t = new Ticket();
            t.id = nextTicket++;
            t.printId = s.get("print_id").getAsString().toUpperCase(Locale.US);
            t.est = establishments.get(s.get("establishment").getAsInt());
            t.type = s.get("ticket_type").getAsString();
            t.overnight = s.has("overnight") && s.get("overnight").getAsBoolean();
            t.now.status = s.get("status").getAsString();
            t.now.checkedIn = ago(s, "checked_in", start);
            t.now.requested = ago(s, "requested", start);
            t.now.retrieved = ago(s, "retrieved", start);
            t.now.delivered = ago(s, "delivered", start);
            for (JsonElement c : s.has("past") ? s.getAsJsonArray("past") : new JsonArray()) { // an overnight ticket's earlier stays
                Cycle past = new Cycle();
                past.status = DELIVERED;
                past.checkedIn = ago(c.getAsJsonObject(), "checked_in", start);
                past.requested = ago(c.getAsJsonObject(), "requested", start);
                past.retrieved = ago(c.getAsJsonObject(), "retrieved", start);
                past.delivered = ago(c.getAsJsonObject(), "delivered", start);
                t.past.add(past);
            }
            if (s.has("owner")) {
                t.ownerId = userByEmail(s.get("owner").getAsString()).id;
                t.claimedAt = t.now.checkedIn != null ? t.now.checkedIn.getTime() : start;
            }
            if (t.now.requested != null) {
                Discount d = s.has("discount_code") ? discounts.get(s.get("discount_code").getAsString()) : null;
                long tip = s.has("tip") ? cents(s.get("tip").getAsDouble()) : 0;
                t.quote = t.charged = price(t, tip, d, null, t.now.requested.getTime());
            }
            tickets.put(t.printId, t);
        }
    }

    private static Date ago(JsonObject s, String key, long start) {
        return s.has(key) ? new Date(start - s.get(key).getAsLong() * 60000L) : null;
    }

    // ---------------------------------------------------------------- helpers

    static long cents(double amount) {
        return Math.round(amount * 100);
    }

    static String money(long cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    /** "12" for 1200 cents, "12.50" for 1250. */
    static String plain(long cents) {
        return cents % 100 == 0 ? String.valueOf(cents / 100) : money(cents);
    }

    static String date(Date d) {
        if (d == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String sha256(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Strips non-digits: 10 digits -> "+1" + digits, 11 starting with 1 -> "+" + digits, else 400. */
    static String phone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        if (d.length() == 10) {
            return "+1" + d;
        }
        if (d.length() == 11 && d.charAt(0) == '1') {
            return "+" + d;
        }
        throw new Fail(400, "Phone number must have ten digits");
    }

    static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (!e.isJsonPrimitive()) {
            throw new Fail(400, "Field " + key + " must be a string");
        }
        return e.getAsString();
    }

    static String required(JsonObject body, String key) {
        String v = str(body, key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, "Field " + key + " is required");
        }
        return v.trim();
    }

    static String email(String raw) {
        if (!raw.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "Invalid email address");
        }
        return raw;
    }

    static long tipCents(String raw) {
        try {
            double v = Double.parseDouble(raw);
            if (v < 0 || Double.isNaN(v) || Double.isInfinite(v)) {
                throw new NumberFormatException();
            }
            return cents(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid tip amount");
        }
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    User newUser(String role, String email, String password, String first, String last, String phone) {
        User u = new User();
        u.id = nextUser++;
        u.role = role;
        u.email = email;
        u.salt = randomHex(16);
        u.hash = sha256(u.salt, password);
        u.first = first;
        u.last = last;
        u.phone = phone;
        u.token = randomHex(20);
        users.put(u.id, u);
        return u;
    }

    /** The caller from "Authorization: Token <key>"; 401 when missing or unknown. */
    User auth(String header) {
        if (header != null && header.startsWith("Token ")) {
            String key = header.substring(6).trim();
            for (User u : users.values()) {
                if (u.token.equals(key)) {
                    return u;
                }
            }
        }
        throw new Fail(401, "Invalid or missing token");
    }

    /** The authenticated customer whose id is in the path. */
    User self(String header, String pathId) {
        User u = auth(header);
        if (!CUSTOMER.equals(u.role) || !String.valueOf(u.id).equals(pathId)) {
            throw new Fail(403, "Not allowed for this account");
        }
        return u;
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("role", u.role);
        o.addProperty("email", u.email);
        o.addProperty("first_name", u.first);
        o.addProperty("last_name", u.last);
        o.addProperty("display_name", u.first + " " + (u.last.isEmpty() ? "" : u.last.charAt(0) + "."));
        o.addProperty("phone_number", u.phone);
        o.addProperty("auth_token", u.token);
        if (CUSTOMER.equals(u.role)) {
            o.addProperty("phone_verified", u.verified);
            o.addProperty("tip_amount", u.tip);
            o.addProperty("is_suspended", u.suspended);
        }
        return o;
    }

    void sendVerification(User u) {
        for (Iterator<Map.Entry<String, Integer>> it = verifyCodes.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue() == u.id) {
                it.remove();
            }
        }
        String code = randomHex(12);
        verifyCodes.put(code, u.id);
        String link = baseUrl + "/sms/verify/" + code;
        sms.add(new ValetServer.Sms(u.phone, code, link, "Tap to confirm your phone number: " + link, new Date()));
    }

    // ---------------------------------------------------------------- accounts (E1..E6)

    JsonObject register(JsonObject b) {
        String first = required(b, "first_name"), last = required(b, "last_name");
        String email = email(required(b, "email"));
        String password = required(b, "password");
        if (password.length() < 8) {
            throw new Fail(400, "Password must have at least 8 characters");
        }
        String phone = phone(required(b, "phone_number"));
        String tip = str(b, "tip_amount") == null ? "4.00" : money(tipCents(str(b, "tip_amount")));
        if (userByEmail(email) != null) {
            throw new Fail(409, "A user with that email already exists");
        }
        if (userByPhone(phone) != null) {
            throw new Fail(409, "A user with that phone number already exists");
        }
        User u = newUser(CUSTOMER, email, password, first, last, phone);
        u.tip = tip;
        sendVerification(u);
        return userJson(u);
    }

    JsonObject login(JsonObject b) {
        String email = required(b, "email"), password = str(b, "password");
        if (password == null) {
            throw new Fail(400, "Field password is required");
        }
        User u = userByEmail(email);
        if (u == null) {
            throw new Fail(404, "No account for " + email);
        }
        if (!sha256(u.salt, password).equals(u.hash)) {
            throw new Fail(401, "Wrong password");
        }
        if (u.suspended) {
            throw new Fail(403, "Account suspended");
        }
        return userJson(u);
    }

    JsonObject resetRequest(JsonObject b) {
        String email = email(required(b, "email"));
        User u = userByEmail(email);
        if (u == null) {
            throw new Fail(404, "No account for " + email);
        }
        resets.add(new ValetServer.ResetRequest(u.email, randomHex(16), new Date()));
        return new JsonObject();
    }

    JsonObject getCustomer(String auth, String id) {
        return userJson(self(auth, id));
    }

    JsonObject patchCustomer(String auth, String id, JsonObject b) {
        User u = self(auth, id);
        String first = str(b, "first_name"), last = str(b, "last_name"), mail = str(b, "email");
        String rawPhone = str(b, "phone_number"), rawTip = str(b, "tip_amount");
        if ((first != null && first.trim().isEmpty()) || (last != null && last.trim().isEmpty())) {
            throw new Fail(400, "Names must not be empty");
        }
        String email = mail == null ? null : email(mail.trim());
        String phone = rawPhone == null ? null : phone(rawPhone);
        String tip = rawTip == null ? null : money(tipCents(rawTip));
        User other = email == null ? null : userByEmail(email);
        if (other != null && other != u) {
            throw new Fail(409, "That email is already in use");
        }
        other = phone == null ? null : userByPhone(phone);
        if (other != null && other != u) {
            throw new Fail(409, "That phone number is already in use");
        }
        if (first != null) {
            u.first = first.trim();
        }
        if (last != null) {
            u.last = last.trim();
        }
        if (email != null) {
            u.email = email;
        }
        if (tip != null) {
            u.tip = tip;
        }
        if (phone != null && !phone.equals(u.phone)) {
            u.phone = phone;
            u.verified = false;
            sendVerification(u);
        }
        return userJson(u);
    }

    JsonObject resendVerification(String auth, String id) {
        User u = self(auth, id);
        if (!u.verified) {
            sendVerification(u);
        }
        return new JsonObject();
    }

    /** The SMS link: true when the code is the latest one sent to that customer. */
    boolean confirmPhone(String code) {
        Integer userId = verifyCodes.remove(code);
        if (userId == null) {
            return false;
        }
        users.get(userId).verified = true;
        return true;
    }

    // ---------------------------------------------------------------- cards (E7..E11)

    static boolean expired(Card c) {
        try {
            YearMonth exp = YearMonth.of(Integer.parseInt(c.year), Integer.parseInt(c.month));
            return exp.isBefore(YearMonth.now(ZoneOffset.UTC));
        } catch (RuntimeException e) {
            return true;
        }
    }

    JsonObject cardJson(Card c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("last_4", c.last4);
        o.addProperty("card_type", c.type);
        o.addProperty("expiration_month", c.month);
        o.addProperty("expiration_year", c.year);
        o.addProperty("name", c.name);
        o.addProperty("default", c.isDefault);
        o.addProperty("is_expired", expired(c));
        return o;
    }

    List<Card> cardsOf(int ownerId) {
        List<Card> list = new ArrayList<>();
        for (Card c : cards.values()) {
            if (c.ownerId == ownerId) {
                list.add(c);
            }
        }
        return list;
    }

    Card card(User u, String cardId) {
        for (Card c : cardsOf(u.id)) {
            if (String.valueOf(c.id).equals(cardId)) {
                return c;
            }
        }
        throw new Fail(404, "No such card");
    }

    static String cardName(JsonObject b) {
        String name = str(b, "name");
        name = name == null || name.trim().isEmpty() ? null : name.trim();
        if (name != null && name.length() > 40) {
            throw new Fail(400, "Card name is too long");
        }
        return name;
    }

    static boolean flag(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    void makeDefault(Card card) {
        for (Card c : cardsOf(card.ownerId)) {
            c.isDefault = c == card;
        }
    }

    JsonArray listCards(String auth, String id) {
        JsonArray a = new JsonArray();
        for (Card c : cardsOf(self(auth, id).id)) {
            a.add(cardJson(c));
        }
        return a;
    }

    JsonObject clientToken() {
        String fingerprint = randomHex(16);
        clientTokens.add(fingerprint);
        String raw = "{\"version\":1,\"authorizationFingerprint\":\"" + fingerprint + "\"}";
        JsonObject o = new JsonObject();
        o.addProperty("client_token", java.util.Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8)));
        return o;
    }

    JsonObject addCard(String auth, String id, JsonObject b) {
        User u = self(auth, id);
        String nonce = required(b, "payment_method_nonce");
        String name = cardName(b);
        if (usedNonces.contains(nonce)) {
            throw new Fail(400, "Payment method nonce already used");
        }
        String[] d;
        try {
            d = gateway.describe(nonce);
        } catch (RuntimeException e) {
            throw new Fail(502, "Payment processor unavailable");
        }
        if (d == null || d[0] == null || d[2] == null || d[3] == null) {
            throw new Fail(400, "Unknown payment method nonce");
        }
        usedNonces.add(nonce);
        Card c = new Card();
        c.ownerId = u.id;
        c.nonce = nonce;
        c.last4 = d[0].length() > 4 ? d[0].substring(d[0].length() - 4) : d[0];
        c.type = d[1];
        c.month = d[2].length() == 1 ? "0" + d[2] : d[2];
        c.year = d[3].length() == 2 ? "20" + d[3] : d[3];
        c.name = name;
        for (Card other : cardsOf(u.id)) {
            if (other.last4.equals(c.last4) && String.valueOf(other.type).equals(String.valueOf(c.type))
                    && other.month.equals(c.month) && other.year.equals(c.year)) {
                throw new Fail(409, "This card is already stored");
            }
        }
        boolean first = cardsOf(u.id).isEmpty();
        c.id = nextCard++;
        cards.put(c.id, c);
        if (first || flag(b, "default")) {
            makeDefault(c);
        }
        return cardJson(c);
    }

    /** Full replacement of {default, name}; a default card stays default until another takes over. */
    JsonObject updateCard(String auth, String id, String cardId, JsonObject b) {
        Card c = card(self(auth, id), cardId);
        c.name = cardName(b);
        if (flag(b, "default")) {
            makeDefault(c);
        }
        return cardJson(c);
    }

    void deleteCard(String auth, String id, String cardId) {
        User u = self(auth, id);
        Card c = card(u, cardId);
        cards.remove(c.id);
        List<Card> rest = cardsOf(u.id);
        if (c.isDefault && !rest.isEmpty()) {
            Card next = rest.get(0);
            for (int i = rest.size() - 1; i >= 0; i--) {
                next = expired(rest.get(i)) ? next : rest.get(i); // oldest card that is still valid
            }
            makeDefault(next);
        }
    }

    // ---------------------------------------------------------------- valets and places (E12..E14)

    JsonObject valetPage(Map<String, String> q, String selfUrl) {
        boolean onlyActive = "true".equals(q.get("active")), onlyReviewed = "true".equals(q.get("reviewed"));
        List<JsonElement> all = new ArrayList<>();
        for (Establishment e : establishments.values()) {
            if ((!onlyActive || e.active) && (!onlyReviewed || e.reviewed)) {
                all.add(e.json);
            }
        }
        return page(all, q, selfUrl);
    }

    /** One page of PAGE_SIZE rows; next = nextBase plus the following page number, null on the last page. */
    JsonObject page(List<? extends JsonElement> all, Map<String, String> q, String nextBase) {
        int page;
        try {
            page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid page");
        }
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || (page > 1 && from >= all.size())) {
            throw new Fail(404, "Invalid page");
        }
        JsonArray results = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            results.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("next", from + PAGE_SIZE < all.size()
                ? nextBase + (nextBase.contains("?") ? "&" : "?") + "page=" + (page + 1) : null);
        o.add("results", results);
        return o;
    }

    List<JsonObject> allPlaces() {
        List<JsonObject> list = new ArrayList<>();
        for (Establishment e : establishments.values()) {
            if (!e.active || !e.reviewed) {
                continue;
            }
            list.add(place(e.id, e.name, e.json.get("address"), "valet_" + e.id, e.json.get("location"), "valet_location"));
            for (JsonElement b : e.json.getAsJsonArray("establishments")) {
                JsonObject bo = b.getAsJsonObject();
                list.add(place(bo.get("id").getAsInt(), bo.get("name").getAsString(), bo.get("address"),
                        "branch_" + bo.get("id").getAsInt(), bo.get("location"), "establishment"));
            }
        }
        list.addAll(places);
        return list;
    }

    static JsonObject place(int id, String name, JsonElement address, String placeId, JsonElement location, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.add("address", address);
        o.addProperty("place_id", placeId);
        o.add("location", location);
        o.addProperty("type", type);
        return o;
    }

    static double miles(JsonObject place, double lat, double lng) {
        JsonObject l = place.getAsJsonObject("location");
        double dLat = Math.toRadians(l.get("lat").getAsDouble() - lat), dLng = Math.toRadians(l.get("lng").getAsDouble() - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(l.get("lat").getAsDouble())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    JsonArray search(Map<String, String> q) {
        String query = q.get("query") == null ? "" : q.get("query").trim().toLowerCase(Locale.US);
        if (query.isEmpty()) {
            throw new Fail(400, "query is required");
        }
        final double lat, lng;
        try {
            lat = q.containsKey("lat") ? Double.parseDouble(q.get("lat")) : 41.8820670;
            lng = q.containsKey("lng") ? Double.parseDouble(q.get("lng")) : -87.6278200;
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid lat/lng");
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : allPlaces()) {
            String address = p.get("address").isJsonNull() ? "" : p.get("address").getAsString();
            if (p.get("name").getAsString().toLowerCase(Locale.US).contains(query)
                    || address.toLowerCase(Locale.US).contains(query)) {
                hits.add(p);
            }
        }
        Collections.sort(hits, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(miles(a, lat, lng), miles(b, lat, lng));
            }
        });
        int limit = "true".equals(q.get("is_live")) ? 5 : 20;
        JsonArray a = new JsonArray();
        for (int i = 0; i < Math.min(limit, hits.size()); i++) {
            a.add(hits.get(i));
        }
        return a;
    }

    JsonObject placeDetails(String placeId) {
        for (JsonObject p : allPlaces()) {
            if (p.get("place_id").getAsString().equals(placeId)) {
                return p;
            }
        }
        throw new Fail(404, "No such place");
    }

    // ---------------------------------------------------------------- tickets (E15..E19)

    Ticket ticket(String printId) {
        Ticket t = tickets.get(printId.toUpperCase(Locale.US));
        if (t == null) {
            throw new Fail(404, "No such ticket");
        }
        return t;
    }

    static boolean active(Ticket t) {
        return !DELIVERED.equals(t.now.status) && !REFUNDED.equals(t.now.status);
    }

    static double hours(Cycle c, long end) {
        if (c.checkedIn == null) {
            return 0;
        }
        long until = c.delivered != null ? c.delivered.getTime() : end;
        return Math.max(0, until - c.checkedIn.getTime()) / 3600000.0;
    }

    long rate(Establishment e, double hours) {
        for (Rate r : e.rates) {
            if (hours <= r.hours) {
                return r.cents;
            }
        }
        return e.rates.get(e.rates.size() - 1).cents;
    }

    /** Parking price for the time parked up to `at`: the rate table, repeated past its longest rate. */
    long basePrice(Ticket t, long at) {
        double h = hours(t.now, at);
        if (t.overnight) {
            return t.est.overnightCents * Math.max(1, (long) Math.ceil(h / 24));
        }
        Rate longest = t.est.rates.get(t.est.rates.size() - 1);
        if (h <= longest.hours) {
            return rate(t.est, h);
        }
        long full = (long) Math.ceil(h / longest.hours) - 1;
        return full * longest.cents + rate(t.est, h - full * longest.hours);
    }

    Quote price(Ticket t, long tip, Discount code, Partner partner, long at) {
        Quote q = new Quote();
        q.at = at;
        q.base = basePrice(t, at);
        q.service = t.est.serviceCents;
        q.tip = tip;
        q.code = code;
        q.partner = partner;
        long gross = q.base + q.service, off = 0;
        if (code != null && !code.expired) {
            off = code.cents > 0 ? code.cents : gross * code.percent / 100;
        }
        if (partner != null) {
            off = Math.max(off, gross * partner.percent / 100);
        }
        q.discount = Math.min(off, gross);
        q.total = gross - q.discount + tip;
        return q;
    }

    int placeInLine(Ticket t) {
        if (!REQUESTED.equals(t.now.status)) {
            return 0;
        }
        int n = 0;
        for (Ticket o : tickets.values()) {
            if (o != t && o.est == t.est && REQUESTED.equals(o.now.status)
                    && (o.now.requested.before(t.now.requested) || (o.now.requested.equals(t.now.requested) && o.id < t.id))) {
                n++;
            }
        }
        return n;
    }

    JsonObject cycleJson(Ticket t, Cycle c, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("print_id", t.printId);
        o.addProperty("status", c.status);
        o.addProperty("duration", String.format(Locale.US, "%.1f", hours(c, now)));
        o.addProperty("checked_in_at", date(c.checkedIn));
        o.addProperty("requested_at", date(c.requested));
        o.addProperty("retrieved_at", date(c.retrieved));
        return o;
    }

    JsonObject ticketJson(Ticket t) {
        long now = System.currentTimeMillis();
        Quote q = t.charged != null ? t.charged : t.quote != null
                ? price(t, t.quote.tip, t.quote.code, t.quote.partner, now) : price(t, 0, null, null, now);
        JsonObject o = cycleJson(t, t.now, now);
        o.addProperty("id", t.id);
        o.addProperty("establishment_name", t.est.name);
        o.addProperty("company_name", t.est.company);
        o.addProperty("ticket_type", t.type);
        o.addProperty("base_price", q.base / 100.0);
        o.addProperty("service_charge", q.service / 100.0);
        o.addProperty("tip", t.quote == null && t.charged == null ? null : money(q.tip));
        o.addProperty("discount", money(q.discount));
        o.addProperty("total_price", q.total / 100.0);
        o.addProperty("place_in_line", placeInLine(t));
        o.addProperty("is_active", active(t));
        o.addProperty("is_overnight", t.overnight);
        JsonArray subs = new JsonArray();
        if (t.overnight && t.now.checkedIn != null) {
            subs.add(cycleJson(t, t.now, now));
            for (int i = t.past.size() - 1; i >= 0; i--) {
                subs.add(cycleJson(t, t.past.get(i), now));
            }
        }
        o.add("sub_tickets", subs);
        return o;
    }

    JsonObject checkPrice(String auth, String printId, JsonObject b) {
        Ticket t = ticket(printId);
        User u = auth == null ? null : auth(auth);
        if (u != null && !CUSTOMER.equals(u.role)) {
            throw new Fail(403, "Only customers can use tickets");
        }
        if (REFUNDED.equals(t.now.status)) {
            throw new Fail(403, "This ticket was refunded");
        }
        if (t.ownerId != null && (u == null || t.ownerId != u.id)) {
            throw new Fail(403, "This ticket belongs to someone else");
        }
        if (!UNUSED.equals(t.now.status) && !CHECKED_IN.equals(t.now.status)) {
            return ticketJson(t); // already requested by this customer: nothing left to price
        }
        String rawTip = str(b, "tip_amount");
        long tip = rawTip == null ? 0 : tipCents(rawTip);
        String code = str(b, "discount_code"), key = str(b, "api_key"), partnerUser = str(b, "partner_user_id");
        Discount d = null;
        if (code != null && !code.trim().isEmpty()) {
            d = discounts.get(code.trim().toUpperCase(Locale.US));
            if (d == null) {
                throw new Fail(404, "Unknown discount code");
            }
            if (d.expired) {
                throw new Fail(428, "Discount code has expired");
            }
        }
        Partner p = null;
        if (key != null) {
            p = partners.get(key);
            if (p == null) {
                throw new Fail(404, "Unknown partner");
            }
        }
        if (partnerUser != null && (p == null || !p.users.contains(partnerUser))) {
            throw new Fail(428, "Invalid partner data");
        }
        if (p != null && partnerUser == null) {
            throw new Fail(428, "Partner user missing");
        }
        t.quote = price(t, tip, d, p, System.currentTimeMillis());
        if (u != null && t.ownerId == null) {
            t.ownerId = u.id;
            t.claimedAt = System.currentTimeMillis();
        }
        return ticketJson(t);
    }

    JsonObject getTicket(String auth, String printId) {
        User u = auth(auth);
        Ticket t = ticket(printId);
        boolean allowed = VALET.equals(u.role) ? u.est == t.est : t.ownerId != null && t.ownerId == u.id;
        if (!allowed) {
            throw new Fail(403, "Not your ticket");
        }
        return ticketJson(t);
    }

    JsonObject updateTicket(String auth, String printId, JsonObject b) {
        User u = auth(auth);
        Ticket t = ticket(printId);
        String state = required(b, "state");
        if (VALET.equals(u.role)) {
            return valetUpdate(u, t, state);
        }
        if (!CUSTOMER.equals(u.role) || (t.ownerId != null && t.ownerId != u.id) || REFUNDED.equals(t.now.status)) {
            throw new Fail(403, "This ticket belongs to someone else");
        }
        if (!REQUESTED.equals(state)) {
            throw new Fail(400, "Customers can only request their vehicle");
        }
        if (!UNUSED.equals(t.now.status) && !CHECKED_IN.equals(t.now.status)) {
            throw new Fail(409, "Ticket was already " + t.now.status.toLowerCase(Locale.US));
        }
        long now = System.currentTimeMillis();
        Quote fresh = null;
        Card card = null;
        if (!t.overnight) {
            if (t.quote == null || now - t.quote.at > QUOTE_TTL_MS
                    || (fresh = price(t, t.quote.tip, t.quote.code, t.quote.partner, now)).total != t.quote.total) {
                throw new Fail(428, "Price changed; check the price again");
            }
            String chosen = str(b, "stored_payment_id");
            for (Card c : cardsOf(u.id)) {
                if (chosen == null ? c.isDefault : String.valueOf(c.id).equals(chosen)) {
                    card = c;
                }
            }
            if (card == null) {
                throw new Fail(402, "No payment method");
            }
            boolean ok = !expired(card);
            if (ok && fresh.total > 0) {
                try {
                    ok = gateway.charge(card.nonce, money(fresh.total));
                } catch (RuntimeException e) {
                    ok = false;
                }
            }
            charges.add(new ValetServer.Charge(t.printId, u.id, card.id, money(fresh.total), ok, new Date(now)));
            if (!ok) {
                throw new Fail(424, "The payment was declined");
            }
        }
        if (t.ownerId == null) {
            t.ownerId = u.id;
            t.claimedAt = now;
        }
        t.charged = fresh;
        t.now.status = REQUESTED;
        t.now.requested = new Date(now);
        return ticketJson(t);
    }

    /** Valet moves (only at the valet's own establishment); each one pushes to the owner's devices. */
    JsonObject valetUpdate(User valet, Ticket t, String state) {
        if (valet.est != t.est) {
            throw new Fail(403, "Ticket of another establishment");
        }
        String from = t.now.status;
        Date now = new Date();
        String message;
        if (CHECKED_IN.equals(state) && (UNUSED.equals(from) || (t.overnight && DELIVERED.equals(from)))) {
            if (DELIVERED.equals(from)) {
                t.past.add(t.now);
                t.now = new Cycle();
                t.quote = t.charged = null;
            }
            t.now.checkedIn = now;
            message = "Your car has been checked in";
        } else if (IN_TRANSIT.equals(state) && REQUESTED.equals(from)) {
            t.now.retrieved = now;
            message = "Your car is on its way";
        } else if (DELIVERED.equals(state) && IN_TRANSIT.equals(from)) {
            t.now.delivered = now;
            message = "Your car has been delivered";
        } else {
            throw new Fail(409, "Cannot move a ticket from " + from + " to " + state);
        }
        t.now.status = state;
        if (t.ownerId != null) {
            for (ValetServer.PushRegistration r : pushTokens.values()) {
                if (r.userId == t.ownerId) {
                    pushes.add(new ValetServer.Push(r.userId, r.token, t.printId, message, now));
                }
            }
        }
        return ticketJson(t);
    }

    JsonObject ticketPage(String auth, final boolean open, Map<String, String> q, String selfUrl) {
        User u = auth(auth);
        if (!CUSTOMER.equals(u.role)) {
            throw new Fail(403, "Customers only");
        }
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.ownerId != null && t.ownerId == u.id && active(t) == open) {
                mine.add(t);
            }
        }
        Collections.sort(mine, new Comparator<Ticket>() {
            @Override
            public int compare(Ticket a, Ticket b) {
                return open ? Long.compare(b.claimedAt, a.claimedAt) : Long.compare(closedAt(b), closedAt(a));
            }
        });
        List<JsonObject> rows = new ArrayList<>();
        for (Ticket t : mine) {
            rows.add(ticketJson(t));
        }
        return page(rows, q, selfUrl);
    }

    static long closedAt(Ticket t) {
        Date d = t.now.delivered != null ? t.now.delivered : t.now.requested != null ? t.now.requested : t.now.checkedIn;
        return d == null ? t.claimedAt : d.getTime();
    }

    // ---------------------------------------------------------------- push tokens (E20, E21)

    JsonObject registerPush(String auth, JsonObject b, boolean[] created) {
        User u = auth(auth);
        String token = required(b, "token");
        ValetServer.PushRegistration old = null;
        for (Iterator<ValetServer.PushRegistration> it = pushTokens.values().iterator(); it.hasNext(); ) {
            ValetServer.PushRegistration r = it.next();
            if (r.token.equals(token)) {
                it.remove(); // a device token belongs to the last user who registered it
                old = r.userId == u.id ? r : null;
            }
        }
        ValetServer.PushRegistration r = old != null
                ? new ValetServer.PushRegistration(old.id, u.id, u.email, token, old.version + 1)
                : new ValetServer.PushRegistration(nextPush++, u.id, u.email, token, 1);
        created[0] = old == null;
        pushTokens.put(r.id, r);
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("token", r.token);
        o.addProperty("version", r.version);
        return o;
    }

    void unregisterPush(String auth, String id) {
        User u = auth(auth);
        for (ValetServer.PushRegistration r : pushTokens.values()) {
            if (String.valueOf(r.id).equals(id) && r.userId == u.id) {
                pushTokens.remove(r.id);
                return;
            }
        }
        throw new Fail(404, "No such push token");
    }
}

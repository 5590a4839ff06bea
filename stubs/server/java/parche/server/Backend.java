/*
 * Stand-in for the app's REST server, used by tests and the start command: the in-memory state
 * (accounts, tokens, cards, establishments, places, tickets, quotes, charges, push tokens and the
 * outboxes of SMS, reset mails and pushes) and the logic of every route. Every reply is computed
 * from this state and the request; failures are thrown as Backend.Fail(status, message).
 * ValetServer does the HTTP side and calls in here holding this object's lock.
 */
package parche.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Loads all state once from a seed JSON stream: each establishment gets a prebuilt JSON view, seed
 * times count minutes back from construction, and requested seed tickets get a charged quote.
 * Route methods find the caller by scanning users for the token, check the body and throw Fail
 * with a status. A ticket goes Unused, Checked In, Requested, In Transit, Delivered; customers
 * only request, valets make the other moves, and an overnight ticket may be checked in again after
 * delivery, starting a new cycle. A non-overnight request needs a quote under fifteen minutes old
 * whose total still matches, then a card charge that is logged whether or not it succeeds.
 */
final class Backend {

    static final int PAGE_SIZE = 3;
    static final long QUOTE_TTL_MS = 15 * 60 * 1000L;
    static final String CUSTOMER = "Customer", VALET = "Valet";
    static final String UNUSED = "Unused", CHECKED_IN = "Checked In", REQUESTED = "Requested",
            IN_TRANSIT = "In Transit", DELIVERED = "Delivered", REFUNDED = "Refunded";

    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // Seed shapes (field names as in seed.json) that double as the live entities.
    static final class Rate { double hours, amount; String description; }
    static final class Discount { String code; double amount; int percent; boolean expired; }
    static final class Partner { String api_key; int percent; List<String> users; }
    static final class Establishment {
        int id;
        String establishment_name, company_name;
        boolean active, reviewed;
        double service_charge, overnight_price;
        List<Rate> rates;
        JsonElement address, logo_url, location, opening_hours, opening_hours_short, sequence, city_code;
        JsonArray branches;
        transient JsonObject json;
    }
    static final class SeedUser {
        String role, email, password, first_name, last_name, phone_number, tip_amount;
        boolean phone_verified;
        Integer establishment;
    }
    static final class SeedTicket {
        String print_id, ticket_type, status, owner, discount_code;
        int establishment;
        boolean overnight;
        double tip;
        Long checked_in, requested, retrieved, delivered; // minutes before start
        List<SeedTicket> past; // an overnight ticket's earlier stays
    }
    static final class Seed {
        List<Establishment> establishments;
        List<JsonObject> places;
        List<SeedUser> users;
        List<SeedTicket> tickets;
        List<Discount> discount_codes;
        List<Partner> partners;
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
    final List<JsonObject> places;
    final Map<String, Ticket> tickets = new LinkedHashMap<>();
    final Map<Integer, Card> cards = new LinkedHashMap<>();
    final List<String> usedNonces = new ArrayList<>();
    final Map<String, Discount> discounts = new HashMap<>();
    final Map<String, Partner> partners = new HashMap<>();
    final Map<String, Integer> verifyCodes = new HashMap<>(); // code -> user id (latest per user only)
    final List<ValetServer.Sms> sms = new ArrayList<>();
    final List<ValetServer.ResetRequest> resets = new ArrayList<>();
    final Map<Integer, ValetServer.PushRegistration> pushTokens = new LinkedHashMap<>();
    final List<ValetServer.Push> pushes = new ArrayList<>();
    final List<ValetServer.Charge> charges = new ArrayList<>();
    int nextUser = 100, nextCard = 1, nextTicket = 501, nextPush = 1;

    Backend(InputStream in) {
        Seed seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        for (Establishment e : seed.establishments) {
            JsonArray prices = new JsonArray();
            for (Rate r : e.rates) {
                prices.add(obj("price", "$" + plain(cents(r.amount)), "description", r.description));
            }
            e.json = obj("id", e.id, "establishment_name", e.establishment_name, "address", e.address,
                    "logo_url", e.logo_url, "location", e.location, "establishments", e.branches,
                    "base_price", plain(cents(e.rates.get(0).amount)), "prices", prices, "opening_hours", e.opening_hours,
                    "opening_hours_short", e.opening_hours_short, "sequence", e.sequence, "city_code", e.city_code);
            establishments.put(e.id, e);
        }
        places = seed.places;
        for (JsonObject p : places) {
            p.addProperty("type", "google");
        }
        for (Discount d : seed.discount_codes) {
            discounts.put(d.code.toUpperCase(Locale.US), d);
        }
        for (Partner p : seed.partners) {
            partners.put(p.api_key, p);
        }
        for (SeedUser s : seed.users) {
            User u = newUser(s.role, s.email, s.password, s.first_name, s.last_name, phone(s.phone_number));
            u.verified = s.phone_verified;
            u.tip = s.tip_amount != null ? s.tip_amount : u.tip;
            u.est = s.establishment != null ? establishments.get(s.establishment) : null;
        }
        long start = System.currentTimeMillis();
        for (SeedTicket s : seed.tickets) {
            Ticket t = new Ticket();
            t.id = nextTicket++;
            t.printId = s.print_id.toUpperCase(Locale.US);
            t.est = establishments.get(s.establishment);
            t.type = s.ticket_type;
            t.overnight = s.overnight;
            t.now.status = s.status;
            t.now.checkedIn = ago(s.checked_in, start);
            t.now.requested = ago(s.requested, start);
            t.now.retrieved = ago(s.retrieved, start);
            t.now.delivered = ago(s.delivered, start);
            for (SeedTicket c : s.past != null ? s.past : new ArrayList<SeedTicket>()) {
                Cycle past = new Cycle();
                past.status = DELIVERED;
                past.checkedIn = ago(c.checked_in, start);
                past.requested = ago(c.requested, start);
                past.retrieved = ago(c.retrieved, start);
                past.delivered = ago(c.delivered, start);
                t.past.add(past);
            }
            if (s.owner != null) {
                t.ownerId = userByEmail(s.owner).id;
                t.claimedAt = t.now.checkedIn != null ? t.now.checkedIn.getTime() : start;
            }
            if (t.now.requested != null) {
                Discount d = s.discount_code != null ? discounts.get(s.discount_code) : null;
                t.quote = t.charged = price(t, cents(s.tip), d, null, t.now.requested.getTime());
            }
            tickets.put(t.printId, t);
        }
    }

    // ---------------------------------------------------------------- helpers

    static void failIf(boolean condition, int status, String message) {
        if (condition) {
            throw new Fail(status, message);
        }
    }

    /** Builds a JSON object from key/value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], (String) v);
            }
        }
        return o;
    }

    static Date ago(Long minutes, long start) {
        return minutes == null ? null : new Date(start - minutes * 60000L);
    }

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
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return d == null ? null : f.format(d);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String sha256(String salt, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Strips non-digits: 10 digits -> "+1" + digits, 11 starting with 1 -> "+" + digits, else 400. */
    static String phone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        if (d.length() == 10 || (d.length() == 11 && d.charAt(0) == '1')) {
            return d.length() == 10 ? "+1" + d : "+" + d;
        }
        throw new Fail(400, "Phone number must have ten digits");
    }

    static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        failIf(e != null && !e.isJsonNull() && !e.isJsonPrimitive(), 400, "Field " + key + " must be a string");
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String required(JsonObject body, String key) {
        String v = str(body, key);
        failIf(v == null || v.trim().isEmpty(), 400, "Field " + key + " is required");
        return v.trim();
    }

    static String email(String raw) {
        failIf(!raw.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 400, "Invalid email address");
        return raw;
    }

    static long tipCents(String raw) {
        double v;
        try {
            v = Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            v = -1;
        }
        failIf(!(v >= 0 && v < 1e6), 400, "Invalid tip amount");
        return cents(v);
    }

    User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    User userByPhone(String phone) {
        return users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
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
        for (User u : users.values()) {
            if (header != null && header.equals("Token " + u.token)) {
                return u;
            }
        }
        throw new Fail(401, "Invalid or missing token");
    }

    /** The authenticated customer whose id is in the path. */
    User self(String header, String pathId) {
        User u = auth(header);
        failIf(!CUSTOMER.equals(u.role) || !String.valueOf(u.id).equals(pathId), 403, "Not allowed for this account");
        return u;
    }

    JsonObject userJson(User u) {
        JsonObject o = obj("id", u.id, "role", u.role, "email", u.email, "first_name", u.first, "last_name", u.last,
                "display_name", u.first + " " + u.last.charAt(0) + ".", "phone_number", u.phone, "auth_token", u.token);
        return CUSTOMER.equals(u.role)
                ? merge(o, obj("phone_verified", u.verified, "tip_amount", u.tip, "is_suspended", u.suspended)) : o;
    }

    static JsonObject merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            into.add(e.getKey(), e.getValue());
        }
        return into;
    }

    void sendVerification(User u) {
        for (Iterator<Integer> it = verifyCodes.values().iterator(); it.hasNext(); ) {
            if (it.next() == u.id) {
                it.remove();
            }
        }
        String code = randomHex(12), link = baseUrl + "/sms/verify/" + code;
        verifyCodes.put(code, u.id);
        sms.add(new ValetServer.Sms(u.phone, code, link, "Tap to confirm your phone number: " + link, new Date()));
    }

    // ---------------------------------------------------------------- accounts (E1..E6)

    JsonObject register(JsonObject b) {
        String first = required(b, "first_name"), last = required(b, "last_name");
        String email = email(required(b, "email")), password = required(b, "password");
        failIf(password.length() < 8, 400, "Password must have at least 8 characters");
        String phone = phone(required(b, "phone_number"));
        String tip = str(b, "tip_amount") == null ? "4.00" : money(tipCents(str(b, "tip_amount")));
        failIf(userByEmail(email) != null, 409, "A user with that email already exists");
        failIf(userByPhone(phone) != null, 409, "A user with that phone number already exists");
        User u = newUser(CUSTOMER, email, password, first, last, phone);
        u.tip = tip;
        sendVerification(u);
        return userJson(u);
    }

    JsonObject login(JsonObject b) {
        String email = required(b, "email"), password = str(b, "password");
        User u = userByEmail(email);
        failIf(password == null, 400, "Field password is required");
        failIf(u == null, 404, "No account for " + email);
        failIf(!sha256(u.salt, password).equals(u.hash), 401, "Wrong password");
        failIf(u.suspended, 403, "Account suspended");
        return userJson(u);
    }

    JsonObject resetRequest(JsonObject b) {
        String email = email(required(b, "email"));
        User u = userByEmail(email);
        failIf(u == null, 404, "No account for " + email);
        resets.add(new ValetServer.ResetRequest(u.email, randomHex(16), new Date()));
        return new JsonObject();
    }

    JsonObject getCustomer(String auth, String id) {
        return userJson(self(auth, id));
    }

    /** Partial update of first_name, last_name, email, phone_number, tip_amount; other keys ignored. */
    JsonObject patchCustomer(String auth, String id, JsonObject b) {
        User u = self(auth, id);
        String first = str(b, "first_name"), last = str(b, "last_name"), mail = str(b, "email");
        String rawPhone = str(b, "phone_number"), rawTip = str(b, "tip_amount");
        failIf((first != null && first.trim().isEmpty()) || (last != null && last.trim().isEmpty()), 400, "Names must not be empty");
        String email = mail == null ? null : email(mail.trim());
        String phone = rawPhone == null ? null : phone(rawPhone);
        String tip = rawTip == null ? null : money(tipCents(rawTip));
        User byEmail = email == null ? null : userByEmail(email), byPhone = phone == null ? null : userByPhone(phone);
        failIf(byEmail != null && byEmail != u, 409, "That email is already in use");
        failIf(byPhone != null && byPhone != u, 409, "That phone number is already in use");
        u.first = first != null ? first.trim() : u.first;
        u.last = last != null ? last.trim() : u.last;
        u.email = email != null ? email : u.email;
        u.tip = tip != null ? tip : u.tip;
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
        if (userId != null) {
            users.get(userId).verified = true;
        }
        return userId != null;
    }

    // ---------------------------------------------------------------- cards (E7..E11)

    static boolean expired(Card c) {
        try {
            return YearMonth.of(Integer.parseInt(c.year), Integer.parseInt(c.month)).isBefore(YearMonth.now(ZoneOffset.UTC));
        } catch (RuntimeException e) {
            return true;
        }
    }

    static JsonObject cardJson(Card c) {
        return obj("id", c.id, "last_4", c.last4, "card_type", c.type, "expiration_month", c.month,
                "expiration_year", c.year, "name", c.name, "default", c.isDefault, "is_expired", expired(c));
    }

    List<Card> cardsOf(int ownerId) {
        return cards.values().stream().filter(c -> c.ownerId == ownerId).collect(Collectors.toList());
    }

    Card card(User u, String cardId) {
        return cardsOf(u.id).stream().filter(c -> String.valueOf(c.id).equals(cardId)).findFirst()
                .orElseThrow(() -> new Fail(404, "No such card"));
    }

    static String cardName(JsonObject b) {
        String name = str(b, "name");
        name = name == null || name.trim().isEmpty() ? null : name.trim();
        failIf(name != null && name.length() > 40, 400, "Card name is too long");
        return name;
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
        String raw = "{\"version\":1,\"authorizationFingerprint\":\"" + randomHex(16) + "\"}";
        return obj("client_token", Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8)));
    }

    JsonObject addCard(String auth, String id, JsonObject b) {
        User u = self(auth, id);
        String nonce = required(b, "payment_method_nonce"), name = cardName(b);
        failIf(usedNonces.contains(nonce), 400, "Payment method nonce already used");
        String[] d;
        try {
            d = gateway.describe(nonce);
        } catch (RuntimeException e) {
            throw new Fail(502, "Payment processor unavailable");
        }
        failIf(d == null || d[0] == null || d[2] == null || d[3] == null, 400, "Unknown payment method nonce");
        usedNonces.add(nonce);
        Card c = new Card();
        c.ownerId = u.id;
        c.nonce = nonce;
        c.last4 = d[0].substring(Math.max(0, d[0].length() - 4));
        c.type = d[1];
        c.month = d[2].length() == 1 ? "0" + d[2] : d[2];
        c.year = d[3].length() == 2 ? "20" + d[3] : d[3];
        c.name = name;
        for (Card o : cardsOf(u.id)) {
            if (o.last4.equals(c.last4) && String.valueOf(o.type).equals(String.valueOf(c.type))
                    && o.month.equals(c.month) && o.year.equals(c.year)) {
                throw new Fail(409, "This card is already stored");
            }
        }
        boolean first = cardsOf(u.id).isEmpty();
        c.id = nextCard++;
        cards.put(c.id, c);
        if (first || Boolean.parseBoolean(str(b, "default"))) {
            makeDefault(c);
        }
        return cardJson(c);
    }

    /** Full replacement of {default, name}; a default card stays default until another takes over. */
    JsonObject updateCard(String auth, String id, String cardId, JsonObject b) {
        Card c = card(self(auth, id), cardId);
        c.name = cardName(b);
        if (Boolean.parseBoolean(str(b, "default"))) {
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

    JsonObject valetPage(Map<String, String> q, String nextBase) {
        List<JsonObject> all = new ArrayList<>();
        for (Establishment e : establishments.values()) {
            if ((e.active || !"true".equals(q.get("active"))) && (e.reviewed || !"true".equals(q.get("reviewed")))) {
                all.add(e.json);
            }
        }
        return page(all, q, nextBase);
    }

    /** One page of PAGE_SIZE rows; next = nextBase plus the following page number, null on the last page. */
    static JsonObject page(List<JsonObject> all, Map<String, String> q, String nextBase) {
        int page;
        try {
            page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid page");
        }
        int from = (page - 1) * PAGE_SIZE;
        failIf(page < 1 || (page > 1 && from >= all.size()), 404, "Invalid page");
        JsonArray results = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            results.add(all.get(i));
        }
        return obj("next", from + PAGE_SIZE < all.size()
                ? nextBase + (nextBase.contains("?") ? "&" : "?") + "page=" + (page + 1) : null, "results", results);
    }

    /** Search index: active reviewed establishments ("valet_location"), their branches ("establishment"), seed places. */
    List<JsonObject> allPlaces() {
        List<JsonObject> list = new ArrayList<>();
        for (Establishment e : establishments.values()) {
            if (e.active && e.reviewed) {
                list.add(obj("id", e.id, "name", e.establishment_name, "address", e.address, "place_id", "valet_" + e.id,
                        "location", e.location, "type", "valet_location"));
                for (JsonElement el : e.branches) {
                    JsonObject b = el.getAsJsonObject();
                    list.add(obj("id", b.get("id"), "name", b.get("name"), "address", b.get("address"),
                            "place_id", "branch_" + b.get("id").getAsInt(), "location", b.get("location"), "type", "establishment"));
                }
            }
        }
        list.addAll(places);
        return list;
    }

    static double miles(JsonObject place, double lat, double lng) {
        JsonObject l = place.getAsJsonObject("location");
        double lat2 = l.get("lat").getAsDouble(), dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(l.get("lng").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Case-insensitive match on name or address, nearest first; 5 hits while typing (is_live), else 20. */
    JsonArray search(Map<String, String> q) {
        String query = q.get("query") == null ? "" : q.get("query").trim().toLowerCase(Locale.US);
        failIf(query.isEmpty(), 400, "query is required");
        final double lat, lng;
        try {
            lat = q.containsKey("lat") ? Double.parseDouble(q.get("lat")) : 41.8820670;
            lng = q.containsKey("lng") ? Double.parseDouble(q.get("lng")) : -87.6278200;
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid lat/lng");
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : allPlaces()) {
            if ((p.get("name").getAsString() + "\n" + (p.get("address").isJsonNull() ? "" : p.get("address").getAsString()))
                    .toLowerCase(Locale.US).contains(query)) {
                hits.add(p);
            }
        }
        hits.sort(Comparator.comparingDouble(p -> miles(p, lat, lng)));
        JsonArray a = new JsonArray();
        for (JsonObject p : hits.subList(0, Math.min("true".equals(q.get("is_live")) ? 5 : 20, hits.size()))) {
            a.add(p);
        }
        return a;
    }

    JsonObject placeDetails(String placeId) {
        return allPlaces().stream().filter(p -> p.get("place_id").getAsString().equals(placeId)).findFirst()
                .orElseThrow(() -> new Fail(404, "No such place"));
    }

    // ---------------------------------------------------------------- tickets (E15..E19)

    Ticket ticket(String printId) {
        Ticket t = tickets.get(printId.toUpperCase(Locale.US));
        failIf(t == null, 404, "No such ticket");
        return t;
    }

    static boolean active(Ticket t) {
        return !DELIVERED.equals(t.now.status) && !REFUNDED.equals(t.now.status);
    }

    static double hours(Cycle c, long end) {
        long until = c.delivered != null ? c.delivered.getTime() : end;
        return c.checkedIn == null ? 0 : Math.max(0, until - c.checkedIn.getTime()) / 3600000.0;
    }

    static long rate(Establishment e, double hours) {
        for (Rate r : e.rates) {
            if (hours <= r.hours) {
                return cents(r.amount);
            }
        }
        return cents(e.rates.get(e.rates.size() - 1).amount);
    }

    /** Parking price for the time parked up to `at`: the rate table, repeated past its longest rate. */
    static long basePrice(Ticket t, long at) {
        double h = hours(t.now, at);
        if (t.overnight) {
            return cents(t.est.overnight_price) * Math.max(1, (long) Math.ceil(h / 24));
        }
        Rate longest = t.est.rates.get(t.est.rates.size() - 1);
        long full = h <= longest.hours ? 0 : (long) Math.ceil(h / longest.hours) - 1;
        return full * cents(longest.amount) + rate(t.est, h - full * longest.hours);
    }

    /** total = base + service charge + tip - discount (the larger of code and partner, capped at base + service). */
    static Quote price(Ticket t, long tip, Discount code, Partner partner, long at) {
        Quote q = new Quote();
        q.at = at;
        q.base = basePrice(t, at);
        q.service = cents(t.est.service_charge);
        q.tip = tip;
        q.code = code;
        q.partner = partner;
        long gross = q.base + q.service, off = 0;
        if (code != null && !code.expired) {
            off = code.amount > 0 ? cents(code.amount) : gross * code.percent / 100;
        }
        if (partner != null) {
            off = Math.max(off, gross * partner.percent / 100);
        }
        q.discount = Math.min(off, gross);
        q.total = gross - q.discount + tip;
        return q;
    }

    /** Requested tickets of the same establishment requested before this one. */
    int placeInLine(Ticket t) {
        int n = 0;
        for (Ticket o : tickets.values()) {
            if (REQUESTED.equals(t.now.status) && o != t && o.est == t.est && REQUESTED.equals(o.now.status)
                    && (o.now.requested.before(t.now.requested) || (o.now.requested.equals(t.now.requested) && o.id < t.id))) {
                n++;
            }
        }
        return n;
    }

    static JsonObject cycleJson(Ticket t, Cycle c, long now) {
        return obj("print_id", t.printId, "status", c.status, "duration", String.format(Locale.US, "%.1f", hours(c, now)),
                "checked_in_at", date(c.checkedIn), "requested_at", date(c.requested), "retrieved_at", date(c.retrieved));
    }

    /** Prices: the charged quote once requested, else the stored quote's tip/discount at today's duration. */
    JsonObject ticketJson(Ticket t) {
        long now = System.currentTimeMillis();
        Quote q = t.charged != null ? t.charged : t.quote != null
                ? price(t, t.quote.tip, t.quote.code, t.quote.partner, now) : price(t, 0, null, null, now);
        JsonArray subs = new JsonArray();
        if (t.overnight && t.now.checkedIn != null) {
            subs.add(cycleJson(t, t.now, now));
            for (int i = t.past.size() - 1; i >= 0; i--) {
                subs.add(cycleJson(t, t.past.get(i), now));
            }
        }
        return merge(cycleJson(t, t.now, now), obj("id", t.id, "establishment_name", t.est.establishment_name,
                "company_name", t.est.company_name, "ticket_type", t.type, "base_price", q.base / 100.0,
                "service_charge", q.service / 100.0, "tip", t.quote == null && t.charged == null ? null : money(q.tip),
                "discount", money(q.discount), "total_price", q.total / 100.0, "place_in_line", placeInLine(t),
                "is_active", active(t), "is_overnight", t.overnight, "sub_tickets", subs));
    }

    JsonObject checkPrice(String auth, String printId, JsonObject b) {
        Ticket t = ticket(printId);
        User u = auth == null ? null : auth(auth);
        failIf(u != null && !CUSTOMER.equals(u.role), 403, "Only customers can use tickets");
        failIf(REFUNDED.equals(t.now.status), 403, "This ticket was refunded");
        failIf(t.ownerId != null && (u == null || t.ownerId != u.id), 403, "This ticket belongs to someone else");
        if (!UNUSED.equals(t.now.status) && !CHECKED_IN.equals(t.now.status)) {
            return ticketJson(t); // already requested by this customer: nothing left to price
        }
        long tip = str(b, "tip_amount") == null ? 0 : tipCents(str(b, "tip_amount"));
        String code = str(b, "discount_code"), key = str(b, "api_key"), partnerUser = str(b, "partner_user_id");
        Discount d = code == null || code.trim().isEmpty() ? null : discounts.get(code.trim().toUpperCase(Locale.US));
        Partner p = key == null ? null : partners.get(key);
        failIf(d == null && code != null && !code.trim().isEmpty(), 404, "Unknown discount code");
        failIf(p == null && key != null, 404, "Unknown partner");
        failIf(d != null && d.expired, 428, "Discount code has expired");
        failIf((partnerUser != null || p != null) && (p == null || !p.users.contains(partnerUser)), 428, "Invalid partner data");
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
        failIf(VALET.equals(u.role) ? u.est != t.est : t.ownerId == null || t.ownerId != u.id, 403, "Not your ticket");
        return ticketJson(t);
    }

    /** Customer: request the vehicle (quote, card, charge). Valet: move the ticket (valetUpdate). */
    JsonObject updateTicket(String auth, String printId, JsonObject b) {
        User u = auth(auth);
        Ticket t = ticket(printId);
        String state = required(b, "state");
        if (VALET.equals(u.role)) {
            return valetUpdate(u, t, state);
        }
        failIf(!CUSTOMER.equals(u.role) || (t.ownerId != null && t.ownerId != u.id) || REFUNDED.equals(t.now.status),
                403, "This ticket belongs to someone else");
        failIf(!REQUESTED.equals(state), 400, "Customers can only request their vehicle");
        failIf(!UNUSED.equals(t.now.status) && !CHECKED_IN.equals(t.now.status), 409,
                "Ticket was already " + t.now.status.toLowerCase(Locale.US));
        long now = System.currentTimeMillis();
        Quote fresh = null;
        if (!t.overnight) { // overnight stays are not charged per retrieval
            if (t.quote == null || now - t.quote.at > QUOTE_TTL_MS
                    || (fresh = price(t, t.quote.tip, t.quote.code, t.quote.partner, now)).total != t.quote.total) {
                throw new Fail(428, "Price changed; check the price again");
            }
            String chosen = str(b, "stored_payment_id");
            Card card = null;
            for (Card c : cardsOf(u.id)) {
                card = (chosen == null ? c.isDefault : String.valueOf(c.id).equals(chosen)) ? c : card;
            }
            failIf(card == null, 402, "No payment method");
            boolean ok = !expired(card);
            try {
                ok = ok && (fresh.total == 0 || gateway.charge(card.nonce, money(fresh.total)));
            } catch (RuntimeException e) {
                ok = false;
            }
            charges.add(new ValetServer.Charge(t.printId, u.id, card.id, money(fresh.total), ok, new Date(now)));
            failIf(!ok, 424, "The payment was declined");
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

    /** Valet moves (own establishment only); each one is pushed to every device of the ticket's owner. */
    JsonObject valetUpdate(User valet, Ticket t, String state) {
        String from = t.now.status, message;
        Date now = new Date();
        failIf(valet.est != t.est, 403, "Ticket of another establishment");
        if (CHECKED_IN.equals(state) && (UNUSED.equals(from) || (t.overnight && DELIVERED.equals(from)))) {
            if (DELIVERED.equals(from)) { // overnight: the car is parked again, a new cycle starts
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
        for (ValetServer.PushRegistration r : pushTokens.values()) {
            if (t.ownerId != null && r.userId == t.ownerId) {
                pushes.add(new ValetServer.Push(r.userId, r.token, t.printId, message, now));
            }
        }
        return ticketJson(t);
    }

    static long closedAt(Ticket t) {
        Date d = t.now.delivered != null ? t.now.delivered : t.now.requested != null ? t.now.requested : t.now.checkedIn;
        return d == null ? t.claimedAt : d.getTime();
    }

    /** The caller's tickets: open ones newest claim first, or closed ones newest first. */
    JsonObject ticketPage(String auth, final boolean open, Map<String, String> q, String nextBase) {
        User u = auth(auth);
        failIf(!CUSTOMER.equals(u.role), 403, "Customers only");
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.ownerId != null && t.ownerId == u.id && active(t) == open) {
                mine.add(t);
            }
        }
        mine.sort(Comparator.comparingLong((Ticket t) -> open ? t.claimedAt : closedAt(t)).reversed());
        List<JsonObject> rows = new ArrayList<>();
        for (Ticket t : mine) {
            rows.add(ticketJson(t));
        }
        return page(rows, q, nextBase);
    }

    // ---------------------------------------------------------------- push tokens (E20, E21)

    /** Upsert by device token: same user -> same id, version + 1 (created[0] false); a token moves to its last user. */
    JsonObject registerPush(String auth, JsonObject b, boolean[] created) {
        User u = auth(auth);
        String token = required(b, "token");
        ValetServer.PushRegistration old = null;
        for (Iterator<ValetServer.PushRegistration> it = pushTokens.values().iterator(); it.hasNext(); ) {
            ValetServer.PushRegistration r = it.next();
            if (r.token.equals(token)) {
                it.remove();
                old = r.userId == u.id ? r : null;
            }
        }
        ValetServer.PushRegistration r = new ValetServer.PushRegistration(old != null ? old.id : nextPush++,
                u.id, u.email, token, old != null ? old.version + 1 : 1);
        created[0] = old == null;
        pushTokens.put(r.id, r);
        return obj("id", r.id, "token", r.token, "version", r.version);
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

/*
 * Stand-in for the app's REST server, used by tests and the start command. JDK HttpServer + Gson,
 * all state in memory (Backend), seeded from parche/server/seed.json on the class path. It serves
 * every route of the app's Retrofit interface on 127.0.0.1 (the app's base URL names port 8089):
 * "Authorization: Token <key>" auth, the app's JSON field names, dates as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
 * in UTC, and errors as {"message": "..."} with the status codes the app tells apart.
 *
 * Besides the app's routes it serves GET /sms/verify/{code}: the link the verification SMS carries
 * (opening it confirms the phone). Valets act through the app's own ticket route
 * (PUT /v1/ticket/{print-id} with a Valet's token and {"state": "Checked In"|"In Transit"|"Delivered"}).
 * Outside services it cannot reach (SMS, mail, GCM) are recorded in outboxes that tests read through
 * the hooks below; payments go through PaymentGateway (see there).
 *
 * Start: ValetServer.start(port) / new ValetServer(port) (port 0 picks a free one), stop(); or
 * main(args) = run on args[0] (default 8089) until killed.
 */
package parche.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ValetServer {

    public static final int DEFAULT_PORT = 8089;

    /** A recorded verification SMS; opening `link` (GET) confirms the phone. */
    public static final class Sms {
        public final String phone, code, link, text;
        public final Date sentAt;

        Sms(String phone, String code, String link, String text, Date sentAt) {
            this.phone = phone; this.code = code; this.link = link; this.text = text; this.sentAt = sentAt;
        }
    }

    /** A recorded password-reset request (the mail the server would send). */
    public static final class ResetRequest {
        public final String email, token;
        public final Date createdAt;

        ResetRequest(String email, String token, Date createdAt) {
            this.email = email; this.token = token; this.createdAt = createdAt;
        }
    }

    /** A registered GCM token (E20). */
    public static final class PushRegistration {
        public final int id, userId, version;
        public final String email, token;

        PushRegistration(int id, int userId, String email, String token, int version) {
            this.id = id; this.userId = userId; this.email = email; this.token = token; this.version = version;
        }
    }

    /** A push the server would send through GCM to `token`: data extras print_id and message. */
    public static final class Push {
        public final int userId;
        public final String token, printId, message;
        public final Date sentAt;

        Push(int userId, String token, String printId, String message, Date sentAt) {
            this.userId = userId; this.token = token; this.printId = printId; this.message = message; this.sentAt = sentAt;
        }
    }

    /** A charge attempt of a ticket request (E16). */
    public static final class Charge {
        public final String printId, amount;
        public final int userId, cardId;
        public final boolean accepted;
        public final Date at;

        Charge(String printId, int userId, int cardId, String amount, boolean accepted, Date at) {
            this.printId = printId; this.userId = userId; this.cardId = cardId; this.amount = amount;
            this.accepted = accepted; this.at = at;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Backend backend;
    private final HttpServer http;
    private final ExecutorService pool;

    public ValetServer(int port) throws IOException {
        InputStream seed = ValetServer.class.getResourceAsStream("/parche/server/seed.json");
        if (seed == null) {
            throw new IOException("parche/server/seed.json is not on the class path");
        }
        try {
            backend = new Backend(seed);
        } finally {
            seed.close();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "valet-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        // The dispatcher thread inherits daemon status from the thread that starts it: a test
        // that forgets stop() does not keep its JVM alive.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static ValetServer start(int port) {
        try {
            return new ValetServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:8089" */
    public String baseUrl() {
        return backend.baseUrl;
    }

    // ---------------------------------------------------------------- test hooks

    public void setPaymentGateway(PaymentGateway gateway) {
        synchronized (backend) {
            backend.gateway = gateway;
        }
    }

    public List<Sms> sentSms() {
        return copy(backend.sms);
    }

    /** Link of the latest SMS sent to phone (any format with ten digits), or null. */
    public String verificationLink(String phone) {
        String normalised = Backend.phone(phone);
        synchronized (backend) {
            for (int i = backend.sms.size() - 1; i >= 0; i--) {
                if (backend.sms.get(i).phone.equals(normalised)) {
                    return backend.sms.get(i).link;
                }
            }
        }
        return null;
    }

    /** Does what opening the latest SMS link for phone does; false when no valid link is pending. */
    public boolean confirmPhone(String phone) {
        String link = verificationLink(phone);
        synchronized (backend) {
            return link != null && backend.confirmPhone(link.substring(link.lastIndexOf('/') + 1));
        }
    }

    public List<ResetRequest> resetRequests() {
        return copy(backend.resets);
    }

    /** Registered GCM tokens (E20), in registration order. */
    public List<PushRegistration> pushTokens() {
        return copy(backend.pushTokens.values());
    }

    /** Pushes recorded on valet moves, oldest first. */
    public List<Push> pushes() {
        return copy(backend.pushes);
    }

    public List<Charge> charges() {
        return copy(backend.charges);
    }

    private <T> List<T> copy(Collection<T> items) {
        synchronized (backend) {
            return new ArrayList<>(items);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int status;
        String body, type = "application/json; charset=UTF-8";
        try {
            Object[] r;
            synchronized (backend) {
                r = route(ex);
            }
            status = (Integer) r[0];
            if (r[1] instanceof String) {
                body = (String) r[1];
                type = "text/html; charset=UTF-8";
            } else {
                body = r[1] == null ? null : GSON.toJson((JsonElement) r[1]);
            }
        } catch (RuntimeException e) {
            status = e instanceof Backend.Fail ? ((Backend.Fail) e).status : 500;
            body = GSON.toJson(Backend.obj("message", e instanceof Backend.Fail ? e.getMessage() : "Server error: " + e));
        }
        try {
            if (body == null) {
                ex.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(status, bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } finally {
            ex.close();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject readBody(HttpExchange ex) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JsonObject();
            }
            JsonElement e = new JsonParser().parse(text);
            if (!e.isJsonObject()) {
                throw new Backend.Fail(400, "Body must be a JSON object");
            }
            return e.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            if (e instanceof Backend.Fail) {
                throw (Backend.Fail) e;
            }
            throw new Backend.Fail(400, "Malformed JSON body");
        }
    }

    /** Returns {status, JsonElement | String(html) | null(no body)}. */
    private Object[] route(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] raw = path.substring(1).split("/");
        List<String> seg = new ArrayList<>();
        for (String s : raw) {
            seg.add(decode(s));
        }
        Map<String, String> q = new LinkedHashMap<>();
        StringBuilder keep = new StringBuilder();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                q.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                if (!k.equals("page")) {
                    keep.append(keep.length() == 0 ? "?" : "&").append(pair);
                }
            }
        }
        String nextBase = backend.baseUrl + ex.getRequestURI().getRawPath() + keep;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int n = seg.size();
        String s1 = n > 1 ? seg.get(1) : "", s2 = n > 2 ? seg.get(2) : "", s3 = n > 3 ? seg.get(3) : "";
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
        boolean delete = method.equals("DELETE"), patch = method.equals("PATCH");

        if (n == 3 && seg.get(0).equals("sms") && s1.equals("verify") && get) {
            return backend.confirmPhone(s2)
                    ? new Object[]{200, "<html><body><p>Thank you, your phone number is confirmed.</p></body></html>"}
                    : new Object[]{404, "<html><body><p>This link is no longer valid.</p></body></html>"};
        }
        if (!seg.get(0).equals("v1")) {
            throw new Backend.Fail(404, "No such route");
        }
        if (s1.equals("customer")) {
            if (n == 3 && s2.equals("register")) {
                return post ? ok(201, backend.register(readBody(ex))) : notAllowed();
            }
            if (n == 3) {
                return get ? ok(200, backend.getCustomer(auth, s2))
                        : patch ? ok(200, backend.patchCustomer(auth, s2, readBody(ex))) : notAllowed();
            }
            if (n == 4 && s3.equals("verify_phone")) {
                return post ? ok(200, backend.resendVerification(auth, s2)) : notAllowed();
            }
            if (n == 4 && s3.equals("payments")) {
                return get ? ok(200, backend.listCards(auth, s2))
                        : post ? ok(201, backend.addCard(auth, s2, readBody(ex))) : notAllowed();
            }
            if (n == 5 && s3.equals("payments")) {
                if (put) {
                    return ok(200, backend.updateCard(auth, s2, seg.get(4), readBody(ex)));
                }
                if (delete) {
                    backend.deleteCard(auth, s2, seg.get(4));
                    return new Object[]{204, null};
                }
                return notAllowed();
            }
        } else if (s1.equals("user") && n == 3 && s2.equals("login")) {
            return post ? ok(200, backend.login(readBody(ex))) : notAllowed();
        } else if (s1.equals("user") && n == 4 && s2.equals("reset") && s3.equals("request")) {
            return post ? ok(200, backend.resetRequest(readBody(ex))) : notAllowed();
        } else if (s1.equals("token") && n == 2) {
            return get ? ok(200, backend.clientToken()) : notAllowed();
        } else if (s1.equals("valet") && n == 2) {
            return get ? ok(200, backend.valetPage(q, nextBase)) : notAllowed();
        } else if (s1.equals("search") && n == 2) {
            return get ? ok(200, backend.search(q)) : notAllowed();
        } else if (s1.equals("search") && n == 4 && s2.equals("place")) {
            return get ? ok(200, backend.placeDetails(s3)) : notAllowed();
        } else if (s1.equals("ticket") && n == 3 && (s2.equals("history") || s2.equals("opened"))) {
            return get ? ok(200, backend.ticketPage(auth, s2.equals("opened"), q, nextBase)) : notAllowed();
        } else if (s1.equals("ticket") && n == 3) {
            return get ? ok(200, backend.getTicket(auth, s2))
                    : put ? ok(200, backend.updateTicket(auth, s2, readBody(ex))) : notAllowed();
        } else if (s1.equals("ticket") && n == 4 && s3.equals("price_check")) {
            return put ? ok(200, backend.checkPrice(auth, s2, readBody(ex))) : notAllowed();
        } else if (s1.equals("notification") && s2.equals("gcm") && n == 3) {
            if (!post) {
                return notAllowed();
            }
            boolean[] created = new boolean[1];
            JsonObject token = backend.registerPush(auth, readBody(ex), created);
            return ok(created[0] ? 201 : 200, token);
        } else if (s1.equals("notification") && s2.equals("gcm") && n == 4) {
            if (!delete) {
                return notAllowed();
            }
            backend.unregisterPush(auth, s3);
            return new Object[]{204, null};
        }
        throw new Backend.Fail(404, "No such route");
    }

    private static Object[] ok(int status, JsonElement body) {
        return new Object[]{status, body};
    }

    private static Object[] notAllowed() {
        throw new Backend.Fail(405, "Method not allowed");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final ValetServer server = new ValetServer(port);
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            done.countDown();
        }));
        System.out.println("Server stand-in listening on " + server.baseUrl());
        done.await();
    }
}

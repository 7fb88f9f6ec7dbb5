// Stand-in for the taxi company's web services and for PubNub's REST API, which cannot be had here.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One in-process HTTP server on one port. Paths under /wstaxi/, /wsservidor/ and /taxiup/ are
 * the company's web services ({@link TaxiServices}); /time, /publish and /v1../v3 are PubNub's
 * REST API ({@link PubNubHub}). Anything else answers 404.
 */
public final class TaxiServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final PubNubHub hub = new PubNubHub();
    private final TaxiServices services = new TaxiServices(hub);

    private TaxiServer(int port) throws IOException {
        // Bound on every interface so "localhost" works whether it resolves to IPv4 or IPv6.
        http = HttpServer.create(new InetSocketAddress(port), 50);
        // Subscribe long-polls hold a thread each, so the pool must grow with them.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "taxi-stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one, see {@link #getPort()}). */
    public static TaxiServer start(int port) {
        try {
            TaxiServer server = new TaxiServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the stand-in server on port " + port, e);
        }
    }

    /** Wakes every waiting subscribe, closes the port and its threads. */
    public void stop() {
        hub.close();
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) {
        TaxiServer server = start(Integer.getInteger("port", 8080));
        System.out.println("Stand-in server listening on http://localhost:" + server.getPort() + "/");
    }

    // ---- read-only views for tests -------------------------------------------------------------

    /** The taxi with that id (as given by registrarTaxi), or null. */
    public Taxi getTaxi(String idTaxi) {
        return services.taxi(idTaxi);
    }

    /** The taxi registered with that company code and taxi number, or null. */
    public Taxi findTaxi(String empresa, String numeroTaxi) {
        return services.findTaxi(empresa, numeroTaxi);
    }

    /** The trip request with that UUID, or null. */
    public TripRequest getRequest(String uuid) {
        return services.request(uuid);
    }

    /**
     * The inner messages published on the channel: for an envelope {"mensaje":"..."} the string
     * inside it, for anything else the payload's JSON text. Oldest first.
     */
    /** Whether the PubNub client of that uuid polls the channel, so that a message published now reaches it. */
    public boolean isListening(String uuid, String channel) {
        return hub.isListening(uuid, channel);
    }

    public List<String> getMessages(String channel) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : hub.payloads(channel)) {
            out.add(unwrap(e));
        }
        return out;
    }

    static String unwrap(JsonElement e) {
        if (e.isJsonObject()) {
            JsonElement m = e.getAsJsonObject().get("mensaje");
            if (m != null && m.isJsonPrimitive()) {
                return m.getAsString();
            }
            if (m != null) {
                return m.toString();
            }
        }
        return e.toString();
    }

    // ---- HTTP plumbing -------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/wstaxi/") || path.startsWith("/wsservidor/") || path.startsWith("/taxiup/")) {
                JsonObject answer = services.handle(path, query, basicAuth(ex));
                if (answer == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Not found: " + path);
                } else {
                    send(ex, 200, "application/json; charset=utf-8", answer.toString());
                }
            } else {
                String body = readBody(ex);
                PubNubHub.Reply reply = hub.handle(ex.getRequestMethod(), path, query, body);
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Not found: " + path);
                } else {
                    send(ex, reply.status(), "application/json; charset=utf-8", reply.json());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        }
    }

    /** user and password from "Authorization: Basic ...", or null. */
    private static String[] basicAuth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decodeQuery(key), decodeQuery(value));
        }
        return q;
    }

    private static String decodeQuery(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' that is not an escape: keep the text as sent
        }
    }

    /** Decodes one path segment: %XX escapes only, a '+' stays a '+'. */
    static String decodePath(String s) {
        return decodeQuery(s.replace("+", "%2B"));
    }
}

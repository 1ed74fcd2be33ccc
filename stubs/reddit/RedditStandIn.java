/*
 * Imitates Reddit's OAuth token and listing endpoints over HTTPS on the loopback address, using
 * comments and submissions that tests add, and counting requests so tests can check them.
 */
package reddit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for Reddit's API, for tests: an HTTPS server on 127.0.0.1:443 answering what the app
 * calls. POST /api/v1/access_token gives an installed-client token; GET /r/all/comments.json (t1
 * items) and /r/all/new.json (t3 items) answer a Listing, newest first, paged by limit and after.
 * A listing asked with a token this server did not issue, or has dropped, gets 401.
 */
public class RedditStandIn {
    private static final String GRANT_TYPE = "https://oauth.reddit.com/grants/installed_client";

    private final String clientId;
    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<JSONObject> submissions = new ArrayList<>();
    private volatile int tokenRequests;
    private volatile int tokensIssued;
    private volatile int listingsServed;

    /**
     * Serves with the key in the PKCS12 key store at keyStorePath.
     */
    public RedditStandIn(String clientId, String keyStorePath, String password) throws Exception {
        this.clientId = clientId;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/v1/access_token", this::accessToken);
        server.createContext("/r/all/comments.json", exchange -> listing(exchange, comments));
        server.createContext("/r/all/new.json", exchange -> listing(exchange, submissions));
        server.start();
    }

    /**
     * Holds a comment (kind "t1") or a submission (kind "t3") with the given data; its id is
     * data's "id".
     */
    public synchronized void add(String kind, JSONObject data) {
        JSONObject thing = new JSONObject();
        try {
            thing.put("kind", kind);
            thing.put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        List<JSONObject> items = kind.equals("t1") ? comments : submissions;
        items.add(thing);
        items.sort((a, b) -> Long.compare(created(b), created(a)));
    }

    /**
     * Accepts no token issued so far.
     */
    public void dropTokens() {
        tokens.clear();
    }

    public int getTokenRequests() {
        return tokenRequests;
    }

    public int getTokensIssued() {
        return tokensIssued;
    }

    public int getListingsServed() {
        return listingsServed;
    }

    public void stop() {
        server.stop(0);
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        tokenRequests++;
        String expected = "Basic " + Base64.getEncoder().encodeToString((clientId + ":").getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        if (!exchange.getRequestMethod().equals("POST") || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"message\": \"Unauthorized\", \"error\": 401}");
        } else if (!GRANT_TYPE.equals(form.get("grant_type")) || form.get("device_id") == null) {
            send(exchange, 400, "{\"error\": \"unsupported_grant_type\"}");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            tokensIssued++;
            // Tokens here never lapse despite expires_in 3600; they stay valid until dropTokens,
            // unlike Reddit, where they expire after an hour.
            send(exchange, 200, "{\"access_token\": \"" + token + "\", \"token_type\": \"bearer\", "
                    + "\"device_id\": \"" + form.get("device_id") + "\", \"expires_in\": 3600, \"scope\": \"*\"}");
        }
    }

    private void listing(HttpExchange exchange, List<JSONObject> items) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^bearer ", ""))) {
            send(exchange, 401, "{\"message\": \"Unauthorized\", \"error\": 401}");
            return;
        }
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        // Any limit is honoured, unlike Reddit, which serves at most 100 items per page.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 25;
        String page;
        synchronized (this) {
            int start = 0;
            if (query.containsKey("after")) {
                while (start < items.size() && !fullname(items.get(start)).equals(query.get("after"))) start++;
                start++;
            }
            int end = Math.min(items.size(), start + limit);
            JSONArray children = new JSONArray();
            for (int i = start; i < end; i++) children.put(items.get(i));
            try {
                JSONObject data = new JSONObject();
                data.put("children", children);
                data.put("after", end < items.size() ? fullname(items.get(end - 1)) : JSONObject.NULL);
                data.put("before", JSONObject.NULL);
                page = new JSONObject().put("kind", "Listing").put("data", data).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        listingsServed++;
        send(exchange, 200, page);
    }

    private static long created(JSONObject thing) {
        return thing.optJSONObject("data").optLong("created_utc");
    }

    private static String fullname(JSONObject thing) {
        return thing.optString("kind") + "_" + thing.optJSONObject("data").optString("id");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (form == null || form.isEmpty()) return result;
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            result.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // No rate-limit headers are sent, unlike Reddit, whose OAuth responses report the
        // remaining request budget.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the backoffice (api.backoffice.example): a JDK HttpServer on 127.0.0.1 for the app's
// IAP verify (POST /v1/iap/verify) and bonding credentials (GET /v1/bonding/credentials, POST
// /v1/bonding/credentials/rotate). It knows only the purchase tokens given on its command line:
// verify answers such a receipt with an active licence and a managed bonding credential (none when
// no bonding host is given), any other with 402 not_pro; the credential calls answer a bearer that is
// such a token or an issued key, any other with 401. The app reaches it when the system property
// BACKOFFICE_URL_OVERRIDE holds its base URL.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackofficeServer implements AutoCloseable {
    private final HttpServer server;
    private final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    private final AtomicInteger verifyRequests = new AtomicInteger();
    private final AtomicInteger keyCounter = new AtomicInteger();
    private final String bondingHost;
    private final int bondingPort;

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one). Paid purchase tokens get a managed
     * credential pointing at bondingHost:bondingPort, or none when bondingHost is null.
     */
    public BackofficeServer(int port, Collection<String> purchaseTokens, String bondingHost, int bondingPort)
            throws IOException {
        paidTokens.addAll(purchaseTokens);
        this.bondingHost = bondingHost;
        this.bondingPort = bondingPort;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/iap/verify", this::verify);
        server.createContext("/v1/bonding/credentials", this::credentials);
        server.start();
    }

    /** The base URL to put in BACKOFFICE_URL_OVERRIDE. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many verify requests arrived. */
    public int verifyRequests() {
        return verifyRequests.get();
    }

    private void verify(HttpExchange ex) throws IOException {
        verifyRequests.incrementAndGet();
        String body = readBody(ex);
        String receipt = field(body, "receipt");
        if (receipt == null || !paidTokens.contains(receipt)) {
            answer(ex, 402, "{\"reason\":\"no_active_pro_license\"}", body);
            return;
        }
        String expires = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        String handle = field(body, "customerHandle");
        String product = field(body, "productId");
        answer(ex, 200, "{\"customer\":{\"handle\":" + quote(handle) + "},"
                + "\"license\":{\"product\":" + quote(product) + ",\"tier\":\"pro\",\"status\":\"active\",\"expiresAt\":\"" + expires + "\"}"
                + (bondingHost == null ? "" : ",\"bonding\":" + bonding(expires)) + "}", body);
    }

    private void credentials(HttpExchange ex) throws IOException {
        String body = readBody(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (bearer == null || !(paidTokens.contains(bearer) || issuedKeys.contains(bearer))) {
            answer(ex, 401, "{\"error\":\"no_active_pro_license\"}", body);
            return;
        }
        String expires = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        answer(ex, 200, bonding(expires), body);
    }

    /** A newly issued managed bonding credential. */
    private String bonding(String expires) {
        String key = "ob_managed_" + keyCounter.incrementAndGet();
        issuedKeys.add(key);
        return "{\"apiKey\":\"" + key + "\",\"serverHost\":" + quote(bondingHost) + ",\"serverPort\":" + bondingPort
                + ",\"expiresAt\":\"" + expires + "\"}";
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The string value of a top-level field of a flat JSON body, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s + "\"";
    }

    private static void answer(HttpExchange ex, int status, String reply, String requestBody) throws IOException {
        System.out.println("backoffice: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + requestBody
                + " -> " + status + " " + reply);
        JsonReply.send(ex, status, reply);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Arguments: [--port N] [--bonding-host H] [--bonding-port P] PURCHASE_TOKEN... */
    public static void main(String[] args) throws IOException {
        int port = 28092;
        String host = "127.0.0.1";
        int bondingPort = 28080;
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--bonding-host": host = args[++i]; break;
                case "--bonding-port": bondingPort = Integer.parseInt(args[++i]); break;
                default: tokens.add(args[i]);
            }
        }
        BackofficeServer s = new BackofficeServer(port, tokens, host, bondingPort);
        System.out.println("Backoffice stand-in at " + s.baseUrl() + " (set -DBACKOFFICE_URL_OVERRIDE=" + s.baseUrl()
                + "), paid purchase tokens: " + tokens);
    }
}

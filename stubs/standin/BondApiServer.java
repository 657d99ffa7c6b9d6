// Stand-in for the bond service's mobile API (WellaRia.mobileApiBaseURL) on 127.0.0.1, in plain JDK
// (com.sun.net.httpserver, plain HTTP):
//   POST /v1/bonding/connect-token  Bearer <customer key>, {"region":..} -> the connect token for
//        the bond server stand-in of region "local" (401 for another key, 503 for another region)
//   GET  /v1/servers  the server list with that one bond server (for WellaRia.serverDiscoveryURL)
// The SDK reaches it when WellaRia.mobileApiBaseURL / serverDiscoveryURL name its base URL: the app sets
// them at its start from the system properties MOBILE_API_URL_OVERRIDE / DISCOVERY_URL_OVERRIDE.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class BondApiServer implements AutoCloseable {
    public static final String REGION = "local";

    private final HttpServer server;
    private final String customerKey;
    private final String token;
    private final int bondPort;

    /**
     * Starts on 127.0.0.1 at [port] (0 picks a free one). A request with [customerKey] for region
     * "local" gets [token] for the bond server at 127.0.0.1:[bondPort].
     */
    public BondApiServer(int port, String customerKey, String token, int bondPort) throws IOException {
        this.customerKey = customerKey;
        this.token = token;
        this.bondPort = bondPort;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/bonding/connect-token", this::connectToken);
        server.createContext("/v1/servers", ex -> JsonReply.send(ex, 200, "{\"servers\":[{\"server_name\":\"local-1\","
                + "\"host\":\"127.0.0.1\",\"port\":" + bondPort + ",\"region\":\"" + REGION + "\",\"status\":\"healthy\",\"load\":0.1}]}"));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void connectToken(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("bond api: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        if (!"POST".equals(ex.getRequestMethod())) {
            JsonReply.send(ex, 405, "{\"error\":\"method\"}");
        } else if (!("Bearer " + customerKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            JsonReply.send(ex, 401, "{\"error\":\"unauthorized\"}");
        } else if (!body.replace(" ", "").contains("\"region\":\"" + REGION + "\"")) {
            JsonReply.send(ex, 503, "{\"error\":\"region unavailable\"}");
        } else {
            JsonReply.send(ex, 200, "{\"token\":\"" + token + "\",\"host\":\"127.0.0.1\",\"port\":" + bondPort
                    + ",\"region_id\":\"" + REGION + "\",\"server_name\":\"local-1\",\"expires_at\":\"2099-01-01T00:00:00Z\"}");
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Arguments: [http port (28081)] [customer key] [token] [bond udp port (28000)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28081;
        String key = args.length > 1 ? args[1] : "customer-key";
        String token = args.length > 2 ? args[2] : "bond-token";
        int bondPort = args.length > 3 ? Integer.parseInt(args[3]) : 28000;
        BondApiServer s = new BondApiServer(port, key, token, bondPort);
        System.out.println("Bond mobile API stand-in at " + s.baseUrl() + " (connect-token for key " + key
                + ", region " + REGION + " -> 127.0.0.1:" + bondPort + ")");
    }
}

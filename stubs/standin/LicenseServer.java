// Stand-in for the BYOL licence server (api.license.example): a JDK HttpServer on 127.0.0.1 that
// knows no licence, so it refuses every key sent to POST /v1/license/validate-key with 401. The app
// reaches it when the system property LICENSE_URL_OVERRIDE holds its base URL.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class LicenseServer implements AutoCloseable {
    static final String REFUSAL = "{\"valid\":false,\"message\":\"Unknown licence key\"}";

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts on 127.0.0.1 at the given port (0 picks a free one). */
    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    /** The base URL to put in LICENSE_URL_OVERRIDE. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many validation requests arrived. */
    public int requests() {
        return requests.get();
    }

    private void refuse(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            System.out.println("licence: " + ex.getRequestMethod() + " " + ex.getRequestURI()
                    + " key=" + (auth == null ? "none" : "given") + " " + body + " -> 401");
        }
        JsonReply.send(ex, 401, REFUSAL);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServer s = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 28091);
        System.out.println("Licence stand-in at " + s.baseUrl() + " (set -DLICENSE_URL_OVERRIDE=" + s.baseUrl() + ")");
    }
}

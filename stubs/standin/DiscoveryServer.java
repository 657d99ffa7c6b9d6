// Stand-in for the server-discovery service (api.discovery.example /v1/servers and
// discovery-api.example /v2/servers): a JDK HttpServer on 127.0.0.1 that answers both lists from
// fixed JSON. The app reaches it when the system property DISCOVERY_URL_OVERRIDE holds its base URL.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class DiscoveryServer implements AutoCloseable {
    public static final String SERVERS = "{\"servers\":["
            + "{\"server_name\":\"west-1\",\"host\":\"127.0.0.1\",\"port\":28000,\"region\":\"us-west-2\",\"zone\":\"a\",\"status\":\"healthy\"},"
            + "{\"server_name\":\"frankfurt-1\",\"host\":\"127.0.0.2\",\"port\":28001,\"region\":\"eu-central-1\",\"zone\":\"\",\"status\":\"healthy\"},"
            + "{\"server_name\":\"tokyo-1\",\"host\":\"127.0.0.3\",\"port\":28000,\"region\":\"ap-northeast-1\",\"zone\":\"\",\"status\":\"draining\"}]}";
    public static final String REGIONS = "{\"count\":3,\"version\":\"2\",\"regions\":["
            + "{\"region_id\":\"us-west\",\"display_name\":\"US West\",\"lat\":45.5,\"lng\":-122.6,\"healthy_count\":2,\"avg_load\":0.25,\"total_load\":0.5},"
            + "{\"region_id\":\"eu-central\",\"display_name\":\"Europe Central\",\"lat\":50.1,\"lng\":8.7,\"healthy_count\":1,\"avg_load\":0.4,\"total_load\":0.4},"
            + "{\"region_id\":\"ap-northeast\",\"display_name\":\"Asia Northeast\",\"lat\":35.7,\"lng\":139.7,\"healthy_count\":0,\"avg_load\":0,\"total_load\":0}]}";

    private final HttpServer server;

    /** Starts on 127.0.0.1 at the given port (0 picks a free one). */
    public DiscoveryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/servers", ex -> answer(ex, SERVERS));
        server.createContext("/v2/servers", ex -> answer(ex, REGIONS));
        server.start();
    }

    /** The base URL to put in DISCOVERY_URL_OVERRIDE. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        System.out.println("discovery: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        JsonReply.send(ex, 200, body);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DiscoveryServer s = new DiscoveryServer(args.length > 0 ? Integer.parseInt(args[0]) : 28090);
        System.out.println("Discovery stand-in at " + s.baseUrl() + " (set -DDISCOVERY_URL_OVERRIDE=" + s.baseUrl() + ")");
    }
}

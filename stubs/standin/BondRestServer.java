// Stand-in for the bond server's REST API (BondConfig.apiBaseURL(), https://host:28080) on
// 127.0.0.1, in plain JDK (com.sun.net.httpserver.HttpsServer) with a self-signed certificate for
// 127.0.0.1/localhost (the SDK's calls accept it through WellaRia.trustSelfSignedCerts):
//   POST   /api/egress  Bearer <API key>, {"egress_type","egress_url","stream_key","latency_ms",
//          "reorder_buffer_ms","transcode","srt_passphrase"} -> keeps it, answers the egress status
//   GET    /api/egress  Bearer <API key> -> {"active","egress_type","egress_url","bytes_pushed",
//          "packets_pushed","errors"} (401 for another key)
//   DELETE /api/egress  Bearer <API key> -> 200, egress inactive
//   POST   /api/network-test  {"scenario", "latency_ms","jitter_ms","loss_percent","path"} -> 200
//          (a known scenario id takes its preset values; "custom" takes the given ones; 400 else)
//   GET    /api/network-test  -> {"active","scenario","applied_at","uptime_seconds","config":{..}}
//   DELETE /api/network-test  -> 200, no impairment
//   GET    /api/network-test/scenarios -> {"scenarios":[{id,name,description,latency_ms,..}]}
//   GET    /api/stats -> 200
// The network-test calls carry no token (NetworkTestManager sends none), so none is asked for.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BondRestServer implements AutoCloseable {
    /** Preset impairments: id, name, description, latency ms, jitter ms, loss %. */
    static final Object[][] SCENARIOS = {
            {"lte", "LTE / 4G Mobile", "Typical LTE uplink", 50, 15, 1},
            {"3g", "3G Mobile", "Slow 3G uplink", 150, 40, 3},
            {"wifi-good", "Good WiFi", "Uncongested home WiFi", 10, 3, 0},
            {"wifi-bad", "Congested WiFi", "Busy shared WiFi", 60, 30, 5},
            {"wifi-terrible", "Terrible WiFi", "Edge of range", 200, 80, 15},
            {"satellite", "Satellite Link", "Geostationary satellite", 600, 50, 2},
            {"starlink", "Starlink LEO", "Low-earth-orbit satellite", 45, 20, 1},
            {"congested", "Network Congestion", "Overloaded backhaul", 120, 60, 8},
            {"lossy", "High Packet Loss", "Heavy random loss", 30, 10, 20},
            {"extreme", "Extreme Conditions", "Everything at once", 800, 200, 30},
    };

    private final HttpsServer server;
    private final String apiKey;

    // Egress configuration as last set.
    private boolean egressActive;
    private String egressType = "none", egressUrl = "", streamKey = "", srtPassphrase = "";
    private int latencyMs, reorderBufferMs;
    private boolean transcode;

    // Network-test impairment as last applied.
    private boolean testActive;
    private String testScenario = "none", testPath = "both";
    private int testLatency, testJitter, testLoss;
    private long appliedAt;

    /** Starts on 127.0.0.1 at [port] (0 picks a free one); egress calls need Bearer [apiKey]. */
    public BondRestServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificates.sslContext()));
        server.createContext("/api/egress", this::egress);
        server.createContext("/api/network-test", this::networkTest);
        server.createContext("/api/stats", ex -> JsonReply.send(ex, 200, "{}"));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The egress settings as kept: type, url, stream key, latency, reorder buffer, transcode. */
    public synchronized String egressConfig() {
        return egressActive ? egressType + " " + egressUrl + " key=" + streamKey + " latency=" + latencyMs
                + " reorder=" + reorderBufferMs + " transcode=" + transcode
                + (srtPassphrase.isEmpty() ? "" : " passphrase") : "none";
    }

    private synchronized void egress(HttpExchange ex) throws IOException {
        String body = body(ex);
        System.out.println("bond rest: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            JsonReply.send(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        switch (ex.getRequestMethod()) {
            case "POST":
            case "PUT":
                egressType = field(body, "egress_type", "none");
                egressUrl = field(body, "egress_url", "");
                streamKey = field(body, "stream_key", "");
                latencyMs = Integer.parseInt(field(body, "latency_ms", "500"));
                reorderBufferMs = Integer.parseInt(field(body, "reorder_buffer_ms", "3000"));
                transcode = Boolean.parseBoolean(field(body, "transcode", "false"));
                srtPassphrase = field(body, "srt_passphrase", "");
                egressActive = !"none".equals(egressType) && !egressUrl.isEmpty();
                System.out.println("bond rest: egress " + egressConfig());
                JsonReply.send(ex, 200, egressStatus());
                break;
            case "GET":
                JsonReply.send(ex, 200, egressStatus());
                break;
            case "DELETE":
                egressActive = false;
                egressType = "none";
                egressUrl = "";
                JsonReply.send(ex, 200, "{\"stopped\":true}");
                break;
            default:
                JsonReply.send(ex, 405, "{\"error\":\"method\"}");
        }
    }

    private String egressStatus() {
        return "{\"active\":" + egressActive + ",\"egress_type\":" + quote(egressType) + ",\"egress_url\":"
                + quote(egressUrl) + ",\"latency_ms\":" + latencyMs + ",\"reorder_buffer_ms\":" + reorderBufferMs
                + ",\"transcode\":" + transcode + ",\"bytes_pushed\":0,\"packets_pushed\":0,\"errors\":0}";
    }

    private synchronized void networkTest(HttpExchange ex) throws IOException {
        String body = body(ex);
        String path = ex.getRequestURI().getPath();
        System.out.println("bond rest: " + ex.getRequestMethod() + " " + path + " " + body);
        if (path.equals("/api/network-test/scenarios")) {
            StringBuilder list = new StringBuilder();
            for (Object[] s : SCENARIOS) {
                list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(quote((String) s[0]))
                        .append(",\"name\":").append(quote((String) s[1])).append(",\"description\":")
                        .append(quote((String) s[2])).append(",\"latency_ms\":").append(s[3])
                        .append(",\"jitter_ms\":").append(s[4]).append(",\"loss_percent\":").append(s[5]).append('}');
            }
            JsonReply.send(ex, 200, "{\"scenarios\":[" + list + "]}");
            return;
        }
        switch (ex.getRequestMethod()) {
            case "POST":
                String scenario = field(body, "scenario", "");
                Object[] preset = null;
                for (Object[] s : SCENARIOS) {
                    if (s[0].equals(scenario)) preset = s;
                }
                if (preset == null && !"custom".equals(scenario)) {
                    JsonReply.send(ex, 400, "{\"error\":" + quote("unknown scenario " + scenario) + "}");
                    return;
                }
                testScenario = scenario;
                testLatency = Integer.parseInt(field(body, "latency_ms", preset != null ? "" + preset[3] : "0"));
                testJitter = Integer.parseInt(field(body, "jitter_ms", preset != null ? "" + preset[4] : "0"));
                testLoss = Integer.parseInt(field(body, "loss_percent", preset != null ? "" + preset[5] : "0"));
                testPath = field(body, "path", "both");
                testActive = true;
                appliedAt = System.currentTimeMillis() / 1000;
                JsonReply.send(ex, 200, "{\"applied\":true}");
                break;
            case "GET":
                JsonReply.send(ex, 200, "{\"active\":" + testActive + ",\"scenario\":" + quote(testScenario)
                        + ",\"applied_at\":" + appliedAt + ",\"uptime_seconds\":"
                        + (testActive ? (int) (System.currentTimeMillis() / 1000 - appliedAt) : 0)
                        + ",\"config\":{\"latency_ms\":" + testLatency + ",\"jitter_ms\":" + testJitter
                        + ",\"loss_percent\":" + testLoss + ",\"path\":" + quote(testPath) + "}}");
                break;
            case "DELETE":
                testActive = false;
                testScenario = "none";
                testLatency = testJitter = testLoss = 0;
                testPath = "both";
                appliedAt = 0;
                JsonReply.send(ex, 200, "{\"cleared\":true}");
                break;
            default:
                JsonReply.send(ex, 405, "{\"error\":\"method\"}");
        }
    }

    private static final Pattern FIELD = Pattern.compile(
            "\"([a-z_]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+|true|false|null)");

    /** The value of a top-level string, number or boolean field of a flat JSON object, or [def]. */
    static String field(String json, String name, String def) {
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            if (!m.group(1).equals(name)) continue;
            if (m.group(3) != null) return m.group(3).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
            return "null".equals(m.group(2)) ? def : m.group(2);
        }
        return def;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Arguments: [https port (28080)] [API key (bond-token)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28080;
        String key = args.length > 1 ? args[1] : "bond-token";
        BondRestServer s = new BondRestServer(port, key);
        System.out.println("Bond REST stand-in at https://127.0.0.1:" + s.port() + " (egress for key " + key
                + ", network-test)");
    }
}

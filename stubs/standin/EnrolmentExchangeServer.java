// Stand-in for the MDM enrolment exchange (POST /api/evdavio/enroll/exchange): a JDK HttpServer on
// 127.0.0.1 that trades the one enrolment token it was given for an API key and refuses any other
// token with 403. Point the managed configuration at it with WELLARIA_SERVER_HOST=127.0.0.1,
// WELLARIA_SERVER_SCHEME=http and WELLARIA_API_PORT=<its port>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EnrolmentExchangeServer implements AutoCloseable {
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"\\\\]*)\"");
    private final HttpServer server;
    private final String token;
    private final String apiKey;

    /** Starts on 127.0.0.1 at the given port (0 picks a free one). */
    public EnrolmentExchangeServer(int port, String token, String apiKey) throws IOException {
        this.token = token;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/evdavio/enroll/exchange", this::exchange);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void exchange(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = TOKEN.matcher(body);
        String given = m.find() ? m.group(1) : null;
        boolean accepted = "POST".equals(ex.getRequestMethod()) && token.equals(given);
        System.out.println("enrolment: " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (accepted ? " accepted" : " refused"));
        if (accepted) {
            JsonReply.send(ex, 200, "{\"api_key\":\"" + apiKey + "\"}");
        } else {
            JsonReply.send(ex, 403, "{\"error\":\"invalid enrollment token\"}");
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Arguments: PORT TOKEN [API_KEY]. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: EnrolmentExchangeServer PORT TOKEN [API_KEY]");
            System.exit(2);
        }
        String apiKey = args.length > 2 ? args[2] : "wk_enrolled_" + args[1].hashCode();
        EnrolmentExchangeServer s = new EnrolmentExchangeServer(Integer.parseInt(args[0]), args[1], apiKey);
        System.out.println("Enrolment exchange stand-in at http://127.0.0.1:" + s.port()
                + " (token " + args[1] + " -> api_key " + apiKey + ")");
    }
}

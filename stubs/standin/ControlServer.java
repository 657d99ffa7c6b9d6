package standin;

// Stand-in for a server: the bonding server's remote-control endpoint
// (wss://HOST:PORT/api/evdavio/ws?api_key=...&device_id=...). A WebSocket server over TLS on
// 127.0.0.1 with a self-signed certificate (the app accepts it through the SDK's self-signed trust
// setting, WellaRia.trustSelfSignedCerts). It answers device.register (accepted, waiting for
// approval, or refused), revokes the registration on device.unenroll (no reply), answers app pings
// with pongs and WebSocket ping frames with pong frames, sends the requests it is given, and prints
// every message the device sends.
//
//   java standin.ControlServer PORT [--pending|--refuse] [METHOD[=PARAMS_JSON]]...
//
// e.g. `ControlServer 28443 camera.set_zoom={"level":2} stream.start`. The requests go out one after
// the other once the device is registered; each waits for its response (at most 10 s).

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class ControlServer implements Closeable {

    /** How device.register is answered: "ok", "pending" (202) or "refuse" (401). */
    public volatile String registerReply;

    private final ServerSocket serverSocket;
    private final List<String> received = new ArrayList<>();
    private final List<String> requestPaths = new ArrayList<>();
    private final List<String[]> queued = new ArrayList<>();
    private volatile Socket client;
    private volatile String registerId;
    private int nextId;
    private int closed;

    public ControlServer(int port, String registerReply) throws Exception {
        this.registerReply = registerReply;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        serverSocket = certificates.sslContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "control-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Number of WebSocket connections the device has opened so far. */
    public synchronized int connections() {
        return requestPaths.size();
    }

    /** Number of WebSocket connections that have ended so far. */
    public synchronized int disconnections() {
        return closed;
    }

    /** The request line path (with query) of each connection, in order. */
    public synchronized List<String> paths() {
        return new ArrayList<>(requestPaths);
    }

    /** Sends a request to the connected device; returns its id. */
    public String request(String method, String paramsJson) throws IOException {
        String id;
        synchronized (this) {
            id = "req-" + (++nextId);
        }
        String params = paramsJson == null || paramsJson.isEmpty() ? "{}" : paramsJson;
        send("{\"type\":\"request\",\"id\":\"" + id + "\",\"method\":\"" + method + "\",\"params\":" + params
                + ",\"timestamp\":" + System.currentTimeMillis() + "}");
        return id;
    }

    /** Sends an app-level ping; the device answers with a pong. */
    public void ping() throws IOException {
        send("{\"type\":\"ping\",\"timestamp\":" + System.currentTimeMillis() + "}");
    }

    /** Answers the waiting device.register as accepted (after a 202). */
    public void approve() throws IOException {
        send("{\"type\":\"response\",\"id\":\"" + registerId + "\",\"result\":{\"registered\":true},\"timestamp\":"
                + System.currentTimeMillis() + "}");
    }

    /** Drops the current connection without a close handshake. */
    public void drop() throws IOException {
        Socket s = client;
        if (s != null) s.close();
    }

    /**
     * Waits for a message from the device that contains [fragment] (e.g. "\"event\":\"battery.level_changed\""),
     * takes it out of the received list and returns it; null after the timeout.
     */
    public synchronized String await(String fragment, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i).contains(fragment)) return received.remove(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** The response to request [id], or null after the timeout. */
    public String awaitResponse(String id, long timeoutMs) throws InterruptedException {
        return await("\"id\":\"" + id + "\"", timeoutMs);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        Socket s = client;
        if (s != null) s.close();
    }

    // ---- connection handling ----

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> serve(socket), "control-standin-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = WebSocketFrames.readLine(in);
            String key = null;
            for (String line = WebSocketFrames.readLine(in); line != null && !line.isEmpty(); line = WebSocketFrames.readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = socket.getOutputStream();
            if (key == null || parts.length < 2 || !parts[1].startsWith("/api/evdavio/ws")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                socket.close();
                return;
            }
            WebSocketFrames.accept(out, key);
            Socket previous = client;
            client = socket;
            if (previous != null) previous.close();
            synchronized (this) {
                requestPaths.add(parts[1]);
            }
            log("device connected: " + parts[1].replaceAll("api_key=[^&]*", "api_key=<redacted>"));
            WebSocketFrames.readFrames(socket, in, this::onText);
        } catch (Exception e) {
            // connection gone
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (this) {
                closed++;
            }
            log("device disconnected");
        }
    }

    private static final Pattern FIELD = Pattern.compile("\"(type|id|method)\"\\s*:\\s*\"([^\"]*)\"");

    private void onText(String text) throws IOException {
        log("device → " + text);
        String type = null, id = null, method = null;
        Matcher m = FIELD.matcher(text);
        while (m.find()) {
            if (m.group(1).equals("type") && type == null) type = m.group(2);
            else if (m.group(1).equals("id") && id == null) id = m.group(2);
            else if (m.group(1).equals("method") && method == null) method = m.group(2);
        }
        synchronized (this) {
            received.add(text);
            notifyAll();
        }
        long now = System.currentTimeMillis();
        if ("ping".equals(type)) {
            send("{\"type\":\"pong\",\"timestamp\":" + now + "}");
        } else if ("request".equals(type) && "device.register".equals(method)) {
            registerId = id;
            String reply = registerReply;
            if ("pending".equals(reply)) {
                send("{\"type\":\"response\",\"id\":\"" + id + "\",\"error\":{\"code\":202,\"message\":\"Waiting for approval\"},\"timestamp\":" + now + "}");
            } else if ("refuse".equals(reply)) {
                send("{\"type\":\"response\",\"id\":\"" + id + "\",\"error\":{\"code\":401,\"message\":\"Invalid API key\"},\"timestamp\":" + now + "}");
            } else {
                send("{\"type\":\"response\",\"id\":\"" + id + "\",\"result\":{\"registered\":true},\"timestamp\":" + now + "}");
                sendQueued();
            }
        } else if ("request".equals(type) && "device.unenroll".equals(method)) {
            // The registration is revoked; the device ends the session itself, no reply.
            registerId = null;
        } else if ("request".equals(type)) {
            send("{\"type\":\"response\",\"id\":\"" + id + "\",\"result\":{\"success\":true},\"timestamp\":" + now + "}");
        }
    }

    /** Sends the command-line requests one after the other, each after the previous one's response. */
    private void sendQueued() {
        List<String[]> todo;
        synchronized (this) {
            todo = new ArrayList<>(queued);
            queued.clear();
        }
        if (todo.isEmpty()) return;
        Thread sender = new Thread(() -> {
            try {
                for (String[] r : todo) {
                    String id = request(r[0], r[1]);
                    log("server → " + r[0] + " " + (r[1] == null ? "{}" : r[1]));
                    String response = awaitResponse(id, 10_000);
                    log("response: " + (response == null ? "(none within 10 s)" : response));
                }
            } catch (Exception e) {
                log("sending failed: " + e);
            }
        }, "control-standin-requests");
        sender.setDaemon(true);
        sender.start();
    }

    private synchronized void send(String text) throws IOException {
        Socket s = client;
        if (s == null) throw new IOException("no device connected");
        WebSocketFrames.sendText(s, text);
    }

    private static void log(String line) {
        System.out.println("[control-standin] " + line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: ControlServer PORT [--pending|--refuse] [METHOD[=PARAMS_JSON]]...");
            System.exit(2);
        }
        String reply = "ok";
        List<String[]> requests = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--pending")) reply = "pending";
            else if (args[i].equals("--refuse")) reply = "refuse";
            else {
                int eq = args[i].indexOf('=');
                requests.add(eq < 0 ? new String[] {args[i], null} : new String[] {args[i].substring(0, eq), args[i].substring(eq + 1)});
            }
        }
        ControlServer server = new ControlServer(Integer.parseInt(args[0]), reply);
        synchronized (server) {
            server.queued.addAll(requests);
        }
        log("listening on wss://127.0.0.1:" + server.port() + "/api/evdavio/ws (register: " + reply + ", "
                + requests.size() + " request(s) queued)");
        Thread.currentThread().join();
    }
}

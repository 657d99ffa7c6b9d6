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

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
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
            String requestLine = readLine(in);
            String key = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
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
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Socket previous = client;
            client = socket;
            if (previous != null) previous.close();
            synchronized (this) {
                requestPaths.add(parts[1]);
            }
            log("device connected: " + parts[1].replaceAll("api_key=[^&]*", "api_key=<redacted>"));
            readFrames(socket, in);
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

    private void readFrames(Socket socket, InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read();
            int b1 = in.read();
            if (b0 < 0 || b1 < 0) return;
            int opcode = b0 & 0x0f;
            long length = b1 & 0x7f;
            if (length == 126) {
                byte[] l = readFully(in, 2);
                length = (l[0] & 0xffL) << 8 | (l[1] & 0xffL);
            } else if (length == 127) {
                byte[] l = readFully(in, 8);
                length = 0;
                for (byte x : l) length = length << 8 | (x & 0xff);
            }
            byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : null;
            byte[] payload = readFully(in, (int) length);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            }
            switch (opcode) {
                case 0x8: // close
                    writeFrame(socket, 0x8, payload);
                    return;
                case 0x9: // ping frame
                    writeFrame(socket, 0xA, payload);
                    break;
                case 0xA: // pong frame
                    break;
                default: // text (1) or continuation (0)
                    message.write(payload);
                    if ((b0 & 0x80) != 0) {
                        onText(message.toString("UTF-8"));
                        message.reset();
                    }
            }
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
        writeFrame(s, 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeFrame(Socket socket, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length & 0xff);
        } else {
            frame.write(127);
            for (int i = 7; i >= 0; i--) frame.write((int) ((long) payload.length >>> (8 * i)) & 0xff);
        }
        frame.write(payload);
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buffer = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buffer, off, n - off);
            if (r < 0) throw new IOException("closed");
            off += r;
        }
        return buffer;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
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

// Stand-in for the studio box (the MCRBox that pairs with the app and commands it): a plain WebSocket
// server on 127.0.0.1 (JDK sockets, RFC 6455 text, ping/pong and close frames) at ws://127.0.0.1:PORT/control.
// It accepts one device at a time whose X-Auth-Token header matches its token (else HTTP 401), answers the
// device's `device.register` request with success, answers app-level pings with pongs, keeps every message
// the device sends, and sends the requests it is given (on its command line, or by a test), printing the
// responses.
//
//   java -cp target/classes standin.StudioBoxServer PORT TOKEN [METHOD[=PARAMS_JSON] ...]
//   e.g. ... standin.StudioBoxServer 8080 secret 'stream.configure={"host":"127.0.0.1","port":9000,"stream_id":"cam1"}' stream.start stream.status
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StudioBoxServer implements AutoCloseable {
    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern METHOD = Pattern.compile("\"method\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern EVENT = Pattern.compile("\"event\"\\s*:\\s*\"([^\"]*)\"");

    private final ServerSocket server;
    private final String token;
    private final List<String> received = new ArrayList<>();
    private volatile Socket client;
    private int connections;
    private int registrations;

    /** Starts on 127.0.0.1 at the given port (0 picks a free one), accepting devices with this token. */
    public StudioBoxServer(int port, String token) throws IOException {
        this.token = token;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "studio-box-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The pairing QR text for this box. */
    public String pairingUri(String name) {
        return "evdavio://connect?host=127.0.0.1&port=" + port() + "&token=" + token + "&name=" + name;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "studio-box-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String key = null;
            String auth = null;
            String requestLine = WebSocketFrames.readLine(in);
            for (String line = WebSocketFrames.readLine(in); line != null && !line.isEmpty(); line = WebSocketFrames.readLine(in)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Sec-WebSocket-Key")) key = value;
                if (name.equalsIgnoreCase("X-Auth-Token")) auth = value;
            }
            if (key == null || !requestLine.startsWith("GET /control") || !token.equals(auth)) {
                log("refused " + requestLine + (token.equals(auth) ? "" : " (bad token)"));
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                socket.close();
                return;
            }
            WebSocketFrames.accept(out, key);
            synchronized (this) {
                client = socket;
                connections++;
                notifyAll();
            }
            log("device connected");
            WebSocketFrames.readFrames(socket, in, text -> onText(socket, text));
        } catch (Exception e) {
            // The device went away.
        } finally {
            synchronized (this) {
                if (client == socket) client = null;
                notifyAll();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onText(Socket socket, String text) throws IOException {
        String type = group(TYPE, text);
        synchronized (this) {
            received.add(text);
            notifyAll();
        }
        if ("request".equals(type) && "device.register".equals(group(METHOD, text))) {
            synchronized (this) {
                registrations++;
            }
            log("device registered");
            WebSocketFrames.sendText(socket, "{\"type\":\"response\",\"id\":\"" + group(ID, text)
                    + "\",\"result\":{\"success\":true},\"timestamp\":" + System.currentTimeMillis() + "}");
        } else if ("ping".equals(type)) {
            WebSocketFrames.sendText(socket, "{\"type\":\"pong\",\"timestamp\":" + System.currentTimeMillis() + "}");
        } else if ("response".equals(type)) {
            log("response " + text);
        } else if (!"event".equals(type) || !"battery.level_changed".equals(group(EVENT, text))) {
            log("received " + text);
        }
    }

    /** Sends a request to the connected device; returns its id. */
    public String request(String method, String paramsJson) throws IOException {
        String id = UUID.randomUUID().toString();
        Socket socket = client;
        if (socket == null) throw new IOException("no device connected");
        WebSocketFrames.sendText(socket, "{\"type\":\"request\",\"id\":\"" + id + "\",\"method\":\"" + method + "\",\"params\":"
                + (paramsJson == null || paramsJson.isEmpty() ? "{}" : paramsJson)
                + ",\"timestamp\":" + System.currentTimeMillis() + "}");
        return id;
    }

    /** Waits for the device's response to the request with this id; null on timeout. */
    public synchronized String awaitResponse(String id, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String text : received) {
                if ("response".equals(group(TYPE, text)) && id.equals(group(ID, text))) return text;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Waits until `count` devices have registered in all; false on timeout. */
    public synchronized boolean awaitRegistrations(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (registrations < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** Waits until `count` messages of this type (and event name, if given) have arrived; false on timeout. */
    public synchronized boolean awaitMessages(String type, String event, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (countMessages(type, event) < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** Waits until no device is connected; false on timeout. */
    public synchronized boolean awaitDisconnected(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (client != null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    public synchronized int countMessages(String type, String event) {
        int n = 0;
        for (String text : received) {
            if (type.equals(group(TYPE, text)) && (event == null || event.equals(group(EVENT, text)))) n++;
        }
        return n;
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized int connections() {
        return connections;
    }

    public synchronized int registrations() {
        return registrations;
    }

    /** Drops the device's connection without a close handshake, as a box restart would. */
    public void dropDevice() throws IOException {
        Socket socket = client;
        if (socket != null) socket.close();
    }

    private static String group(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static void log(String line) {
        System.out.println("[studio-box] " + line);
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropDevice();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StudioBoxServer PORT TOKEN [METHOD[=PARAMS_JSON] ...]");
            System.exit(2);
        }
        StudioBoxServer box = new StudioBoxServer(Integer.parseInt(args[0]), args[1]);
        log("listening on ws://127.0.0.1:" + box.port() + "/control; pairing QR text: " + box.pairingUri("Studio"));
        box.awaitRegistrations(1, TimeUnit.DAYS.toMillis(1));
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String method = eq < 0 ? args[i] : args[i].substring(0, eq);
            String params = eq < 0 ? "{}" : args[i].substring(eq + 1);
            String id = box.request(method, params);
            String response = box.awaitResponse(id, 10_000);
            log(method + " -> " + (response == null ? "no response" : response));
        }
        Thread.currentThread().join();
    }
}

// Stand-in for the S3/R2 direct-upload service (the control plane at `controlPlaneUrl` plus the
// presigned part URLs it hands out) that com.wellaria.sdk.S3DirectUploader talks to: a JDK
// HttpServer on 127.0.0.1. It speaks the control-plane protocol written in S3DirectUploader's doc
// comment (POST /v1/uploads, PUT of each part, POST .../complete, POST .../abort) and stores each
// completed object as a file under its root folder, at the object's key (<root>/<key>).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class S3Server implements AutoCloseable {
    private static final Pattern UPLOAD_PATH = Pattern.compile("^/v1/uploads/([^/]+)/(complete|abort|parts/(\\d+))$");
    private static final Pattern PART_PATH = Pattern.compile("^/part/([^/]+)/(\\d+)$");

    private final HttpServer server;
    private final File root;
    private final String token;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final List<String> completed = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger partPuts = new AtomicInteger();
    private volatile int failPuts;

    private static final class Upload {
        final String key;
        final String provider;
        final int parts;
        final File dir;

        Upload(String key, String provider, int parts, File dir) {
            this.key = key;
            this.provider = provider;
            this.parts = parts;
            this.dir = dir;
        }
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one); objects go under [root]. With a
     * non-null [token], control-plane calls must carry `Authorization: Bearer <token>` (else 401).
     */
    public S3Server(int port, File root, String token) throws IOException {
        this.root = root;
        this.token = token;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/uploads", this::control);
        server.createContext("/part/", this::part);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The control-plane URL to give the uploader (`controlPlaneUrl` / the screen's control URL). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The file an uploaded object landed in (it may not exist). */
    public File object(String key) {
        return new File(root, key);
    }

    /** Keys of the completed objects, in completion order. */
    public List<String> completedKeys() {
        return new ArrayList<>(completed);
    }

    /** How many part PUTs arrived (including refused ones). */
    public int partPuts() {
        return partPuts.get();
    }

    /** Answers the next [n] part PUTs with HTTP 500 (to exercise the uploader's retries). */
    public void failNextPuts(int n) {
        failPuts = n;
    }

    private void control(HttpExchange ex) throws IOException {
        String body = readBody(ex);
        String path = ex.getRequestURI().getPath();
        System.out.println("s3: " + ex.getRequestMethod() + " " + path + " " + body);
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "{\"error\":\"method\"}");
            return;
        }
        if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            answer(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        if ("/v1/uploads".equals(path) || "/v1/uploads/".equals(path)) {
            initiate(ex, body);
            return;
        }
        Matcher m = UPLOAD_PATH.matcher(path);
        Upload up = m.matches() ? uploads.get(m.group(1)) : null;
        if (up == null) {
            answer(ex, 404, "{\"error\":\"no such upload\"}");
            return;
        }
        String id = m.group(1);
        if ("complete".equals(m.group(2))) {
            complete(ex, id, up);
        } else if ("abort".equals(m.group(2))) {
            uploads.remove(id);
            deleteDir(up.dir);
            answer(ex, 200, "{\"aborted\":true}");
        } else {
            answer(ex, 200, "{\"url\":\"" + partUrl(id, Integer.parseInt(m.group(3))) + "\"}");
        }
    }

    private void initiate(HttpExchange ex, String body) throws IOException {
        String key = string(body, "key");
        int parts = (int) number(body, "parts", 1);
        if (key == null || key.isEmpty() || !safeKey(key) || parts < 1) {
            answer(ex, 400, "{\"error\":\"bad request\"}");
            return;
        }
        String id = "up-" + ids.incrementAndGet() + "-" + System.nanoTime();
        File dir = new File(new File(root, ".parts"), id);
        dir.mkdirs();
        uploads.put(id, new Upload(key, string(body, "provider"), parts, dir));
        StringBuilder sb = new StringBuilder("{\"upload_id\":\"").append(id).append("\",\"parts\":[");
        for (int n = 1; n <= parts; n++) {
            if (n > 1) sb.append(',');
            sb.append("{\"part_number\":").append(n).append(",\"url\":\"").append(partUrl(id, n)).append("\"}");
        }
        answer(ex, 200, sb.append("]}").toString());
    }

    private void complete(HttpExchange ex, String id, Upload up) throws IOException {
        File target = object(up.key);
        target.getParentFile().mkdirs();
        MessageDigest md = sha256();
        try (OutputStream out = new FileOutputStream(target)) {
            for (int n = 1; n <= up.parts; n++) {
                File part = new File(up.dir, String.valueOf(n));
                if (!part.isFile()) {
                    answer(ex, 400, "{\"error\":\"part " + n + " missing\"}");
                    return;
                }
                try (InputStream in = new FileInputStream(part)) {
                    byte[] buf = new byte[64 * 1024];
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                        md.update(buf, 0, r);
                    }
                }
            }
        }
        uploads.remove(id);
        deleteDir(up.dir);
        completed.add(up.key);
        String sha = hex(md.digest());
        System.out.println("s3: stored " + up.key + " (" + target.length() + " bytes, provider "
                + up.provider + ") at " + target.getPath());
        answer(ex, 200, "{\"sha256\":\"" + sha + "\",\"location\":\"" + up.key + "\"}");
    }

    private void part(HttpExchange ex) throws IOException {
        partPuts.incrementAndGet();
        Matcher m = PART_PATH.matcher(ex.getRequestURI().getPath());
        Upload up = m.matches() ? uploads.get(m.group(1)) : null;
        if (!"PUT".equals(ex.getRequestMethod()) || up == null) {
            readBody(ex);
            answer(ex, up == null ? 404 : 405, "");
            return;
        }
        byte[] data;
        try (InputStream in = ex.getRequestBody()) {
            data = in.readAllBytes();
        }
        synchronized (this) {
            if (failPuts > 0) {
                failPuts--;
                answer(ex, 500, "");
                return;
            }
        }
        Files.write(new File(up.dir, m.group(2)).toPath(), data);
        try {
            String etag = hex(MessageDigest.getInstance("MD5").digest(data));
            ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        answer(ex, 200, "");
    }

    private String partUrl(String id, int n) {
        return baseUrl() + "/part/" + id + "/" + n;
    }

    private static boolean safeKey(String key) {
        for (String seg : key.split("/")) {
            if (seg.equals("..") || seg.equals(".")) return false;
        }
        return !key.startsWith("/") && !key.startsWith(".parts");
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A top-level string field of a flat JSON object (the control plane's requests are flat). */
    private static String string(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static long number(String json, String name, long fallback) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : fallback;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Arguments: [PORT=28093] [ROOT=s3-objects] [TOKEN]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28093;
        File root = new File(args.length > 1 ? args[1] : "s3-objects");
        String token = args.length > 2 ? args[2] : null;
        S3Server s = new S3Server(port, root, token);
        System.out.println("S3 upload stand-in at " + s.baseUrl() + ", objects under " + root.getAbsolutePath()
                + (token == null ? " (any token)" : " (token required)"));
    }
}

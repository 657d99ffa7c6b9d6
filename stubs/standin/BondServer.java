// Stand-in for the bond server's UDP side (bonding protocol, default port 28000) on 127.0.0.1, in
// plain JDK. It speaks the 45-byte header and the payloads of the native stand-in
// (stubs/native/wellaria.c): HANDSHAKE gets HANDSHAKE_ACK (a new session, or a further path of the
// session named in the header) or HANDSHAKE_DENY [code 1]"invalid API key" when an accepted key is
// set and the key differs; KEEPALIVE gets KEEPALIVE_ACK; DATA and MEDIA_DATA payloads are appended,
// once per sequence number, to <output dir>/session-<id>.bin; PROBE gets PROBE_ACK after the last
// packet of a burst, with the rate the burst arrived at (first to last packet), also kept by the
// rate it tests (probeRates()); CLOSE gets CLOSE_ACK; closeSession() sends a session CLOSE. Each session gets
// MEDIA_FEEDBACK once a second.
// Speed-test messages (0x40-0x42) go to BondSpeedTest.
// DATA payloads that are OBUP frames (BEGIN/SEG/END) are stored as files under <output dir>/obup/<key>;
// END gets an ACK naming the missing segments, or DONE with the stored file's SHA-256.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.BitSet;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public final class BondServer implements AutoCloseable {
    public static final int HEADER_SIZE = 45;
    static final int HANDSHAKE = 0x01, HANDSHAKE_ACK = 0x02, HANDSHAKE_DENY = 0x03, DATA = 0x10,
            KEEPALIVE = 0x20, KEEPALIVE_ACK = 0x21, CLOSE = 0x30, CLOSE_ACK = 0x31,
            MEDIA_DATA = 0x70, MEDIA_FEEDBACK = 0x71, PROBE = 0x81, PROBE_ACK = 0x82;

    /** One bonded session: its paths' addresses, what arrived, and the file it goes to. */
    public static final class Session {
        public final byte[] id;
        final byte[] boosterToken;
        final File file;
        final Set<SocketAddress> paths = ConcurrentHashMap.newKeySet();
        final Set<Long> seen = new HashSet<>();
        volatile long bytes, packets, lastBytes;
        volatile boolean closed;

        Session(byte[] id, byte[] boosterToken, File file) {
            this.id = id;
            this.boosterToken = boosterToken;
            this.file = file;
        }

        public File file() { return file; }
        public long bytesReceived() { return bytes; }
        public long packetsReceived() { return packets; }
        public boolean isClosed() { return closed; }
    }

    private static final class Probe {
        int received;
        long firstNs, bytes;
    }

    private final DatagramSocket socket;
    private final File outDir;
    private final String acceptedKey;
    private volatile int denyCode = 1;
    private volatile String denyText = "invalid API key";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Probe> probes = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> probeRates = new ConcurrentHashMap<>();
    private final ScheduledExecutorService feedback = Executors.newSingleThreadScheduledExecutor();
    private final Thread receiver;
    private final BondSpeedTest speedTest;

    /**
     * Starts on 127.0.0.1 at [port] (0 picks a free one), writing received media under [outDir].
     * With a non-empty [acceptedKey] any other API key is denied.
     */
    public BondServer(int port, File outDir, String acceptedKey) throws IOException {
        this.outDir = outDir;
        this.acceptedKey = acceptedKey;
        outDir.mkdirs();
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        speedTest = new BondSpeedTest(socket);
        receiver = new Thread(this::receiveLoop, "bond-server");
        receiver.setDaemon(true);
        receiver.start();
        feedback.scheduleAtFixedRate(this::sendFeedback, 1, 1, TimeUnit.SECONDS);
    }

    public int port() { return socket.getLocalPort(); }

    /** The HANDSHAKE_DENY a wrong key gets: [code] text 0 (by default [1]"invalid API key"). */
    public void denyWith(int code, String text) { denyCode = code; denyText = text; }

    /** The speed-test side (SPEEDTEST_START / DATA / END). */
    public BondSpeedTest speedTest() { return speedTest; }

    /** The arrival rate (kbps) of the last probe burst at each tested rate, keyed by that rate (kbps). */
    public Map<Integer, Integer> probeRates() { return probeRates; }

    /** The session with this id, or null. */
    public Session session(byte[] id) { return sessions.get(hex(id)); }

    /** Ends the session from the server's side: CLOSE, with [reason] as its payload, to each of its paths. */
    public void closeSession(byte[] id, String reason) throws IOException {
        Session s = sessions.remove(hex(id));
        s.closed = true;
        byte[] pkt = packet(CLOSE, id, 0, now(), 0, reason.getBytes(StandardCharsets.UTF_8));
        for (SocketAddress a : s.paths) send(a, pkt);
    }

    private void receiveLoop() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(dp);
                handle(Arrays.copyOf(dp.getData(), dp.getLength()), dp.getSocketAddress());
            } catch (SocketException e) {
                break;
            } catch (Exception e) {
                System.out.println("bond: bad packet: " + e);
            }
        }
    }

    private void handle(byte[] p, SocketAddress from) throws IOException {
        if (p.length < HEADER_SIZE || (p[0] & 0xFF) != 0x4F || (p[1] & 0xFF) != 0x42) return;
        ByteBuffer h = ByteBuffer.wrap(p);
        int type = p[3] & 0xFF;
        byte[] sid = Arrays.copyOfRange(p, 6, 22);
        long seq = h.getLong(22);
        long ts = h.getLong(30);
        int pathId = p[38] & 0xFF;
        int len = h.getShort(39) & 0xFFFF;
        if (HEADER_SIZE + len > p.length) return;
        byte[] payload = Arrays.copyOfRange(p, HEADER_SIZE, HEADER_SIZE + len);
        Session s = sessions.get(hex(sid));
        switch (type) {
            case HANDSHAKE: handshake(sid, pathId, payload, from); break;
            case KEEPALIVE:
                if (s == null) return;
                send(from, packet(KEEPALIVE_ACK, sid, 0, ts, pathId,
                        ByteBuffer.allocate(16).putLong(s.bytes).putLong(s.packets).array()));
                break;
            case DATA:
            case MEDIA_DATA:
                if (s == null) return;
                s.paths.add(from);
                synchronized (s) {
                    if (!s.seen.add(seq)) return;
                    if (type == DATA && obup(sid, pathId, payload, from)) return;
                    try (OutputStream out = new FileOutputStream(s.file, true)) {
                        out.write(payload);
                    }
                    s.bytes += payload.length;
                    s.packets++;
                }
                break;
            case PROBE: probe(sid, pathId, payload, from); break;
            case BondSpeedTest.START:
            case BondSpeedTest.DATA:
            case BondSpeedTest.END:
                speedTest.handle(type, p, from);
                break;
            case CLOSE:
                if (s == null) return;
                s.closed = true;
                sessions.remove(hex(sid));
                System.out.println("bond: session " + hex(sid) + " closed after " + s.bytes + " bytes");
                send(from, packet(CLOSE_ACK, sid, 0, now(), pathId, new byte[0]));
                break;
            default:
                break;
        }
    }

    private void handshake(byte[] sid, int pathId, byte[] payload, SocketAddress from) throws IOException {
        int keyEnd = 0;
        while (keyEnd < Math.min(64, payload.length) && payload[keyEnd] != 0) keyEnd++;
        String key = new String(payload, 0, keyEnd, StandardCharsets.UTF_8);
        if (acceptedKey != null && !acceptedKey.isEmpty() && !acceptedKey.equals(key)) {
            System.out.println("bond: handshake denied (key " + key.length() + " chars)");
            byte[] text = denyText.getBytes(StandardCharsets.UTF_8);
            byte[] deny = ByteBuffer.allocate(2 + text.length).put((byte) denyCode).put(text).put((byte) 0).array();
            send(from, packet(HANDSHAKE_DENY, sid, 0, now(), pathId, deny));
            return;
        }
        Session s = sessions.get(hex(sid));
        if (s == null) {
            byte[] id = new byte[16];
            byte[] token = new byte[32];
            random.nextBytes(id);
            random.nextBytes(token);
            s = new Session(id, token, new File(outDir, "session-" + hex(id) + ".bin"));
            sessions.put(hex(id), s);
            System.out.println("bond: session " + hex(id) + " opened, media to " + s.file);
        }
        s.paths.add(from);
        ByteBuffer ack = ByteBuffer.allocate(50);
        ack.putLong(now()).putInt(1000).put((byte) 0).putInt(0).put((byte) pathId).put(s.boosterToken);
        send(from, packet(HANDSHAKE_ACK, s.id, 0, now(), pathId, ack.array()));
    }

    /** Probe payload: probeId u32, path u8, socket u8, kbps u32, seq u16, total u16, sendTimeUs u64. */
    private void probe(byte[] sid, int pathId, byte[] payload, SocketAddress from) throws IOException {
        if (payload.length < 14) return;
        ByteBuffer b = ByteBuffer.wrap(payload);
        int probeId = b.getInt(0);
        int seq = b.getShort(10) & 0xFFFF;
        int total = b.getShort(12) & 0xFFFF;
        Probe pr = probes.computeIfAbsent(probeId, k -> new Probe());
        // The bytes after the first packet arrived in the time from the first to the last.
        if (pr.received++ == 0) pr.firstNs = System.nanoTime();
        else pr.bytes += payload.length + HEADER_SIZE;
        if (seq == total - 1) {
            probes.remove(probeId);
            double secs = Math.max(1e-3, (System.nanoTime() - pr.firstNs) / 1e9);
            int kbps = (int) (pr.bytes * 8 / secs / 1000);
            probeRates.put(b.getInt(6), kbps);
            byte[] ack = ByteBuffer.allocate(12).putInt(probeId).putShort((short) pr.received)
                    .putShort((short) 1).putInt(kbps).array();
            send(from, packet(PROBE_ACK, sid, 0, now(), pathId, ack));
        }
    }

    /** MEDIA_FEEDBACK: receive rate, estimate and recommendation (kbps), loss, rtt, jitter, totals. */
    private void sendFeedback() {
        for (Session s : sessions.values()) {
            long bytes = s.bytes;
            int kbps = (int) ((bytes - s.lastBytes) * 8 / 1000);
            s.lastBytes = bytes;
            ByteBuffer b = ByteBuffer.allocate(49);
            b.putInt(kbps).putInt(Math.max(kbps, 8000)).putInt(Math.max(kbps, 4000)).putShort((short) 0)
                    .putShort((short) 0).putInt(0).putLong(bytes).putLong(s.packets).putLong(0).put((byte) 0)
                    .putInt(0);
            byte[] pkt = packet(MEDIA_FEEDBACK, s.id, 0, now(), 0, b.array());
            for (SocketAddress a : s.paths) {
                try {
                    send(a, pkt);
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---- OBUP file uploads (frames carried as DATA payloads; big-endian, see com.wellaria.sdk.Obup) ----

    /** One OBUP upload in progress: its announced size, segments and SHA-256, and the file it goes to. */
    private static final class ObupUpload {
        long size, segSize, totalSegs;
        byte[] sha;
        File file;
        RandomAccessFile raf;
        final BitSet received = new BitSet();
        byte[] done;
    }

    private final Map<Long, ObupUpload> obupUploads = new ConcurrentHashMap<>();
    private long obupSeq;

    /** The folder OBUP uploads are stored under: <output dir>/obup/<object key>. */
    public File obupDir() { return new File(outDir, "obup"); }

    /** Handles a DATA payload that is an OBUP frame; false when it is not one. */
    private boolean obup(byte[] sid, int pathId, byte[] f, SocketAddress from) throws IOException {
        if (f.length < 9 || f[0] != 'O' || f[1] != 'B' || f[2] != 'U' || f[3] != 'P') return false;
        ByteBuffer b = ByteBuffer.wrap(f);
        long id = b.getInt(5) & 0xFFFFFFFFL;
        switch (f[4]) {
            case 0x01: obupBegin(id, b, f); break;
            case 0x02: {
                ObupUpload u = obupUploads.get(id);
                if (u == null || u.done != null || f.length < 15) break;
                long index = b.getInt(9) & 0xFFFFFFFFL;
                int len = b.getShort(13) & 0xFFFF;
                if (index >= u.totalSegs || 15 + len > f.length) break;
                u.raf.seek(index * u.segSize);
                u.raf.write(f, 15, len);
                u.received.set((int) index);
                break;
            }
            case 0x03: {
                ObupUpload u = obupUploads.get(id);
                if (u != null) sendObup(sid, pathId, from, obupEnd(id, u));
                break;
            }
            default: break;
        }
        return true;
    }

    private void obupBegin(long id, ByteBuffer b, byte[] f) throws IOException {
        if (obupUploads.containsKey(id) || f.length < 63) return;
        ObupUpload u = new ObupUpload();
        u.size = b.getLong(9);
        u.segSize = b.getInt(17) & 0xFFFFFFFFL;
        u.totalSegs = b.getInt(21) & 0xFFFFFFFFL;
        u.sha = Arrays.copyOfRange(f, 25, 57);
        int keyLen = b.getShort(57) & 0xFFFF;
        String key = new String(f, 59, Math.min(keyLen, f.length - 59), StandardCharsets.UTF_8);
        u.file = new File(obupDir(), key);
        if (key.isEmpty() || key.contains("..") || key.startsWith("/")) u.file = new File(obupDir(), "upload-" + id + ".bin");
        u.file.getParentFile().mkdirs();
        u.raf = new RandomAccessFile(u.file, "rw");
        u.raf.setLength(u.size);
        obupUploads.put(id, u);
        System.out.println("bond: OBUP begin " + id + " " + key + " (" + u.size + " bytes, " + u.totalSegs + " segments)");
    }

    /** END: an ACK naming the missing segments, or, once all are in, DONE with the stored file's SHA-256. */
    private byte[] obupEnd(long id, ObupUpload u) throws IOException {
        if (u.done != null) return u.done;
        int missing = u.received.nextClearBit(0);
        if (missing < u.totalSegs) {
            ByteBuffer ack = ByteBuffer.allocate(18 + 8 * 100);
            ack.put(new byte[] {'O', 'B', 'U', 'P', (byte) 0x81}).putInt((int) id).putInt(missing)
                    .putInt(u.received.cardinality());
            int gaps = 0;
            int pos = ack.position();
            ack.put((byte) 0);
            for (int i = missing; i < u.totalSegs && gaps < 100; ) {
                int end = (int) Math.min(u.received.nextSetBit(i) < 0 ? u.totalSegs : u.received.nextSetBit(i), u.totalSegs) - 1;
                ack.putInt(i).putInt(end);
                gaps++;
                int next = u.received.nextClearBit(end + 1);
                if (next >= u.totalSegs) break;
                i = next;
            }
            ack.put(pos, (byte) gaps);
            return Arrays.copyOf(ack.array(), ack.position());
        }
        u.raf.close();
        byte[] sha;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(java.nio.file.Files.readAllBytes(u.file.toPath()));
            sha = md.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        boolean ok = Arrays.equals(sha, u.sha);
        byte[] detail = ("stored " + u.file.getPath()).getBytes(StandardCharsets.UTF_8);
        ByteBuffer done = ByteBuffer.allocate(44 + detail.length);
        done.put(new byte[] {'O', 'B', 'U', 'P', (byte) 0x82}).putInt((int) id).put((byte) (ok ? 0 : 1))
                .put(sha).putShort((short) detail.length).put(detail);
        u.done = done.array();
        System.out.println("bond: OBUP done " + id + " " + (ok ? "OK" : "CHECKSUM_FAIL") + " -> " + u.file);
        return u.done;
    }

    private void sendObup(byte[] sid, int pathId, SocketAddress to, byte[] frame) throws IOException {
        send(to, packet(DATA, sid, ++obupSeq, now(), pathId, frame));
    }

    static byte[] packet(int type, byte[] sid, long seq, long ts, int pathId, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE + payload.length);
        b.putShort((short) 0x4F42).put((byte) 1).put((byte) type).putShort((short) 0).put(sid, 0, 16)
                .putLong(seq).putLong(ts).put((byte) pathId).putShort((short) payload.length).putInt(0).put(payload);
        CRC32 crc = new CRC32();
        crc.update(b.array());
        b.putInt(41, (int) crc.getValue());
        return b.array();
    }

    private void send(SocketAddress to, byte[] pkt) throws IOException {
        socket.send(new DatagramPacket(pkt, pkt.length, to));
    }

    private static long now() {
        return System.currentTimeMillis() * 1000;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    @Override
    public void close() {
        feedback.shutdownNow();
        socket.close();
    }

    /** Arguments: [udpPort (28000)] [output dir (bond-received)] [accepted API key (any)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28000;
        File dir = new File(args.length > 1 ? args[1] : "bond-received");
        BondServer s = new BondServer(port, dir, args.length > 2 ? args[2] : null);
        System.out.println("Bond server stand-in on udp 127.0.0.1:" + s.port() + ", media to " + dir.getAbsolutePath());
    }
}

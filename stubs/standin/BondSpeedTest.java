// The bond server stand-in's speed-test messages (WellaRiaSpeedTest, WellaRiaParallelSpeedTest), on
// the bond server's UDP socket. The 45-byte header is the bond header; the test's session id names
// the run, its packets carry no CRC:
//   SPEEDTEST_START 0x40 [mode u8]: 'u' (upload or bidirectional) or 'd' (download) opens a run.
//   SPEEDTEST_DATA  0x41 [payload]: counted. In a 'u' run each one is echoed back as a bare header
//        (same seq and timestamp), so the client can time the round trip. In a 'd' run the server
//        sends 1400-byte DATA packets to the client until END, their timestamp in the client's clock
//        (the START's timestamp plus the time since).
//   SPEEDTEST_END   0x42: closes the run; the reply is END with {"up":Mbps,"down":Mbps,"pkts":N}.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BondSpeedTest {
    static final int START = 0x40, DATA = 0x41, END = 0x42;
    static final int HEADER_SIZE = 45;

    /** One speed-test run, by session id. */
    public static final class Run {
        public final char mode;
        final long startNs = System.nanoTime();
        final long clientTs;
        volatile long packets, bytes, downBytes;
        volatile boolean ended;
        volatile String result;

        Run(char mode, long clientTs) {
            this.mode = mode;
            this.clientTs = clientTs;
        }

        /** DATA packets that arrived from the client. */
        public long packetsReceived() { return packets; }
        /** The END reply's JSON, once the run ended. */
        public String result() { return result; }
    }

    private final DatagramSocket socket;
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    private volatile Run last;
    /** False: END closes the run but its reply is lost. */
    public volatile boolean answerEnd = true;

    BondSpeedTest(DatagramSocket socket) {
        this.socket = socket;
    }

    /** The latest run of any session, or null. */
    public Run lastRun() { return last; }

    /** The latest run of this session id, or null. */
    public Run run(byte[] sessionId) { return runs.get(BondServer.hex(sessionId)); }

    void handle(int type, byte[] p, SocketAddress from) throws IOException {
        byte[] sid = Arrays.copyOfRange(p, 6, 22);
        String key = BondServer.hex(sid);
        ByteBuffer h = ByteBuffer.wrap(p);
        Run run = runs.get(key);
        switch (type) {
            case START: {
                char mode = p.length > HEADER_SIZE ? (char) p[HEADER_SIZE] : 'u';
                Run r = new Run(mode, h.getLong(30));
                runs.put(key, r);
                last = r;
                System.out.println("bond: speed test " + key + " started, mode " + mode);
                if (mode == 'd') {
                    Thread t = new Thread(() -> download(r, sid, from), "bond-speedtest-down");
                    t.setDaemon(true);
                    t.start();
                }
                break;
            }
            case DATA:
                if (run == null || run.ended) return;
                run.packets++;
                run.bytes += p.length - HEADER_SIZE;
                if (run.mode == 'u') {
                    byte[] echo = Arrays.copyOf(p, HEADER_SIZE);
                    echo[39] = 0;
                    echo[40] = 0;
                    send(from, echo);
                    run.downBytes += echo.length;
                }
                break;
            case END: {
                if (run == null) return;
                run.ended = true;
                double secs = Math.max(1e-3, (System.nanoTime() - run.startNs) / 1e9);
                run.result = String.format(Locale.ROOT, "{\"up\":%.3f,\"down\":%.3f,\"loss\":0,\"pkts\":%d}",
                        run.bytes * 8 / secs / 1e6, run.downBytes * 8 / secs / 1e6, run.packets);
                System.out.println("bond: speed test " + key + " ended: " + run.result);
                byte[] json = run.result.getBytes(StandardCharsets.UTF_8);
                ByteBuffer reply = ByteBuffer.allocate(HEADER_SIZE + json.length);
                reply.put(p, 0, HEADER_SIZE).putShort(39, (short) json.length).position(HEADER_SIZE);
                reply.put(json);
                reply.put(3, (byte) END);
                if (answerEnd) send(from, reply.array());
                break;
            }
            default:
                break;
        }
    }

    /** Download run: bursts of ten 1400-byte DATA packets every 5 ms (about 22 Mbps) until END. */
    private void download(Run r, byte[] sid, SocketAddress to) {
        byte[] payload = new byte[1400];
        Arrays.fill(payload, (byte) 'D');
        long seq = 0;
        long deadline = r.startNs + 120_000_000_000L;
        try {
            while (!r.ended && System.nanoTime() < deadline) {
                for (int i = 0; i < 10; i++) {
                    long ts = r.clientTs + (System.nanoTime() - r.startNs) / 1000;
                    ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE + payload.length);
                    b.putShort((short) 0x4F42).put((byte) 1).put((byte) DATA).putShort((short) 0).put(sid)
                            .putLong(seq++).putLong(ts).put((byte) 1).putShort((short) payload.length).putInt(0)
                            .put(payload);
                    send(to, b.array());
                    r.downBytes += b.capacity();
                }
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            // socket closed
        }
    }

    private void send(SocketAddress to, byte[] pkt) throws IOException {
        socket.send(new DatagramPacket(pkt, pkt.length, to));
    }
}

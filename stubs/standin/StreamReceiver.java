// Stand-in for a live-stream ingest (SRT/UDP listener and RTMP server) on 127.0.0.1: it takes UDP datagrams
// (what the NativeStreamer stand-in sends for SRT and UDP) and TCP connections (what it sends for RTMP) on one
// port number, appends every byte received to a file, and counts bytes and 188-byte TS packets. No SRT or RTMP
// handshake is spoken: the NativeStreamer stand-in needs none.
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicLong;

public final class StreamReceiver implements AutoCloseable {
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final OutputStream out;
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicLong datagrams = new AtomicLong();

    /** Listens on 127.0.0.1 at the port (0 picks a free one) and writes what arrives to {@code file}. */
    public StreamReceiver(int port, String file) throws IOException {
        tcp = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress());
        out = new FileOutputStream(file);
        Thread u = new Thread(this::receiveDatagrams, "receiver-udp");
        u.setDaemon(true);
        u.start();
        Thread t = new Thread(this::acceptConnections, "receiver-tcp");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    public long getBytes() {
        return bytes.get();
    }

    public long getDatagrams() {
        return datagrams.get();
    }

    private void receiveDatagrams() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            datagrams.incrementAndGet();
            write(packet.getData(), packet.getLength());
        }
    }

    private void acceptConnections() {
        while (!tcp.isClosed()) {
            try (Socket peer = tcp.accept(); InputStream in = peer.getInputStream()) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) write(buffer, n);
            } catch (SocketException closed) {
                if (tcp.isClosed()) return;
            } catch (IOException e) {
                // Connection dropped; wait for the next one.
            }
        }
    }

    private synchronized void write(byte[] data, int length) {
        try {
            out.write(data, 0, length);
        } catch (IOException e) {
            return;
        }
        bytes.addAndGet(length);
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
        synchronized (this) {
            out.close();
        }
    }

    /** {@code java -cp target/classes standin.StreamReceiver PORT FILE}: prints the totals once a second. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        String file = args.length > 1 ? args[1] : "received.ts";
        try (StreamReceiver receiver = new StreamReceiver(port, file)) {
            System.out.println("Receiving on 127.0.0.1:" + receiver.getPort() + " (UDP and TCP) into " + file);
            while (true) {
                Thread.sleep(1000);
                long b = receiver.getBytes();
                System.out.println(b + " bytes (" + b / 188 + " TS packets), " + receiver.getDatagrams() + " datagrams");
            }
        }
    }
}

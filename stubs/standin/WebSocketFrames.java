// The WebSocket server side that the stand-ins share (RFC 6455 over JDK sockets): the HTTP upgrade's
// header lines and 101 answer, text frames out, and the frame loop in (text messages handed on, pings
// answered, a close echoed).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

final class WebSocketFrames {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private WebSocketFrames() {}

    interface TextHandler {
        void onText(String text) throws IOException;
    }

    /** One line of the HTTP upgrade request, without its line end; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    /** Answers the upgrade request that carried Sec-WebSocket-Key [key]. */
    static void accept(OutputStream out, String key) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    static void sendText(Socket socket, String text) throws IOException {
        write(socket, 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(Socket socket, int opcode, byte[] payload) throws IOException {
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

    /** Reads frames until the device closes or the stream ends; each whole text message goes to [handler]. */
    static void readFrames(Socket socket, InputStream in, TextHandler handler) throws IOException {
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
                    write(socket, 0x8, payload);
                    return;
                case 0x9: // ping frame
                    write(socket, 0xA, payload);
                    break;
                case 0xA: // pong frame
                    break;
                default: // text (1) or continuation (0)
                    message.write(payload);
                    if ((b0 & 0x80) != 0) {
                        handler.onText(message.toString(StandardCharsets.UTF_8));
                        message.reset();
                    }
            }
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
}

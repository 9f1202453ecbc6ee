/*
 * Stand-in (stubs/): the wire under the stand-in PeerConnection, since WebRTC's native transport does not load on the
 * JVM. Not part of the served org.webrtc API. One TCP connection carries length-prefixed frames: the answerer's hello
 * (the offer's ICE ufrag, so that only the peer that read the offer attaches), data channel open / message / close,
 * video frames (a media id, the size, a timestamp and the I420 planes, deflated by the sender) and pings for the round-trip time.
 * stubs/standin/LanHost.java speaks the same frames with the JDK alone.
 */
package org.webrtc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

final class TcpLink {
    static final int HELLO = 1;
    static final int OPEN = 2;
    static final int MESSAGE = 3;
    static final int CLOSE = 4;
    static final int VIDEO = 5;
    static final int PING = 6;
    static final int PONG = 7;
    private static final int MAX_FRAME = 64 << 20;

    /** What arrives on the link, in order, on its reader thread. */
    interface Listener {
        void onFrame(int type, DataInputStream body) throws IOException;

        void onClosed();
    }

    private final Socket socket;
    private final DataOutputStream out;
    private volatile boolean closed;
    volatile long bytesSent;
    volatile long bytesReceived;

    TcpLink(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(socket.getOutputStream());
    }

    String localAddress() { return socket.getLocalAddress().getHostAddress(); }

    int localPort() { return socket.getLocalPort(); }

    String remoteAddress() { return socket.getInetAddress().getHostAddress(); }

    int remotePort() { return socket.getPort(); }

    /** Reads frames on a new thread until the link closes, then tells [listener] once. */
    void start(String name, Listener listener) {
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!closed) {
                    int length = in.readInt();
                    if (length < 1 || length > MAX_FRAME) throw new IOException("frame size " + length);
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    bytesReceived += length + 4;
                    listener.onFrame(frame[0], new DataInputStream(new java.io.ByteArrayInputStream(frame, 1, length - 1)));
                }
            } catch (IOException e) {
                // The peer went away or the link was closed here.
            } finally {
                close();
                listener.onClosed();
            }
        }, name);
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one frame: [type] followed by what [body] writes. */
    boolean send(int type, FrameWriter body) {
        if (closed) return false;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream frame = new DataOutputStream(buffer);
            frame.writeByte(type);
            body.write(frame);
            synchronized (out) {
                out.writeInt(buffer.size());
                buffer.writeTo(out);
                out.flush();
            }
            bytesSent += buffer.size() + 4;
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    boolean isClosed() { return closed; }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    interface FrameWriter {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static byte[] inflate(byte[] data, int size) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] plain = new byte[size];
        try {
            int n = 0;
            while (n < size && !inflater.finished()) {
                int got = inflater.inflate(plain, n, size - n);
                if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                n += got;
            }
            if (n != size) throw new IOException("short video frame");
            return plain;
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
    }
}

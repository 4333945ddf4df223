/*
 * Plays one RTMP stream over one socket. connect performs the handshake, starts a ReadThread that
 * calls handleRxPacket for every incoming message, and sends the connect command; playAsync then
 * sends createStream and play, after which media and data messages go to the RtmpStreamWriter
 * while streaming is set. Command answers travel from the reader thread to the waiting caller
 * through the results queue, and all writes share the buffered socket stream under its lock. The
 * closed flag makes the pipe close once, whether closeStream, a stream EOF event or shutdown asks
 * first; shutdown also runs when the reader thread ends.
 */
package com.github.lormenix.simplertmp.io;

import com.github.lormenix.simplertmp.RtmpClient;
import com.github.lormenix.simplertmp.io.packets.ContentData;
import com.github.lormenix.simplertmp.io.packets.Data;
import com.github.lormenix.simplertmp.io.packets.RtmpHeader;
import com.github.lormenix.simplertmp.io.packets.RtmpPacket;
import com.github.lormenix.simplertmp.output.RtmpStreamWriter;
import com.github.lormenix.simplertmp.util.L;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RtmpClient for a URL rtmp://host[:port]/app/stream: plays one stream on one connection.
 */
public class RtmpConnection implements RtmpClient, PacketRxHandler, ThreadController {
    private static final int TIMEOUT_MS = 10000;
    private static final short STREAM_EOF = 1;
    private static final short PING_REQUEST = 6;
    private static final short PING_RESPONSE = 7;

    /**
     * Source of the host, port, app name and tcUrl; the URL later given to play may differ.
     */
    private final String url;
    private final Socket socket = new Socket();
    private OutputStream out;
    private final BlockingQueue<Data> results = new LinkedBlockingQueue<>();
    /**
     * Message stream id returned by createStream and used by play, pause and closeStream.
     */
    private int streamId;
    private RtmpStreamWriter pipe;
    /**
     * Written by callers and read by the reader thread, hence volatile; while false, media and
     * data messages are dropped.
     */
    private volatile boolean streaming;
    private volatile boolean closed;

    public RtmpConnection(String url) {
        this.url = url;
    }

    @Override
    public void connect() throws IOException {
        URI uri = URI.create(url);
        // The first path segment is the app: "/live/radio1" splits into "", "live", "radio1",
        // giving "live".
        String app = uri.getPath().split("/")[1];
        // Port 1935 is RTMP's default when the URL names none.
        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        out = new BufferedOutputStream(socket.getOutputStream());
        // Unbuffered, so readFully takes exactly the handshake bytes and leaves everything after
        // S2 on the socket for the reader thread.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // handshake: C0 C1, S0 S1, C2 (S1 sent back), S2
        byte[] handshake = new byte[1537];
        // Byte 0 is the version and the other 1536 bytes stay zero as C1; the same array then
        // receives S0 and S1, and its bytes 1 to 1536 (S1) are sent back as C2.
        handshake[0] = 3;
        out.write(handshake);
        out.flush();
        in.readFully(handshake);
        out.write(handshake, 1, 1536);
        out.flush();
        in.readFully(handshake, 0, 1536);
        // Reads block without a timeout from here on, so an idle stream does not end the reader
        // thread.
        socket.setSoTimeout(0);
        // Started before the connect command because its answer reaches call() only through
        // handleRxPacket.
        new ReadThread(socket.getInputStream(), this, this).start();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("app", app);
        parameters.put("tcUrl", "rtmp://" + uri.getAuthority() + "/" + app);
        call("connect", 1, parameters);
    }

    @Override
    public void play(String url, RtmpStreamWriter pipe) throws IOException {
        playAsync(url, pipe);
        // closed is checked while holding the pipe's lock, so a pipe closed before this point is
        // not waited for; otherwise the call returns when a notify on the pipe wakes it.
        synchronized (pipe) {
            try {
                // closePipe() sets closed before close() takes the lock
                if (!closed) {
                    pipe.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void playAsync(String url, RtmpStreamWriter pipe) throws IOException {
        // The limit 3 keeps slashes inside the stream name: "/live/a/b" gives "", "live", "a/b". A
        // null or non-rtmp URL gives an empty array and so an IllegalStateException.
        String[] path = url != null && url.startsWith("rtmp://") ? URI.create(url).getPath().split("/", 3) : new String[0];
        // Claiming the pipe under the lock lets only one play per connection pass, even when two
        // threads call at once.
        synchronized (this) {
            if (path.length < 3 || pipe == null || this.pipe != null) {
                throw new IllegalStateException("Bad URL or pipe, or play called already: " + url);
            }
            this.pipe = pipe;
        }
        // The createStream answer holds "_result", the transaction id, a null and the stream id;
        // AMF numbers decode as Double, hence Number.
        streamId = ((Number) call("createStream", 2, null).getValues().get(3)).intValue();
        // Set before play is sent so the first packets the reader receives are not dropped.
        streaming = true;
        send(command(streamId, "play", 0, null, path[2]));
    }

    @Override
    public void pause() {
        if (streaming) {
            // Cleared before the command is sent, so content already on its way is dropped.
            streaming = false;
            // The arguments are the pause flag true and a time of 0.
            send(command(streamId, "pause", 0, null, true, 0));
        }
    }

    @Override
    public void closeStream() throws IllegalStateException {
        if (pipe == null || closed) {
            throw new IllegalStateException("No stream is playing");
        }
        send(command(streamId, "closeStream", 0, null));
        // deleteStream is a connection-level command, hence message stream 0.
        send(command(0, "deleteStream", 0, null, streamId));
        closePipe();
    }

    @Override
    public void shutdown() {
        try {
            socket.close();
        } catch (IOException e) {
            L.w("Closing the socket failed", e);
        }
        // a command waiting for its answer gives up
        results.add(new Data(null, "_closed"));
        // Closing the socket makes the reader thread fail and call threadHasExited, which calls
        // shutdown again; closePipe's flag makes that second call close nothing.
        closePipe();
    }

    @Override
    public void handleRxPacket(RtmpPacket packet) {
        int type = packet.getHeader().messageType;
        try {
            // This runs on the reader thread, so the writer's work, such as decoding, happens
            // there too.
            if (packet instanceof ContentData && streaming) {
                pipe.write((ContentData) packet);
            } else if (type == RtmpHeader.DATA && streaming) {
                pipe.write((Data) packet);
            } else if (type == RtmpHeader.COMMAND) {
                // _result or _error
                if (((Data) packet).getValues().get(0).toString().startsWith("_")) {
                    results.add((Data) packet);
                }
            } else if (type == RtmpHeader.USER_CONTROL) {
                ByteBuffer body = ByteBuffer.wrap(packet.getBody());
                // The first two bytes of a User Control body give the event type.
                if (body.getShort(0) == PING_REQUEST) {
                    // Echoes the ping with only the event type changed, reusing the received
                    // header and the rest of the body.
                    send(new RtmpPacket(packet.getHeader(), body.putShort(0, PING_RESPONSE).array()));
                } else if (body.getShort(0) == STREAM_EOF && pipe != null) {
                    closePipe();
                }
            }
        } catch (IOException e) {
            L.w("Handling a packet failed", e);
        }
    }

    @Override
    public void notifyWindowAckRequired(int numReadBytes) {
        byte[] body = ByteBuffer.allocate(4).putInt(numReadBytes).array();
        // Chunk stream 2 and message stream 0 carry protocol control; the body is the 4-byte
        // big-endian byte count.
        send(new RtmpPacket(new RtmpHeader(2, RtmpHeader.ACKNOWLEDGEMENT, 0), body));
    }

    @Override
    public void threadHasExited(Thread exitedThread) {
        shutdown();
    }

    // sends a command and waits for the next answer
    private Data call(String name, int transactionId, Object argument) throws IOException {
        send(command(0, name, transactionId, argument));
        Data result;
        try {
            // Answers are taken in arrival order without checking the transaction id; none within
            // 10 seconds gives null and so an IOException.
            result = results.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Besides "_error", the "_closed" marker added by shutdown fails here.
        if (result == null || !"_result".equals(result.getValues().get(0))) {
            throw new IOException(name + " failed: " + (result == null ? null : result.getValues()));
        }
        return result;
    }

    private static Data command(int messageStreamId, Object... values) {
        // Commands go on chunk stream 3.
        return new Data(new RtmpHeader(3, RtmpHeader.COMMAND, messageStreamId), values);
    }

    private void send(RtmpPacket packet) {
        try {
            // The reader thread (pings, acknowledgements) and caller threads both send; the lock
            // keeps each packet's chunks together.
            synchronized (out) {
                // 128 is the protocol's default chunk size, and no Set Chunk Size is sent, so the
                // server reads chunks of that size.
                packet.writeTo(out, 128);
                out.flush();
            }
        } catch (IOException e) {
            L.w("Sending failed", e);
        }
    }

    private void closePipe() {
        // Cleared first so the reader stops writing to the pipe even when the pipe is already
        // closed.
        streaming = false;
        synchronized (this) {
            // Lets pipe.close() run once; any later caller returns here.
            if (closed) {
                return;
            }
            closed = true;
        }
        if (pipe != null) {
            pipe.close();
        }
    }
}

/*
 * Reassembles RTMP messages from the interleaved chunks of an input stream and passes each
 * finished packet to a PacketRxHandler on this thread. readPacket reads a chunk header through
 * RtmpHeader.readHeader, appends that chunk's bytes to the partial body kept for its chunk stream,
 * and returns once a body reaches the header's length. run loops over readPacket and sends window
 * acknowledgements from a byte count kept by the stream wrapper. After the first read or handling
 * error it reports its end to the ThreadController.
 */
package com.github.lormenix.simplertmp.io;

import com.github.lormenix.simplertmp.io.packets.RtmpHeader;
import com.github.lormenix.simplertmp.io.packets.RtmpPacket;
import com.github.lormenix.simplertmp.util.L;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads chunks, joins them into packets and hands these to the handler.
 */
public class ReadThread extends Thread {
    private final DataInputStream in;
    private final PacketRxHandler handler;
    private final ThreadController controller;
    /**
     * Last header per chunk stream id; readHeader updates these in place, so formats 1 to 3 can
     * inherit their fields.
     */
    private final Map<Integer, RtmpHeader> lastHeaders = new HashMap<>();
    /**
     * Partial bodies keyed by chunk stream id; a key is present only while a message on that
     * stream is unfinished, which tells readHeader whether a format 3 chunk continues it.
     */
    private final Map<Integer, ByteArrayOutputStream> messages = new HashMap<>();
    /**
     * 128 until the peer sends Set Chunk Size.
     */
    private int chunkSize = 128;
    private int windowSize;
    private int bytesRead;
    private int bytesAcknowledged;

    public ReadThread(InputStream in, PacketRxHandler handler, ThreadController controller) {
        // Counts bytes as the BufferedInputStream pulls them from the socket, so bytesRead can run
        // ahead of what readPacket has parsed; end of stream (-1) adds nothing.
        this.in = new DataInputStream(new BufferedInputStream(new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                bytesRead += Math.max(n, 0);
                return n;
            }
        }));
        this.handler = handler;
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            while (true) {
                handler.handleRxPacket(readPacket());
                // Example: with a window of 2,500,000 and nothing acknowledged yet, the first
                // packet that brings bytesRead to 2,500,000 or more triggers an acknowledgement of
                // that total.
                if (windowSize > 0 && bytesRead - bytesAcknowledged >= windowSize) {
                    bytesAcknowledged = bytesRead;
                    handler.notifyWindowAckRequired(bytesRead);
                }
            }
        } catch (IOException | RuntimeException e) {
            L.d("RTMP connection ended: " + e);
        }
        controller.threadHasExited(this);
    }

    RtmpPacket readPacket() throws IOException {
        while (true) {
            RtmpHeader header = RtmpHeader.readHeader(in, lastHeaders, messages.keySet());
            ByteArrayOutputStream body = messages.computeIfAbsent(header.chunkStreamId, id -> new ByteArrayOutputStream());
            // Each chunk holds at most chunkSize bytes of what is still missing: a 150-byte
            // message at chunk size 100 arrives as 100 then 50 bytes. A zero-length message reads
            // an empty chunk and completes at once.
            byte[] chunk = new byte[Math.min(chunkSize, header.packetLength - body.size())];
            in.readFully(chunk);
            body.write(chunk);
            if (body.size() == header.packetLength) {
                messages.remove(header.chunkStreamId);
                // copy() detaches the packet from the header in lastHeaders, which the next chunk
                // on this stream overwrites.
                RtmpPacket packet = RtmpPacket.create(header.copy(), body.toByteArray());
                // The new chunk size applies to chunks read after this message.
                if (header.messageType == RtmpHeader.SET_CHUNK_SIZE) {
                    chunkSize = ByteBuffer.wrap(packet.getBody()).getInt();
                } else if (header.messageType == RtmpHeader.WINDOW_ACK_SIZE) {
                    windowSize = ByteBuffer.wrap(packet.getBody()).getInt();
                }
                return packet;
            }
        }
    }
}

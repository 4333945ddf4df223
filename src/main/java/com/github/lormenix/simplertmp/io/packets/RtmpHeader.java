/*
 * Parses and writes RTMP chunk headers and holds the message fields they carry. readHeader keeps
 * one RtmpHeader per chunk stream in a map the caller supplies and updates it in place, so
 * compressed formats inherit length, type, stream id and timestamp delta from the previous chunk.
 * Callers copy it when they need a value that later chunks will not change. writeTo emits the full
 * format 0 header.
 */
package com.github.lormenix.simplertmp.io.packets;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

/**
 * RTMP chunk header: the chunk stream and the message that it carries.
 */
public class RtmpHeader {
    public static final int SET_CHUNK_SIZE = 1;
    public static final int ACKNOWLEDGEMENT = 3;
    public static final int USER_CONTROL = 4;
    public static final int WINDOW_ACK_SIZE = 5;
    public static final int AUDIO = 8;
    public static final int VIDEO = 9;
    public static final int DATA = 18;
    public static final int COMMAND = 20;

    public int chunkStreamId;
    /**
     * Absolute time built by summing deltas; timestampDelta keeps the last delta, reused by format
     * 3 chunks that start a message.
     */
    public int timestamp;
    public int timestampDelta;
    public int packetLength;
    public int messageType;
    public int messageStreamId;
    /**
     * Set when the 24-bit time field held 0xFFFFFF; format 3 chunks on that stream then carry 4
     * extra time bytes, which are read and skipped.
     */
    private boolean extendedTimestamp;

    public RtmpHeader(int chunkStreamId, int messageType, int messageStreamId) {
        this.chunkStreamId = chunkStreamId;
        this.messageType = messageType;
        this.messageStreamId = messageStreamId;
    }

    public RtmpHeader copy() {
        // Copies the fields packet consumers read; timestampDelta and extendedTimestamp stay at
        // their defaults.
        RtmpHeader copy = new RtmpHeader(chunkStreamId, messageType, messageStreamId);
        copy.timestamp = timestamp;
        copy.packetLength = packetLength;
        return copy;
    }

    /**
     * Reads a chunk header (format 0-3) into its chunk stream's last header, from which formats
     * 1-3 take the rest. A format 3 chunk on a stream not in inMessage starts a new message.
     */
    public static RtmpHeader readHeader(DataInputStream in, Map<Integer, RtmpHeader> lastHeaders,
            Set<Integer> inMessage) throws IOException {
        int first = in.readUnsignedByte();
        // The top two bits give the format, the low six the chunk stream id.
        int format = first >> 6;
        int id = first & 0x3F;
        if (id < 2) {
            // Ids 0 and 1 mean the id follows in one or two bytes: 0x00 then 6 gives 64 + 6 = 70;
            // 0x01 then 6, 1 gives 64 + 6 + 256 = 326.
            id = 64 + in.readUnsignedByte() + (id == 1 ? in.readUnsignedByte() * 256 : 0);
        }
        RtmpHeader header = lastHeaders.computeIfAbsent(id, key -> new RtmpHeader(key, 0, 0));
        if (format < 3) {
            int time = read24(in);
            // Formats 0 and 1 carry length and type; format 2 carries only the time delta.
            if (format < 2) {
                header.packetLength = read24(in);
                header.messageType = in.readUnsignedByte();
            }
            if (format == 0) {
                // The message stream id is little-endian, unlike the other fields.
                header.messageStreamId = Integer.reverseBytes(in.readInt());
            }
            header.extendedTimestamp = time == 0xFFFFFF;
            // Example: FF FF FF followed by 01 00 00 00 gives 16777216.
            header.timestampDelta = header.extendedTimestamp ? in.readInt() : time;
            // Format 0 holds an absolute time, formats 1 and 2 a delta: a delta of 20 on a stream
            // at 5 gives 25.
            header.timestamp = header.timestampDelta + (format == 0 ? 0 : header.timestamp);
        } else {
            if (header.extendedTimestamp) {
                in.readInt();
            }
            // A format 3 chunk continuing a message keeps its timestamp; one starting a new
            // message adds the last delta again, so 25 with delta 20 becomes 45.
            if (!inMessage.contains(id)) {
                header.timestamp += header.timestampDelta;
            }
        }
        return header;
    }

    private static int read24(DataInputStream in) throws IOException {
        // Big-endian 24-bit value.
        return in.readUnsignedShort() << 8 | in.readUnsignedByte();
    }

    // in format 0
    public void writeTo(OutputStream out) throws IOException {
        // The first byte is the chunk stream id with format bits 00, so it fits ids that take one
        // byte, and write keeps the low 8 bits of each int. Example: chunk stream 3, time 0,
        // length 300, type 20 give 03 00 00 00 00 01 2C 14, then the stream id low byte first.
        int[] bytes = {chunkStreamId, timestamp >> 16, timestamp >> 8, timestamp,
                packetLength >> 16, packetLength >> 8, packetLength, messageType,
                messageStreamId, messageStreamId >> 8, messageStreamId >> 16, messageStreamId >> 24};
        for (int b : bytes) {
            out.write(b);
        }
    }
}

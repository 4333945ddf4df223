/*
 * Base RTMP message: create picks the class for an incoming message type and fills it through the
 * overridable read, and writeTo splits an outgoing body into chunks. Subclasses may override
 * getBody to build the body from their fields, which writeTo calls before writing anything.
 */
package com.github.lormenix.simplertmp.io.packets;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An RTMP message with its header; a control message keeps its body as it is.
 */
public class RtmpPacket {
    protected final RtmpHeader header;
    protected byte[] body;

    public RtmpPacket(RtmpHeader header, byte[] body) {
        this.header = header;
        this.body = body;
    }

    public RtmpHeader getHeader() {
        return header;
    }

    public byte[] getBody() throws IOException {
        return body;
    }

    /**
     * Subclasses parse the body here; the base class keeps it raw.
     */
    protected RtmpPacket read(byte[] body) throws IOException {
        this.body = body;
        return this;
    }

    public static RtmpPacket create(RtmpHeader header, byte[] body) throws IOException {
        switch (header.messageType) {
            case RtmpHeader.AUDIO:
                return new Audio(header).read(body);
            case RtmpHeader.VIDEO:
                return new Video(header).read(body);
            case RtmpHeader.DATA:
            case RtmpHeader.COMMAND:
                return new Data(header).read(body);
            default:
                return new RtmpPacket(header, body);
        }
    }

    // a format 0 header, then chunks with format 3 headers between them
    public void writeTo(OutputStream out, int chunkSize) throws IOException {
        byte[] body = getBody();
        // Set from the encoded body so the header states the length actually written.
        header.packetLength = body.length;
        header.writeTo(out);
        // Example: a 300-byte body on chunk stream 3 with chunk size 128 goes out as the header,
        // 128 bytes, C3, 128 bytes, C3, 44 bytes.
        for (int i = 0; i < body.length; i += chunkSize) {
            if (i > 0) {
                out.write(0xC0 | header.chunkStreamId);
            }
            out.write(body, i, Math.min(chunkSize, body.length - i));
        }
    }
}

package com.github.lormenix.simplertmp.io.packets;

/**
 * The body of an audio or video message, as the server sent it.
 */
public class ContentData extends RtmpPacket {

    public ContentData(RtmpHeader header) {
        super(header, null);
    }

    public byte[] getData() {
        return body;
    }
}

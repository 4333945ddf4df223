/*
 * Video content packet, built entirely by ContentData from its header.
 */
package com.github.lormenix.simplertmp.io.packets;

public class Video extends ContentData {

    public Video(RtmpHeader header) {
        super(header);
    }
}

/*
 * Audio content packet, built entirely by ContentData from its header.
 */
package com.github.lormenix.simplertmp.io.packets;

public class Audio extends ContentData {

    public Audio(RtmpHeader header) {
        super(header);
    }
}

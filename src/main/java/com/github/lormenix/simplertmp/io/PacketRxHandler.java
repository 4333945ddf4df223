package com.github.lormenix.simplertmp.io;

import com.github.lormenix.simplertmp.io.packets.RtmpPacket;

/**
 * Interface used to pass received packets to the handler
 */
public interface PacketRxHandler {
    public void handleRxPacket(RtmpPacket rtmpPacket);

    public void notifyWindowAckRequired(final int numReadBytes);
}

package com.github.lormenix.simplertmp.output;

import com.github.lormenix.simplertmp.io.packets.ContentData;
import com.github.lormenix.simplertmp.io.packets.Data;

import java.io.IOException;

/**
 * RtmpStreamWriter - sink used by the RTMP client for incoming RTMP streams.
 * 
 * RTMP Client simply passes incoming ContentData objects to the write methods
 */
public abstract class RtmpStreamWriter {

    /**
     * Instruct the stream "wrapper" that it is being ordered to go down
     */
    public void close() {
        synchronized (this) {
            notifyAll();
        }
    }
    
    /**
     * Write a ContentData RTMP Packet to the pipe
     * 
     * @param output the ContentData packet 
     * @throws IOException if an I/O error occurs
     */
    public abstract void write(ContentData output) throws IOException;
    
    /**
     * Write the incoming ActionScript object to the pipe
     * 
     * @param metadata the incoming ActionScript object
     * @throws IOException if an I/O error occurs
     */
    public abstract void write(Data metadata) throws IOException;
}

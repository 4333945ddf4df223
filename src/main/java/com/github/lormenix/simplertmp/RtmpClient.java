package com.github.lormenix.simplertmp;

import com.github.lormenix.simplertmp.output.RtmpStreamWriter;

import java.io.IOException;

/**
 * RTMP client: connects to a server and plays a stream into an RtmpStreamWriter.
 */
public interface RtmpClient {

    /**
     * Connect to the server
     *  
     * @throws IOException if an I/O error occurs 
     */
    void connect() throws IOException;
    
    /**
     * Initiate playback of the stream specified at the given URL.
     * 
     * @param url the URL of the stream to play 
     * @param pipe the RtmpStreamWriter implementation. The RTMP client writes data to this pipe using 
     *  its write(ContentData) method 
     * @throws java.lang.IllegalStateException if the URL / pipe is invalid, or if play is already called previously on the instance. 
     * @throws java.io.IOException if the pipe cannot be initialized 
     */
    void play(String url, RtmpStreamWriter pipe) throws IllegalStateException, IOException;

    /**
     * Initiate playback of the stream specified at the given URL asynchronously.
     * @see #play(java.lang.String, com.github.lormenix.simplertmp.output.RtmpStreamWriter) 
     * @param url the url
     * @param pipe the RtmpStreamWriter implementation. The RTMP client writes data to this pipe using its write(ContentData) method 
     * @throws java.lang.IllegalStateException if the URL / pipe is invalid, or if play is already called previously on the instance. 
     * @throws java.io.IOException if the pipe cannot be initialized
     */
    void playAsync(String url, RtmpStreamWriter pipe) throws IllegalStateException, IOException;
    
    /**
     * Pause the current stream if it is playing.
     */
    void pause();
    
    /**
     * Closes a stream for playing. 
     *  
     * @throws IllegalStateException if an exception occurs
     */
    void closeStream() throws IllegalStateException;
    
    /**
     * Shutdown the client
     */
    void shutdown();
}

/*
 * Tests RtmpConnection against a local ffmpeg process serving a sine tone as AAC over RTMP, plus
 * one ReadThread test on fixed bytes. A recorder writer collects each content message as its first
 * two bytes in hex and each data message as its value list, and await polls until enough entries
 * arrive. The tests cover metadata and AAC order, pause, a blocking play ended by another thread,
 * failures with no server or bad arguments, and chunk reassembly with interleaved streams and
 * compressed headers.
 */
package com.github.lormenix.simplertmp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.lormenix.simplertmp.io.packets.ContentData;
import com.github.lormenix.simplertmp.io.packets.Data;
import com.github.lormenix.simplertmp.io.packets.RtmpPacket;
import com.github.lormenix.simplertmp.output.RtmpStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class RtmpConnectionTest {

    /** ffmpeg as a one-client RTMP server on a free port: a tone as 64 kbit/s AAC. */
    public static class FfmpegServer implements AutoCloseable {
        public final String url;
        private final Process process;

        public FfmpegServer() throws Exception {
            // A port found free by binding port 0, then released for ffmpeg to listen on.
            try (ServerSocket socket = new ServerSocket(0)) {
                url = "rtmp://127.0.0.1:" + socket.getLocalPort() + "/live/radio1";
            }
            process = new ProcessBuilder("ffmpeg", "-v", "quiet", "-nostdin", "-re", "-f", "lavfi", "-i", "sine",
                    "-c:a", "aac", "-b:a", "64k", "-f", "flv", "-listen", "1", "-tcp_nodelay", "1", url).start();
            // Gives ffmpeg time to start listening before the client connects.
            Thread.sleep(1000);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /**
     * Vector because the reader thread adds entries while the test thread reads them.
     */
    private final List<Object> written = new Vector<>();
    private final RtmpStreamWriter recorder = new RtmpStreamWriter() {
        @Override
        public void write(ContentData output) {
            written.add(String.format("%02X%02X", output.getData()[0], output.getData()[1]));
        }

        @Override
        public void write(Data metadata) {
            written.add(metadata.getValues());
        }
    };

    private void await(int count) throws InterruptedException {
        // Polls for up to 100 × 100 ms and returns early once count entries exist; the assertions
        // that follow check the contents.
        for (int i = 0; i < 100 && written.size() < count; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void playAsyncWritesMetadataAacConfigAndFramesUntilPaused() throws Exception {
        try (FfmpegServer server = new FfmpegServer()) {
            RtmpConnection client = new RtmpConnection(server.url);
            client.connect();
            client.playAsync(server.url, recorder);
            await(4);
            // The first entry is the metadata; its third value is the map, and AMF numbers decode
            // as Double.
            assertEquals(44100.0, ((Map<?, ?>) ((List<?>) written.get(0)).get(2)).get("audiosamplerate"));
            // AF00 is the AAC config, AF01 the first raw frame.
            assertEquals("AF00 AF01", written.get(1) + " " + written.get(2));
            assertThrows(IllegalStateException.class, () -> client.playAsync(server.url, recorder));
            client.pause();
            // Lets messages already in flight arrive before counting.
            Thread.sleep(200);
            int count = written.size();
            Thread.sleep(1000);
            assertEquals(count, written.size());
            client.shutdown();
        }
    }

    @Test
    public void playReturnsWhenAnotherThreadClosesTheStream() throws Exception {
        try (FfmpegServer server = new FfmpegServer()) {
            RtmpConnection client = new RtmpConnection(server.url);
            client.connect();
            new Thread(() -> {
                try {
                    // closeStream comes only after three writes, which happen while play waits.
                    await(3);
                    client.closeStream();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }).start();
            // Blocks until the other thread's closeStream closes the pipe.
            client.play(server.url, recorder);
            assertTrue(written.size() >= 3);
            // closed is set now, so a second close is refused.
            assertThrows(IllegalStateException.class, client::closeStream);
            client.shutdown();
        }
    }

    @Test
    public void connectWithNoServerAndPlayWithABadUrlOrPipeFail() {
        RtmpConnection client = new RtmpConnection("rtmp://127.0.0.1:1/live/radio1");
        // Nothing listens on port 1, so the connection attempt fails.
        assertThrows(IOException.class, client::connect);
        // The URL check throws before anything is sent.
        assertThrows(IllegalStateException.class, () -> client.play("http://127.0.0.1/live/radio1", recorder));
        assertThrows(IllegalStateException.class, () -> client.playAsync("rtmp://127.0.0.1/live/radio1", null));
    }

    @Test
    public void readsMessagesSplitOverInterleavedChunkStreams() throws Exception {
        int[] chunks = { // -n: n zeros
            0x02, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 100, // Set Chunk Size 100
            0x04, 0xFF, 0xFF, 0xFF, 0, 0, 150, 8, 1, 0, 0, 0, 1, 0, 0, 0, -100, // audio, extended time
            0x00, 6, 0, 0, 5, 0, 0, 2, 9, 1, 0, 0, 0, 7, 7, // video on chunk stream 70
            0xC4, 1, 0, 0, 0, -50, // the rest of the audio
            0x80, 6, 0, 0, 20, 8, 8, 0xC0, 6, 9, 9, // format 2 and 3: video, delta 20
            0x40, 6, 0, 0, 5, 0, 0, 3, 8, 1, 2, 3}; // format 1: audio, delta 5
        byte[] bytes = new byte[256];
        int length = 0;
        for (int b : chunks) {
            // A negative entry -n advances length by n, leaving zeros from the array's initial
            // values; any other entry stores one byte.
            length += Math.max(-b, 1);
            bytes[length - 1] = (byte) Math.max(b, 0);
        }
        // readPacket is called directly, so the null handler and controller are never used.
        ReadThread reader = new ReadThread(new ByteArrayInputStream(bytes, 0, length), null, null);
        String packets = "";
        for (int i = 0; i < 6; i++) {
            RtmpPacket packet = reader.readPacket();
            packets += " " + packet.getClass().getSimpleName() + packet.getHeader().timestamp + "/" + packet.getBody().length;
        }
        // The 150-byte audio comes as 100 then 50 bytes after the chunk size drops to 100, keeping
        // its extended time 0x01000000; the video times go 5, 25, 45 by deltas, and the format 1
        // audio adds 5 to reach 50.
        assertEquals(" RtmpPacket0/4 Video5/2 Audio16777216/150 Video25/2 Video45/2 Audio50/3", packets);
    }
}

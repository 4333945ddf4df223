package com.github.lormenix.simplertmp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.lormenix.simplertmp.FfmpegServer;
import com.github.lormenix.simplertmp.io.packets.Audio;
import com.github.lormenix.simplertmp.io.packets.ContentData;
import com.github.lormenix.simplertmp.io.packets.Data;
import com.github.lormenix.simplertmp.io.packets.RtmpPacket;
import com.github.lormenix.simplertmp.io.packets.Video;
import com.github.lormenix.simplertmp.output.RtmpStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RtmpConnectionTest {

    /** Keeps what the client writes: Data as it is, content as its bytes. */
    static class Recorder extends RtmpStreamWriter {
        final List<Object> written = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void write(ContentData output) {
            written.add(output.getData());
        }

        @Override
        public void write(Data metadata) {
            written.add(metadata);
        }

        void await(int count) throws InterruptedException {
            for (int i = 0; i < 100 && written.size() < count; i++) {
                Thread.sleep(100);
            }
            assertTrue(written.size() >= count);
        }
    }

    @Test
    public void playAsyncWritesMetadataAacConfigAndFramesUntilPaused() throws Exception {
        try (FfmpegServer server = new FfmpegServer()) {
            RtmpConnection client = new RtmpConnection(server.url);
            client.connect();
            Recorder recorder = new Recorder();
            client.playAsync(server.url, recorder);
            recorder.await(4);
            Map<?, ?> metadata = (Map<?, ?>) ((Data) recorder.written.get(0)).getValues().get(2);
            assertEquals(44100.0, metadata.get("audiosamplerate"));
            assertEquals((byte) 0xAF, ((byte[]) recorder.written.get(1))[0]);
            assertEquals(0, ((byte[]) recorder.written.get(1))[1]);
            assertEquals(1, ((byte[]) recorder.written.get(2))[1]);
            assertThrows(IllegalStateException.class, () -> client.playAsync(server.url, new Recorder()));
            client.pause();
            Thread.sleep(200);
            int written = recorder.written.size();
            Thread.sleep(1000);
            assertEquals(written, recorder.written.size());
            client.shutdown();
        }
    }

    @Test
    public void playReturnsWhenAnotherThreadClosesTheStream() throws Exception {
        try (FfmpegServer server = new FfmpegServer()) {
            RtmpConnection client = new RtmpConnection(server.url);
            client.connect();
            Recorder recorder = new Recorder();
            new Thread(() -> {
                try {
                    recorder.await(3);
                } catch (InterruptedException e) {
                    return;
                }
                client.closeStream();
            }).start();
            client.play(server.url, recorder);
            assertTrue(recorder.written.size() >= 3);
            assertThrows(IllegalStateException.class, client::closeStream);
            client.shutdown();
        }
    }

    @Test
    public void connectWithNoServerAndPlayWithABadUrlOrPipeFail() throws Exception {
        RtmpConnection client = new RtmpConnection("rtmp://127.0.0.1:1/live/radio1");
        assertThrows(IOException.class, client::connect);
        assertThrows(IllegalStateException.class, () -> client.play("http://127.0.0.1/live/radio1", new Recorder()));
        assertThrows(IllegalStateException.class, () -> client.playAsync("rtmp://127.0.0.1/live", new Recorder()));
        assertThrows(IllegalStateException.class, () -> client.playAsync("rtmp://127.0.0.1/live/radio1", null));
    }

    @Test
    public void readsMessagesSplitOverInterleavedChunkStreams() throws Exception {
        byte[] bytes = new byte[256];
        int[] chunks = {
            // Set Chunk Size 100 on chunk stream 2
            0x02, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 100,
            // audio of 150 bytes on chunk stream 4, extended timestamp 0x01000000: 100 bytes
            0x04, 0xFF, 0xFF, 0xFF, 0, 0, 150, 8, 1, 0, 0, 0, 1, 0, 0, 0, -100,
            // video of 2 bytes on chunk stream 70 (a two-byte id), timestamp 5
            0x00, 6, 0, 0, 5, 0, 0, 2, 9, 1, 0, 0, 0, 7, 7,
            // format 3: the rest of the audio, its extended timestamp repeated
            0xC4, 1, 0, 0, 0, -50,
            // format 2: video, delta 20; format 3: video, the same delta; format 1: audio, delta 5
            0x80, 6, 0, 0, 20, 8, 8, 0xC0, 6, 9, 9, 0x40, 6, 0, 0, 5, 0, 0, 3, 8, 1, 2, 3};
        int length = 0;
        for (int b : chunks) {
            length += b < 0 ? -b : 1; // a negative number stands for that many zeros
            bytes[length - 1] = (byte) Math.max(b, 0);
        }
        ReadThread reader = new ReadThread(new ByteArrayInputStream(bytes, 0, length), null, null);
        assertEquals(100, reader.readPacket().getBody()[3]);
        assertPacket(reader.readPacket(), Video.class, 5, 2);
        assertPacket(reader.readPacket(), Audio.class, 0x01000000, 150);
        assertPacket(reader.readPacket(), Video.class, 25, 2);
        assertPacket(reader.readPacket(), Video.class, 45, 2);
        assertPacket(reader.readPacket(), Audio.class, 50, 3);
    }

    private static void assertPacket(RtmpPacket packet, Class<?> type, int timestamp, int length) {
        assertEquals(type, packet.getClass());
        assertEquals(timestamp, packet.getHeader().timestamp);
        assertEquals(length, ((ContentData) packet).getData().length);
    }
}

/*
 * Decodes and plays AAC audio received through RtmpStreamWriter. Metadata sets the sample rate and
 * channel count; an AAC config message then rebuilds the MediaCodec decoder and the AudioTrack
 * with those values, and each later raw frame is fed to the decoder with all ready PCM output
 * written to the track. When RtmpConnection drives it, the write calls run on its reader thread.
 * The methods are synchronized, so close cannot release the decoder during a write.
 */
package net.dratatro.rpt.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.github.lormenix.simplertmp.io.packets.Audio;
import com.github.lormenix.simplertmp.io.packets.ContentData;
import com.github.lormenix.simplertmp.io.packets.Data;
import com.github.lormenix.simplertmp.output.RtmpStreamWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Plays a stream's AAC audio: a MediaCodec decodes it and an AudioTrack plays it.
 */
public class AacStreamWriter extends RtmpStreamWriter {
    /**
     * Defaults until metadata says otherwise; they are read when a config message arrives, so
     * metadata must come before it to take effect.
     */
    private int sampleRate = 44100;
    private boolean stereo = true;
    private MediaCodec decoder;
    private AudioTrack track;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    @Override
    public synchronized void write(Data metadata) {
        for (Object value : metadata.getValues()) {
            if (value instanceof Map) {
                Object rate = ((Map<?, ?>) value).get("audiosamplerate");
                // A missing or non-numeric rate keeps the current value; stereo stays on unless
                // the metadata says false.
                sampleRate = rate instanceof Number ? ((Number) rate).intValue() : sampleRate;
                stereo = !Boolean.FALSE.equals(((Map<?, ?>) value).get("stereo"));
            }
        }
    }

    @Override
    public synchronized void write(ContentData content) throws IOException {
        byte[] data = content.getData();
        // AAC: AF 00 + the decoder's config, AF 01 + a raw frame
        if (!(content instanceof Audio) || data.length < 2 || (data[0] & 0xF0) != 0xA0) {
            return;
        }
        if (data[1] == 0) {
            // Releases the previous decoder and track, so a repeated config restarts playback with
            // the current settings.
            release();
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, stereo ? 2 : 1);
            // csd-0 gets the decoder config that follows the two tag bytes.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(data, 2, data.length - 2).slice());
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            decoder.configure(format, null, null, 0);
            decoder.start();
            int channels = stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int size = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
        } else if (decoder != null) {
            // Waits up to 10 ms (the timeout is in microseconds); if no input buffer frees up, the
            // frame is dropped.
            int input = decoder.dequeueInputBuffer(10000);
            if (input >= 0) {
                decoder.getInputBuffer(input).put(data, 2, data.length - 2);
                // Presentation time 0 and no flags; the track plays PCM in arrival order.
                decoder.queueInputBuffer(input, 0, data.length - 2, 0, 0);
            }
            // Drains all output ready now (timeout 0); negative codes such as a format change are
            // skipped until INFO_TRY_AGAIN_LATER.
            for (int output; (output = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                if (output >= 0) {
                    byte[] pcm = new byte[info.size];
                    decoder.getOutputBuffer(output).position(info.offset).get(pcm);
                    // In stream mode write blocks until the PCM is queued, which paces the calling
                    // thread.
                    track.write(pcm, 0, pcm.length);
                    decoder.releaseOutputBuffer(output, false);
                }
            }
        }
    }

    private void release() {
        if (decoder != null) {
            decoder.release();
            // The track is created together with the decoder, so it exists whenever decoder does.
            track.release();
            decoder = null;
        }
    }

    @Override
    public synchronized void close() {
        release();
        super.close();
    }
}

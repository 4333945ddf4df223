package com.github.lormenix.simplertmp;

import java.net.ServerSocket;

/**
 * ffmpeg as a one-client RTMP server on a free local port: a 440 Hz tone as 64 kbit/s AAC.
 */
public class FfmpegServer implements AutoCloseable {
    public final String url;
    private final Process process;

    public FfmpegServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "rtmp://127.0.0.1:" + socket.getLocalPort() + "/live/radio1";
        }
        process = new ProcessBuilder("ffmpeg", "-nostdin", "-re", "-f", "lavfi", "-i", "sine=frequency=440:duration=60",
                "-c:a", "aac", "-b:a", "64k", "-f", "flv", "-listen", "1", "-tcp_nodelay", "1", url)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Thread.sleep(1000);
    }

    @Override
    public void close() {
        process.destroy();
    }
}

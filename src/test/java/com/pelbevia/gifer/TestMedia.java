package com.pelbevia.gifer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Real media for the tests, made with the machine's ffmpeg.
 */
public class TestMedia {

    /** An h264 mp4 of a moving test pattern, video only, 10 frames a second. */
    public static File mp4(File dir, String name, int seconds, int width, int height) {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=10", "-t", String.valueOf(seconds),
                "-pix_fmt", "yuv420p", "-c:v", "libx264");
    }

    /** A one-second animated GIF. */
    public static File gif(File dir, String name, int width, int height) {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=5", "-t", "1");
    }

    private static File ffmpeg(File out, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        command.add(out.getPath());
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed for " + out);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}

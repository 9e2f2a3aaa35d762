// Stand-in for the ffmpeg library's FFmpegNotSupportedException (own code, written from the
// callers): thrown by FFmpeg.loadBinary when no ffmpeg can be run.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}

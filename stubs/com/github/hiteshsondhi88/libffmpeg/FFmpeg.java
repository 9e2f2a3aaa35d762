// Stand-in for the ffmpeg library's FFmpeg class (own code, written from the callers). It hands the
// work to the machine's ffmpeg program (Debian package ffmpeg) instead of a bundled binary.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class FFmpeg {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static FFmpeg instance;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Checks that "ffmpeg -version" runs and exits with 0, then reports onStart, onSuccess and
     * onFinish.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        int exit;
        try {
            exit = new ProcessBuilder("ffmpeg", "-version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
                    .waitFor();
        } catch (IOException | InterruptedException e) {
            throw new FFmpegNotSupportedException("ffmpeg cannot be run: " + e.getMessage());
        }
        if (exit != 0) {
            throw new FFmpegNotSupportedException("ffmpeg -version exited with " + exit);
        }
        handler.onStart();
        handler.onSuccess();
        handler.onFinish();
    }

    /**
     * Runs ffmpeg with exactly these arguments on the io scheduler. Emits the processed time in
     * ms from each progress line, completes on exit 0 and otherwise errors with ffmpeg's last
     * output line.
     */
    public Observable<Long> execute(final String[] args) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                List<String> command = new ArrayList<>();
                command.add("ffmpeg");
                command.addAll(Arrays.asList(args));
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    String last = "";
                    StringBuilder line = new StringBuilder();
                    Reader reader = new InputStreamReader(process.getInputStream());
                    int c;
                    // Progress lines end with '\r', others with '\n'.
                    while ((c = reader.read()) != -1) {
                        if (c != '\r' && c != '\n') {
                            line.append((char) c);
                            continue;
                        }
                        if (line.length() > 0) {
                            last = line.toString();
                            Matcher m = TIME.matcher(last);
                            if (m.find()) {
                                long ms = (Long.parseLong(m.group(1)) * 3600
                                        + Long.parseLong(m.group(2)) * 60) * 1000
                                        + Math.round(Double.parseDouble(m.group(3)) * 1000);
                                subscriber.onNext(ms);
                            }
                            line.setLength(0);
                        }
                    }
                    if (line.length() > 0) {
                        last = line.toString();
                    }
                    int exit = process.waitFor();
                    if (exit == 0) {
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new Exception(last));
                    }
                } catch (IOException | InterruptedException e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}

// Stand-in for the ffmpeg library's LoadBinaryResponseHandler (own code, written from the callers):
// the callbacks FFmpeg.loadBinary reports to. Every callback does nothing unless overridden.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}

/*
 * Runs runnables on the main thread after a delay in ms, through one shared Handler.
 */
package com.pelbevia.gifer.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable runnable, long delayMs) {
        mainHandler.postDelayed(runnable, delayMs);
    }
}

package com.britenia.zlzp.streaming.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for work that must not run on the main thread. attach() starts it once,
 * from App.onCreate; post() runs tasks on it in order.
 */
public class AsyncHandler {
    private static HandlerThread thread;
    private static Handler handler;

    public static synchronized void attach() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("AsyncHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}

/*
 * Application subclass that publishes itself as a static singleton and owns a main-looper Handler,
 * so any thread can post, delay or cancel work on the UI thread. onCreate stores the instance
 * before attaching AsyncHandler and configuring the Logger.
 */
package com.britenia.zlzp.streaming;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.britenia.zlzp.streaming.utils.AsyncHandler;
import com.britenia.zlzp.streaming.utils.Logger;
import com.britenia.zlzp.streaming.utils.SystemUtils;

public class App extends Application {
    private static final String TAG = "App";

    /**
     * Assigned in onCreate, so I() returns null before the framework has created the application.
     */
    private static App instance;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static App I() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AsyncHandler.attach();
        initApp();
    }

    private void initApp() {
        Logger.setAllowLog(BuildConfig.DEBUG);
        Logger.setLogLevel(Logger.LogType.DEBUG);

        // The process names are compared case-insensitively. In a secondary process this only
        // writes a log line.
        if (!getPackageName().equalsIgnoreCase(SystemUtils.getProcessName(this))) {
            Logger.i(TAG, "not main process, not do app Init.");
        }

    }


    public void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void runOnUiThreadDelayed(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }

    /**
     * Removes only pending posts of this exact Runnable instance, so callers must keep the
     * reference they posted.
     */
    public void removeCallback(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

}

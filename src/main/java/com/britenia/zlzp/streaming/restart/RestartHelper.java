/*
 * Restarts the app through the alarm service: a one-shot alarm fires the launcher activity half a
 * second later.
 */
package com.britenia.zlzp.streaming.restart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 重启应用
 */
public class RestartHelper {
    /**
     * Milliseconds on the elapsed-realtime clock, which keeps counting in deep sleep and ignores
     * wall-clock changes.
     */
    private static final long RESTART_DELAY = 500;

    /**
     * Schedules the launcher activity to start shortly; the caller then ends the process.
     */
    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK drops whatever task is
        // left, so the app starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_DELAY, pendingIntent);
    }
}

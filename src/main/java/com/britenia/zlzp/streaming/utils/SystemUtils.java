/*
 * Small device helpers: converting dp to pixels with the system display density, and finding the
 * current process's name by matching its pid against the running-process list.
 */
package com.britenia.zlzp.streaming.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.List;

public class SystemUtils {

    public static int dp2px(int dpValue) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // The value is rounded to the nearest pixel for positive input: 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28.0, which truncates to 28.
        return (int) (dpValue * dm.density + 0.5f);
    }

    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // Returns null when the system reports no processes, and also after the loop when none of
        // them has this pid.
        if (runningAppProcesses == null || runningAppProcesses.isEmpty()) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            try {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }
}

package com.britenia.zlzp.streaming.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色
 */
public class StatusBarUtil {

    /**
     * Does nothing for a null activity or below API 21, where the status bar has no colour.
     */
    public static void setColor(Activity activity, int color) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * The bar takes the colour as given: it is opaque from API 21, so statusBarAlpha, the tint
     * that translucent status bars used, has nothing to act on.
     */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        setColor(activity, color);
    }
}

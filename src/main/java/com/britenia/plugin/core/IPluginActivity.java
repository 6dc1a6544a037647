/*
 * Activity logic inside a plug-in, run by a host proxy activity: the proxy is attached to it and
 * passes on lifecycle steps, the back press and key and touch events, and the plug-in supplies its
 * own Resources.
 */
package com.britenia.plugin.core;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 插件中的Activity，由宿主的代理Activity驱动
 */
public interface IPluginActivity {
    // 绑定代理Activity
    void attach(Activity proxyActivity);

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onBackPressed();

    boolean dispatchKeyEvent(KeyEvent event);

    boolean onTouchEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    Resources getResources();
}

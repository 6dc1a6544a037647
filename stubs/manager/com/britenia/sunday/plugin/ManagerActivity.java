/*
 * Stand-in for a plug-in activity of the manager plug-in (outside code that cannot be had here).
 * ProxyActivity creates it by class name and drives it; it shows who the manager is.
 */
package com.britenia.sunday.plugin;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.britenia.plugin.core.IPluginActivity;

import java.util.ArrayList;
import java.util.List;

public class ManagerActivity extends Activity implements IPluginActivity {
    private Activity proxy;
    /** The lifecycle steps the proxy has passed on, in order. */
    final List<String> steps = new ArrayList<>();

    @Override
    public void attach(Activity proxyActivity) {
        proxy = proxyActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        steps.add("onCreate");
        TextView view = new TextView(proxy);
        view.setText(MyPlugin.instance.id() + "\n" + MyPlugin.instance.miniAppPath);
        proxy.setContentView(view);
    }

    @Override
    public void onStart() {
        steps.add("onStart");
    }

    @Override
    public void onRestart() {
        steps.add("onRestart");
    }

    @Override
    public void onResume() {
        steps.add("onResume");
    }

    @Override
    public void onPause() {
        steps.add("onPause");
    }

    @Override
    public void onStop() {
        steps.add("onStop");
    }

    @Override
    public void onDestroy() {
        steps.add("onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        steps.add("onConfigurationChanged");
    }

    @Override
    public void onBackPressed() {
        proxy.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /** The stand-in's apk holds no resources, so it uses the host's. */
    @Override
    public Resources getResources() {
        return MyPlugin.instance.env.getHostContext().getResources();
    }
}

/*
 * Runs a plugin activity inside a host activity: onCreate takes a plugin id and class name from
 * the launching intent, finds the plugin through ManagerPluginLoader, instantiates the class with
 * the plugin's class loader and attaches it. Lifecycle callbacks, key, touch and back events,
 * permission results and configuration changes are then forwarded to it, and resources, assets and
 * theme come from it. If no instance was created, pluginActivity stays null and the forwarding
 * overrides fall back to BaseActivity behaviour.
 */
package com.britenia.zlzp.streaming.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginActivity;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.zlzp.streaming.base.BaseActivity;

public class ProxyActivity extends BaseActivity {

    /**
     * Set only in onCreate, and only when the loaded object implements IPluginActivity; null makes
     * every forwarding override use the host behaviour.
     */
    private IPluginActivity pluginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String pluginId = intent.getStringExtra("pluginId");
        String activityClassName = intent.getStringExtra("activityClass");
        // When no plugin is found, control skips straight to the plain onCreate at the end of the
        // method.
        IPlugin plugin = ManagerPluginLoader.I.findPlugin(pluginId);
        if (plugin != null) {

            // The plugin's own class loader is needed to resolve classes packaged with the plugin.
            ClassLoader classLoader = plugin.getClass().getClassLoader();

            try {
                Class<?> cls = classLoader.loadClass(activityClassName);
                // Needs an accessible no-argument constructor; otherwise the exceptions caught
                // below leave pluginActivity null.
                Object object = cls.newInstance();

                if (object instanceof IPluginActivity) {
                    // super.onCreate runs exactly once on each path: here followed by return, or
                    // at the end of the method. Because pluginActivity is still null during this
                    // call, getResources and getTheme give the host's values while the host
                    // activity initialises.
                    super.onCreate(savedInstanceState);

                    pluginActivity = (IPluginActivity) object;
                    pluginActivity.attach(this);
                    // The plugin receives an empty Bundle, not savedInstanceState, so it never
                    // sees saved state.
                    pluginActivity.onCreate(new Bundle());
                    return;
                }

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * A plugin returning true consumes the event; otherwise the host's normal handling runs. The
     * touch and key up/down overrides follow the same rule.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //插件事件分发
        if (pluginActivity != null && pluginActivity.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pluginActivity != null && pluginActivity.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each lifecycle forward in this class calls super first, then the plugin, so the plugin sees
     * the host already in the new state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (pluginActivity != null) {
            pluginActivity.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pluginActivity != null) {
            pluginActivity.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pluginActivity != null) {
            pluginActivity.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pluginActivity != null) {
            pluginActivity.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pluginActivity != null) {
            pluginActivity.onDestroy();
        }
    }

    /**
     * With a plugin present, the host's default back handling is skipped entirely and the plugin
     * decides what happens.
     */
    @Override
    public void onBackPressed() {
        if (pluginActivity != null) {
            pluginActivity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every started intent is retargeted to ProxyActivity with its extras kept, so an intent
        // carrying pluginId and activityClass opens another plugin activity in a new proxy.
        intent.setClass(this, ProxyActivity.class);
        super.startActivity(intent);
    }

    @Override
    public Resources getResources() {
        //插件中使用getResources() 需要返回插件的资源
        if (pluginActivity != null) {
            return pluginActivity.getResources();
        } else {
            return super.getResources();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (pluginActivity != null && pluginActivity.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (pluginActivity != null && pluginActivity.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (pluginActivity != null) {
            pluginActivity.onRestart();
        }
    }

    /**
     * Goes through getResources, so assets come from the plugin's resources whenever a plugin
     * activity is attached.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public Resources.Theme getTheme() {
        //获取插件的主题
        if (pluginActivity != null) {
            // A fresh theme from the plugin's resources on every call, set to this activity's own
            // theme so that AppCompat and the plugin's views find their attributes.
            Resources.Theme theme = getResources().newTheme();
            theme.setTo(super.getTheme());
            return theme;
        }
        return super.getTheme();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pluginActivity != null) {
            // On API 23 and above, a plugin's result goes only to the plugin, which must be an
            // Activity or the cast throws. BaseActivity's forwarding to PermissionKit then does not
            // run; without a plugin it does.
            ((Activity) pluginActivity).onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Like the permission result, this cast requires the plugin object to be an Activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //插件中处理 configChanges
        if (pluginActivity != null) {
            ((Activity) pluginActivity).onConfigurationChanged(newConfig);
        }
    }
}

/*
 * Startup screen that shows a splash fragment while the plugin manager is initialized on the
 * AsyncHandler thread, then swaps in the main fragment. If a plugin manager already exists,
 * success is reported at once. Otherwise the loader is given an event handler, a preload URL
 * carrying device and version parameters, and is then loaded and started. "finalComplete"
 * schedules startMain, "finalFailed" shows a dialog that exits the app, and "restartApp" schedules
 * a delayed restart as HostPlugin does. onStop cancels a startMain still waiting, and back presses
 * reach the current fragment first.
 */
package com.britenia.zlzp.streaming;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.host.ILoadEvent;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.plugin.host.utils.AppVersion;
import com.britenia.zlzp.streaming.activity.ProxyActivity;
import com.britenia.zlzp.streaming.base.BaseActivity;
import com.britenia.zlzp.streaming.fragment.BaseFragment;
import com.britenia.zlzp.streaming.fragment.MainFragment;
import com.britenia.zlzp.streaming.fragment.SplashFragment;
import com.britenia.zlzp.streaming.restart.RestartHelper;
import com.britenia.zlzp.streaming.utils.AsyncHandler;
import com.britenia.zlzp.streaming.utils.DeviceKit;
import com.britenia.zlzp.streaming.utils.Logger;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";

    /**
     * Set by the first restartApp event and never cleared, so later restart events are dropped.
     */
    private boolean restarting = false;

    /**
     * Holds whichever fragment fills the container. It starts as the splash fragment, is replaced
     * by startMain, and gets first say on back presses.
     */
    private BaseFragment fragment = null;
    /**
     * Replaces the splash fragment with the main one. It is posted with a 10 ms delay and may run
     * after the activity has stopped, so the switch is committed even once the state is saved.
     */
    private Runnable startMain = new Runnable() {
        @Override
        public void run() {
            fragment = MainFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitAllowingStateLoss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        // 初始化插件系统
        initPluginManager(new Runnable() {
            // Success may be reported from the AsyncHandler thread, so the fragment switch is
            // posted to the main looper. The 10 ms delay leaves a window in which onStop can still
            // cancel it.
            @Override
            public void run() {
                // 开启主界面
                App.I().runOnUiThreadDelayed(startMain, 10);
            }
        }, new Runnable() {
            // The dialog's only button calls BaseActivity.exitApp, so a failed initialization ends
            // with the app closing and no retry.
            @Override
            public void run() {
                new AlertDialog.Builder(SplashActivity.this)
                        .setMessage("应用初始化失败，请联系管理员处理。")
                        .setTitle("提示")
                        .setPositiveButton("确定", (dialog, which) -> BaseActivity.exitApp())
                        .show();
            }
        });

        // 显示启动画面
        fragment = SplashFragment.newInstance();
        // A plain commit is used here, inside onCreate, unlike the commitAllowingStateLoss that
        // startMain uses later.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, fragment)
                .commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a startMain still inside its 10 ms delay is cancelled. Nothing posts it again when
        // the activity returns.
        App.I().removeCallback(startMain);
    }

    private void initPluginManager(final Runnable success, final Runnable failed) {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // With a plugin manager already present, init, load and start are all skipped and
                // success runs directly.
                if (ManagerPluginLoader.I.getPluginManager() != null) {
                    success.run();
                    return;
                }
                // 注册插件系统加载事件
                ManagerPluginLoader.I.init(SplashActivity.this, ProxyActivity.class, new ILoadEvent() {
                    @Override
                    public void onEvent(String event, String data) {
                        Logger.i(TAG, String.format("ILoadEvent::%s -> %s", event, data));
                        // Null or empty events are dropped here, because switching on a null
                        // string would throw.
                        if (TextUtils.isEmpty(event)) return;
                        switch (event) {
                            case "finalComplete":
                                success.run();
                                break;
                            case "finalFailed":
                                failed.run();
                                break;
                            case "traceError":
                                Logger.e(TAG, data);
                                break;
                            case "traceInfo":
                                Logger.i(TAG, data);
                                break;
                            case "restartApp":
                                if (restarting) return;
                                restarting = true;
                                App.I().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(App.I(), "应用将在5秒后重启", Toast.LENGTH_LONG).show();
                                    }
                                });
                                App.I().runOnUiThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RestartHelper.restart(App.I());
                                        BaseActivity.exitApp();
                                    }
                                }, 5000);
                                break;
                        }
                    }
                }, new HostPlugin());
                // Hyphens are removed and letters lowercased before the address goes into the
                // query, e.g. "AA-BB" becomes "aabb".
                String mac = DeviceKit.getMacAddr().replace("-", "").toLowerCase();
                // The preload URL is set before load and start are called, and it carries the mac
                // and the app's version name as query parameters.
                ManagerPluginLoader.I.setPreloadUrl(IndexUrlHelper.getPreloadUrl()
                        + "?mac=" + mac
                        + "&version=" + AppVersion.getVersionName(SplashActivity.this));
                ManagerPluginLoader.I.load();
                // Events from start are ignored; outcomes arrive through the ILoadEvent handler
                // registered in init.
                ManagerPluginLoader.I.start(new IPluginCallback() {
                    @Override
                    public void call(String event, String data) {

                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The activity's default back handling runs only when there is no fragment or its goBack
        // returns false.
        if (fragment != null && fragment.goBack()) {
            return;
        }
        super.onBackPressed();
    }
}

/*
 * Plugin descriptor that the host passes to the plugin loader for itself. Identity queries get
 * fixed values, and invoke serves a single command, "restartApp". That command shows a toast on
 * the UI thread and, five seconds later, calls RestartHelper.restart and then
 * BaseActivity.exitApp. The restarting flag is only ever set, so only the first request is
 * scheduled. The IViewContainer methods forward to the ContainerViewImpl singleton, while the
 * lifecycle and instance callbacks do nothing.
 */
package com.britenia.zlzp.streaming;

import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.zlzp.streaming.base.BaseActivity;
import com.britenia.zlzp.streaming.restart.RestartHelper;
import com.britenia.zlzp.viewcontainer.ContainerViewImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class HostPlugin implements IPlugin, IViewContainer {

    // 直播插件信息
    public static final String PLUGIN_NAME = "StreamingHost";
    public static final String PLUGIN_VERSION = "1.0.0";

    /**
     * Set by the first restartApp request and never cleared, so later requests get "ERROR".
     */
    private boolean restarting = false;

    @Override
    public String id() {
        return "zlzp-hostApp";
    }

    @Override
    public String name() {
        return PLUGIN_NAME;
    }

    @Override
    public String version() {
        return PLUGIN_VERSION;
    }

    @Override
    public int type() {
        return 0;
    }


    @Override
    public void onPluginClassLoad(String appId, IPluginEnv env) {
    }

    @Override
    public void onPluginDestroy() {
    }

    /**
     * Only the "func" field of data is read, and token and eventName are ignored. Returns
     * "ERROR" when a restart is already pending, and null in every other case, including data that
     * is not valid JSON.
     */
    @Override
    public String invoke(String token, String eventName, String data) {
        try {
            JSONObject json = new JSONObject(data);
            // optString returns an empty string when "func" is absent, so the switch matches no
            // case and null is returned instead of the switch throwing on null.
            String func = json.optString("func");
            switch (func) {
                case "restartApp":
                    if (restarting) {
                        return "ERROR";
                    }
                    restarting = true;
                    // Posted through the main-looper Handler so the toast is built on the UI
                    // thread, whatever thread called invoke.
                    App.I().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(App.I(), "应用将在5秒后重启", Toast.LENGTH_LONG).show();
                        }
                    });
                    // The 5000 ms delay matches the five seconds announced in the toast.
                    App.I().runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RestartHelper.restart(App.I());
                            BaseActivity.exitApp();
                        }
                    }, 5000);
                    break;
            }
        } catch (JSONException e) {
            // Malformed data only prints a stack trace and falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String addRef(IPluginCallback callback) {
        // No reference tokens are issued; null is returned for every callback.
        return null;
    }

    @Override
    public void releaseRef(String token) {

    }

    @Override
    public String runInstance(String appId, String page, IPluginCallback callback, String data) {
        // No instances are created here; the result is always null.
        return null;
    }

    @Override
    public void destroyInstance(String instanceId) {

    }

    @Override
    public boolean addView(View view, Rect position, int zIndex) {
        // Every call goes to the same ContainerViewImpl instance, so all added views share one
        // container.
        return ContainerViewImpl.I().addView(view, position, zIndex);
    }

    @Override
    public Rect getPosition() {
        return ContainerViewImpl.I().getPosition();
    }

    @Override
    public boolean removeView(View view) {
        return ContainerViewImpl.I().removeView(view);
    }

    @Override
    public boolean resize(View view, Rect position) {
        return ContainerViewImpl.I().resize(view, position);
    }

}

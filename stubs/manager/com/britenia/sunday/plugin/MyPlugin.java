/*
 * Stand-in for the manager plug-in, which is outside code that cannot be had here. It does only
 * what the host asks of the manager: keeps its config and preload URL, reports heartbeat and
 * success (or failed) after start, and finds plug-ins by id. Built from stubs/ into
 * assets/plugins/manager.zip.
 */
package com.britenia.sunday.plugin;

import android.os.Handler;
import android.os.HandlerThread;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.host.utils.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MyPlugin implements IManager {
    private static final String HOST_ID = "zlzp-hostApp";

    /** The manager the host loaded last; its plug-in activity reads it. */
    static MyPlugin instance;

    private String appId;
    IPluginEnv env;
    String miniAppPath;
    private String managerUpdateDir;
    private String preloadUrl;
    private HandlerThread thread;
    private Handler handler;
    private int nextToken = 0;
    private final Map<String, IPluginCallback> callbacks = new HashMap<>();
    private final Set<String> eventTokens = new HashSet<>();
    private final Map<String, IPlugin> miniApps = new HashMap<>();

    @Override
    public String id() {
        return appId;
    }

    @Override
    public String name() {
        return "PluginManager";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public int type() {
        return 1;
    }

    @Override
    public void onPluginClassLoad(String appId, IPluginEnv env) {
        this.appId = appId;
        this.env = env;
        thread = new HandlerThread(appId);
        thread.start();
        handler = new Handler(thread.getLooper());
        instance = this;
    }

    @Override
    public void onPluginDestroy() {
        if (thread != null) {
            thread.quit();
        }
    }

    /**
     * data is {"func": ..., "args": {...}}. Only start answers, with "SUCCESS" once config and
     * preload have come, else "ERROR".
     */
    @Override
    public String invoke(String token, String eventName, String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject args = json.optJSONObject("args");
            switch (json.optString("func")) {
                case "config":
                    miniAppPath = args.optString("miniAppPath", null);
                    managerUpdateDir = args.optString("managerUpdateDir", null);
                    break;
                case "preload":
                    preloadUrl = args.optString("preloadUrl", null);
                    break;
                case "registerAllEvents":
                    eventTokens.add(token);
                    break;
                case "start":
                    if (miniAppPath == null || managerUpdateDir == null || preloadUrl == null) {
                        return "ERROR";
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            prepare();
                        }
                    });
                    return "SUCCESS";
            }
        } catch (JSONException e) {
            env.error("manager invoke: " + e.getMessage());
        }
        return null;
    }

    private void prepare() {
        File dir = new File(miniAppPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            report("failed", miniAppPath);
            return;
        }
        if (Debug.localMiniApps) {
            registerMiniApps(dir);
        }
        report("heartbeat", "");
        report("success", preloadUrl);
    }

    private void registerMiniApps(File dir) {
        for (File app : dir.listFiles()) {
            String text = FileUtil.readFileAsString(new File(app, "app.json"));
            if (text == null) {
                continue;
            }
            try {
                MiniApp miniApp = new MiniApp(new JSONObject(text));
                miniApps.put(miniApp.id(), miniApp);
            } catch (JSONException e) {
                env.error("mini app " + app.getName() + ": " + e.getMessage());
            }
        }
    }

    private void report(String event, String data) {
        env.onEvent(event, data);
        for (String token : eventTokens) {
            IPluginCallback callback = callbacks.get(token);
            if (callback != null) {
                callback.call(event, data);
            }
        }
    }

    @Override
    public String addRef(IPluginCallback callback) {
        String token = "token-" + (++nextToken);
        callbacks.put(token, callback);
        return token;
    }

    @Override
    public void releaseRef(String token) {
        callbacks.remove(token);
        eventTokens.remove(token);
    }

    @Override
    public String runInstance(String appId, String page, IPluginCallback callback, String data) {
        return null;
    }

    @Override
    public void destroyInstance(String instanceId) {
    }

    @Override
    public IPlugin findPluginById(String id) {
        if (HOST_ID.equals(id)) {
            return env.getPluginHostApp();
        }
        if (id != null && id.equals(appId)) {
            return this;
        }
        return miniApps.get(id);
    }

    /** A mini app registered from its app.json; it only tells who it is. */
    private static class MiniApp implements IPlugin {
        private final String id;
        private final String name;
        private final String version;

        MiniApp(JSONObject appJson) throws JSONException {
            id = appJson.getString("appId");
            name = appJson.optString("name");
            version = appJson.optString("version");
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String version() {
            return version;
        }

        @Override
        public int type() {
            return 2;
        }

        @Override
        public void onPluginClassLoad(String appId, IPluginEnv env) {
        }

        @Override
        public void onPluginDestroy() {
        }

        @Override
        public String invoke(String token, String eventName, String data) {
            return null;
        }

        @Override
        public String addRef(IPluginCallback callback) {
            return null;
        }

        @Override
        public void releaseRef(String token) {
        }

        @Override
        public String runInstance(String appId, String page, IPluginCallback callback, String data) {
            return null;
        }

        @Override
        public void destroyInstance(String instanceId) {
        }
    }
}

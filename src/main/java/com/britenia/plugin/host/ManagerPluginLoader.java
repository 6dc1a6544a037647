/*
 * Loads the manager plugin at app start and then supervises it. load() resets the plugin
 * directories when the app version code changes, installs a pending update zip and falls back to
 * the zip bundled in assets. It then loads the plugin through a DexClassLoader with its own
 * Resources and sends it config and preload commands. start() sends the start command and runs a
 * watchdog fed by heartbeat events arriving through hostPluginEnv; success stops the watchdog,
 * while failure or 15 s of silence counts a failure and asks the host to restart. init() must come
 * before load() or loadPackageInManager(), and one of those before start().
 */
package com.britenia.plugin.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.host.utils.AppVersion;
import com.britenia.plugin.host.utils.FileUtil;
import com.britenia.plugin.host.utils.StringUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 用于App启动后加载主管理插件
 */

public enum ManagerPluginLoader {
    /**
     * Single instance, so every caller shares the fields below and the loader's state is
     * process-wide.
     */
    I;
    public static final String TAG = "MgrPluginLoader";

    /**
     * Markers stored in workingVersion for where the working copy came from: the asset zip, a
     * freshly installed update, or neither (the initial value).
     */
    private static final int VERSION_BUILTIN = 100;
    private static final int VERSION_UPDATE = 200;
    private static final int VERSION_LAST_WORKING = 300;
    /**
     * Names passed to Context.getDir, so each one maps to a private app directory; the working dir
     * must hold app.json and android/plugin.apk for the plugin to load.
     */
    private static final String WORKING_DIR = "manager-working-dir";
    private static final String UPDATE_DIR = "manager-update-dir";
    private static final String MINIAPP_DIR = "zlzp-miniapp-dir";
    /**
     * Asset path of the built-in manager zip, unpacked whenever the working dir has no ready
     * plugin.
     */
    private static final String ASSETS_PLUGIN_MANAGER_NAME = "plugins/manager.zip";
    private Context mContext;
    private int workingVersion = VERSION_LAST_WORKING;
    private ILoadEvent eventNotifier;
    private Class proxyActivityClass;
    private IPlugin hostApp;
    /**
     * Uptime in ms of the last heartbeat, or of the start call; the watchdog measures silence from
     * this value.
     */
    private long pluginMgrAlive = 0;
    /**
     * True only while the watchdog should act; cleared on success or failure so later ticks and
     * heartbeats are ignored.
     */
    private AtomicBoolean pluginMgrInMonitor = new AtomicBoolean(false);
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService scheduledThreadPool;
    /**
     * Set by the first load() call and reset nowhere in this enum, so every later call returns
     * after a warning.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Null until startPlugin runs, true once start has been invoked, false after a failure;
     * enableDebug proceeds only while it is still null.
     */
    private Boolean managerPluginRunning = null;
    private String initPreloadUrl;
    /**
     * Resources built from the plugin apk in tryLoadPlugin, or the host's own in
     * loadPackageInManager; handed to the plugin under appId zlzp-pluginManager.
     */
    private Resources managerResource ;
    private IManager manager;

    /**
     * Environment given to the manager in onPluginClassLoad; its getters read the enum's fields at
     * call time, so they reflect whatever init() and the load methods have set by then.
     */
    private IPluginEnv hostPluginEnv = new IPluginEnv() {
        @Override
        public IPlugin getPluginHostApp() {
            return hostApp;
        }

        @Override
        public Context getHostContext() {
            return mContext;
        }

        @Override
        public Class getProxyActivityClass(String appId) {
            return proxyActivityClass;
        }

        @Override
        public Resources getPluginResource(String appId) {
            // Only the manager's appId has resources here; any other id gets null.
            if ("zlzp-pluginManager".equals(appId)) {
                return managerResource;
            }
            return null;
        }

        @Override
        public IManager getPluginManager() {
            return manager;
        }

        @Override
        public void trace(String info) {
            I.trace(info);
        }

        @Override
        public void error(String info) {
            I.error(info);
        }

        // Maps plugin event names to loader actions and returns true for the five handled names;
        // an empty or unknown name returns false and does nothing.
        @Override
        public boolean onEvent(String name, String data) {
            if (TextUtils.isEmpty(name)) {
                return false;
            }
            switch (name) {
                case "restartApp":
                    notifyEvent(ILoadEvent.restartApp, data);
                    break;
                case "success":
                    onPluginMgrSuccess();
                    break;
                case "failed":
                    onPluginMgrFailed();
                    break;
                // A heartbeat only refreshes the timestamp; it does not stop the watchdog.
                case "heartbeat":
                    onPluginAlive();
                    break;
                case "miniappLoadFailed":
                    trace("小程序加载失败：" + data);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public String appVersionName() {
            return "";
        }
    };

    /**
     * 初始化
     *
     * @param context Application Context
     * @param proxyActivity 代理Activity类
     * @param loadEvent     事件回调
     * @param app           Host IPlugin
     */
    public void init(Context context, Class proxyActivity, ILoadEvent loadEvent, IPlugin app) {
        // Only stores references; nothing is loaded until load() or loadPackageInManager() runs.
        mContext = context;
        proxyActivityClass = proxyActivity;
        eventNotifier = loadEvent;
        hostApp = app;
    }

    /**
     * Sent to the manager as preloadUrl in the preload command, so it must be set before load() to
     * be included.
     */
    public void setPreloadUrl(String url) {
        initPreloadUrl = url;
    }

    /**
     * 根据ID获取插件
     * @param appId 插件ID
     * @return IPlugin
     */
    public IPlugin findPlugin(String appId) {
        // The manager is null before loading and after onAppExit, in which case this returns null.
        IManager mgr = getPluginManager();
        if(mgr != null){
            return mgr.findPluginById(appId);
        }
        return null;
    }

    /**
     * 获取插件管理器的实例
     * @return IManager 可以是远程插件也可以是本地插件（动态下载完成前）
     */
    public IManager getPluginManager() {
        return manager;
    }

    /**
     * load() -> tryUpdate() -> prepareWorkingDir() -> tryLoadPlugin()
     */
    public void load() {
        trace("start");
        //限制不要反复调用多次
        if(running.getAndSet(true)){
            Log.w(TAG, "running.");
            return;
        }

        File workingDir = getDir(WORKING_DIR);
        File updateDir = getDir(UPDATE_DIR);

        // Both dirs are wiped when the version code changes, which also happens on first launch
        // because no code is stored yet; an update downloaded for the old version is discarded.
        if (hasChangedAppVersion()) {
            trace("app version changed");
            //升级版本，先清空旧目录
            FileUtil.clearDir(workingDir);
            FileUtil.clearDir(updateDir);
        }

        // Order matters: an update zip is unpacked into the working dir first, prepareWorkingDir
        // fills it from assets only if it is still not ready, and only then is the plugin loaded.
        tryUpdate();
        prepareWorkingDir();
        manager = tryLoadPlugin();
        // Second attempt: clearing the working dir forces prepareWorkingDir to unpack the built-in
        // asset zip, so a broken update or corrupt copy falls back to the bundled manager.
        if (manager == null) {
            FileUtil.clearDir(workingDir);
            prepareWorkingDir();
            manager = tryLoadPlugin();
            // Both attempts failed; this counts the failure, clears the working dir once the count
            // reaches three, and asks the host to restart.
            if (manager == null) {
                Log.e(TAG, "---------manager load failed----------");
                onPluginMgrFailed();
                return;
            }
        }

        //miniAppPath 特别指定miniapp的解压目录和判断版本更新的文件(zip)
        if (manager != null) {
            // Builds {"func":"config","args":{...}} with the mini-app and update directory paths;
            // the token is null because no callback has been registered at this stage.
            JSONObject obj = new JSONObject();
            obj.put("func", "config");
            JSONObject args = new JSONObject();
            obj.put("args", args);
            args.put("miniAppPath", getDir(MINIAPP_DIR).getAbsolutePath());
            args.put("managerUpdateDir", getDir(UPDATE_DIR).getAbsolutePath());
            manager.invoke(null, null, obj.toJSONString());

            //指定初始化URL
            obj = new JSONObject();
            // Second command carries the preload URL, which stays null unless setPreloadUrl was
            // called.
            obj.put("func", "preload");
            args = new JSONObject();
            obj.put("args", args);
            args.put("preloadUrl", getInitUrl());
            manager.invoke(null, null, obj.toJSONString());
        }
    }

    /**
     * Returns false when no manager is loaded; if startPlugin fails, the failure path (count,
     * maybe clear, restart event) runs before false is returned.
     */
    public boolean start(IPluginCallback callback) {
        if (manager == null) {
            Log.w(TAG, "plugin is null");
            return false;
        }
        boolean startOk = startPlugin(manager, callback);
        if (!startOk) {
            onPluginMgrFailed();
            return false;
        }
        return true;
    }

    /**
     * Lets the manager release its resources and drops the reference, so findPlugin and start see
     * no manager afterwards.
     */
    public void onAppExit() {
        if (manager != null) {
            manager.onPluginDestroy();
            manager = null;
        }
    }

    /**
     * With a callback, the token returned by addRef accompanies both the registerAllEvents and
     * start invocations; without one the token stays null and registerAllEvents is skipped.
     */
    private boolean startPlugin(IManager plugin, IPluginCallback callback) {
        try {
            trace("mgr plugin start");
            String token = null;
            if (callback != null) {
                token = plugin.addRef(callback);
                JSONObject json = new JSONObject();
                json.put("func", "registerAllEvents");
                json.put("args", null);
                plugin.invoke(token, null, json.toJSONString());
            }

            JSONObject json = new JSONObject();
            json.put("func", "start");
            json.put("args", null);
            String result = plugin.invoke(token, null, json.toJSONString());
            // Set before the result is checked, so a rejected start also leaves it non-null and
            // enableDebug refuses from then on.
            managerPluginRunning = true;
            // Only the exact string SUCCESS counts; any other result, including null, returns
            // false.
            if ("SUCCESS".equals(result)) {
                trace("mgr plugin invoke start");
            } else {
                error("mgr plugin invoke start failed");
                return false;
            }

            // The clock starts here, so the plugin has 15 s from start to send its first heartbeat
            // or success.
            pluginMgrAlive = SystemClock.uptimeMillis();
            pluginMgrInMonitor.set(true);
            scheduledThreadPool = Executors.newSingleThreadScheduledExecutor();
            // The first check runs after 3 s and then every 3 s on one background thread.
            scheduledFuture = scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    trace("mgr plugin monitor start");
                    checkPluginMgrAlive();
                }
            }, 3, 3, TimeUnit.SECONDS);

        } catch (Exception ex) {
            // Any exception from the plugin calls or the scheduling is reported as a failed start.
            error("start mgr plugin");
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    //定时检测心跳，超时则认为插件已死掉
    private void checkPluginMgrAlive() {
        //已经处理过了就无需再次检测
        if (!pluginMgrInMonitor.get()) {
            return;
        }

        // Example: last heartbeat at uptime 10000 ms, so a tick at 25001 ms gives delta 15001 >
        // 15000 and the failure path runs, while a tick at 25000 ms does not.
        long delta = SystemClock.uptimeMillis() - pluginMgrAlive;
        long maxTimeout = TimeUnit.SECONDS.toMillis(15);
        if (delta > maxTimeout) {
            trace("checkPluginMgrAlive timeout");
            onPluginMgrFailed();
        }
    }

    /**
     * Shared by explicit failed events, load errors, rejected starts and watchdog timeouts;
     * clearing the monitor flag makes any tick that is still pending exit early.
     */
    private void onPluginMgrFailed() {
        trace("onPluginMgrFailed");
        managerPluginRunning = false;
        pluginMgrInMonitor.set(false);
        // The future is null when start never scheduled the watchdog, as with a failure reported
        // from load().
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
            scheduledThreadPool.shutdown();
        }

        //主插件启动失败，记录失败次数后重启App
        incPluginMgrFailedCount();

        //连续3次清空数据
        if (getPluginMgrFailedCount() >= 3) {
            // The count persists across restarts, so three failed launches with no success between
            // them reach 3 here; the working dir is then wiped so the next load unpacks a fresh
            // copy, and the count restarts at 0.
            trace("onPluginMgrFailed clear");
            File workingDir = getDir(WORKING_DIR);
            FileUtil.clearDir(workingDir);
            setPluginMgrFailedCount(0);
        }
        trace("restart");
        // The loader restarts nothing itself; the host's listener decides what restartApp does.
        notifyEvent(ILoadEvent.restartApp, "");
    }

    /**
     * Ignored outside monitoring, so heartbeats that arrive after success or failure leave the
     * timestamp alone.
     */
    private void onPluginAlive() {
        if (pluginMgrInMonitor.get()) {
            trace("onPluginAlive");
            pluginMgrAlive = SystemClock.uptimeMillis();
        }
    }

    /**
     * A success resets the persistent failure count, so only failures with no success between them
     * add up toward the threshold of three.
     */
    private void onPluginMgrSuccess() {
        trace("onPluginMgrSuccess");
        pluginMgrInMonitor.set(false);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
            scheduledThreadPool.shutdown();
        }
        setPluginMgrFailedCount(0);
        //App 加载完成
        notifyEvent(ILoadEvent.finalComplete, "");
    }

    private String getInitUrl() {
        return initPreloadUrl;
    }

    /**
     * Returns null when the working dir has no ready plugin, when the Resources cannot be built,
     * or when the configured class cannot be loaded or instantiated or is not an IManager.
     */
    private IManager tryLoadPlugin() {
        trace("tryLoadPlugin");
        File workingDir = getDir(WORKING_DIR);
        Plugin plugin = getPluginInfo(workingDir);
        if (plugin == null || !plugin.isReady()) {
            error("mgr plugin not ready");
            return null;
        }

        File apkFile = plugin.pluginFile;
        IManager obj = null;

        // Optimized dex goes into the private dex dir and native libs are looked up in libs beside
        // it; the host class loader is the parent, so IManager resolves to the host's copy and the
        // instanceof check below can succeed.
        File dexOutDir = mContext.getDir("dex", Context.MODE_PRIVATE);
        String apkAbsPath = apkFile.getAbsolutePath();
        String dexAbsPath = dexOutDir.getAbsolutePath();
        File pathLibDir = new File(dexOutDir.getParentFile(), "libs");
        String libAbsPath = pathLibDir.getAbsolutePath();
        DexClassLoader dexClassLoader = new DexClassLoader(apkAbsPath, dexAbsPath, libAbsPath, mContext.getClassLoader());

        //Resource
        Resources originResource = mContext.getResources();
        Resources appResources = null;
        try {
            trace("load mgr resources");
            // Reflection builds an AssetManager that points at the apk, and the new Resources
            // reuse the host's display metrics and configuration.
            AssetManager am = AssetManager.class.newInstance();
            Method addAssetMethod = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetMethod.invoke(am, apkAbsPath);
            appResources = new Resources(am, originResource.getDisplayMetrics(), originResource.getConfiguration());
        } catch (Exception ex) {
            error("load mgr resources");
            ex.printStackTrace();
            return null;
        }

        //Dex
        try {
            trace("load mgr dex");
            Class clazz = dexClassLoader.loadClass(plugin.getPluginClass());
            Object pluginObj = clazz.newInstance();
            if (pluginObj instanceof IManager) {
                IManager mgr = (IManager) pluginObj;
                // Assigned before onPluginClassLoad, so the plugin can already fetch its Resources
                // through hostPluginEnv during that call.
                managerResource = appResources;
                mgr.onPluginClassLoad(plugin.getAppId(), hostPluginEnv);
                obj = mgr;
            }
        } catch (Exception ex) {
            error("load mgr dex");
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Leaves a ready working dir alone and otherwise replaces its contents with the asset zip; an
     * IOException is only reported and leaves the dir not ready, which tryLoadPlugin then turns
     * into null.
     */
    private void prepareWorkingDir() {
        trace("prepareWorkingDir");
        File workingDir = getDir(WORKING_DIR);
        Plugin plugin = getPluginInfo(workingDir);
        if (plugin == null || !plugin.isReady()) {
            trace("mgr prepared from local");
            FileUtil.clearDir(workingDir);
            try {
                AssetManager am = mContext.getAssets();
                InputStream is = am.open(ASSETS_PLUGIN_MANAGER_NAME);
                ZipInputStream zis = new ZipInputStream(is);
                unzip(zis, workingDir);
            } catch (IOException ex) {
                ex.printStackTrace();
                error("mgr prepared from local");
            }

            workingVersion = VERSION_BUILTIN;
        }
    }

    /**
     * Acts only when manager_update.zip is present; on success the update dir is emptied so the
     * same zip is not installed again, and on failure the half-written working dir is wiped so
     * prepareWorkingDir falls back to assets.
     */
    private void tryUpdate() {
        trace("tryUpdate");
        File updateDir = getDir(UPDATE_DIR);
        File workingDir = getDir(WORKING_DIR);

        //更新manager版本,覆盖旧版本
        File file = getUpdateFile(updateDir);
        if (file != null && file.exists()) {
            trace("new mgr version install");
            FileUtil.clearDir(workingDir);
            if (unzip(file, workingDir)) {
                FileUtil.clearDir(updateDir);
                workingVersion = VERSION_UPDATE;
            } else {
                FileUtil.clearDir(workingDir);
            }
        }
    }

    /**
     * Returns the app-private directory for the name, creating it when missing.
     */
    private File getDir(String dirName) {
        File file = mContext.getDir(dirName, Context.MODE_PRIVATE);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private File getUpdateFile(File updateDir) {
        if (updateDir.exists()) {
            File file = new File(updateDir, "manager_update.zip");
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Returns null unless both app.json and android/plugin.apk exist under parent; building the
     * Plugin parses app.json right away.
     */
    private Plugin getPluginInfo(File parent) {
        if (parent.exists()) {
            File appFile = new File(parent, "app.json");
            if (!appFile.exists()) {
                return null;
            }
            File pluginFile = new File(parent, "/android/plugin.apk");
            if (!pluginFile.exists()) {
                return null;
            }
            Plugin plugin = new Plugin();
            plugin.pluginFile = pluginFile;
            plugin.setAppInfoFile(appFile);
            return plugin;
        }
        return null;
    }

    /**
     * Extracts every entry of a zip file into outDir and returns false on the first error, leaving
     * whatever was already written; callers clear the dir where that matters.
     */
    private boolean unzip(File zipFile, File outDir) {
        ZipFile zf = null;
        final long startTime = SystemClock.uptimeMillis();
        try {
            zf = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                File out = new File(outDir, entryName);
                // An entry whose canonical path leaves outDir, such as ../x, aborts the whole
                // extraction with false.
                if (!isInsideDir(outDir, out)) {
                    throw new IOException("zip entry outside target dir: " + entryName);
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent dirs are created here because an archive may list files without separate
                // directory entries.
                if (!out.exists()) {
                    File parentOut = out.getParentFile();
                    if (!parentOut.exists()) {
                        parentOut.mkdirs();
                    }
                    out.createNewFile();
                }

                // Each entry's streams are closed in finally, even when a copy fails partway.
                InputStream is = zf.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    byte[] buff = new byte[8192];
                    while (true) {
                        int length = is.read(buff, 0, buff.length);
                        if (length == -1) {
                            break;
                        }
                        os.write(buff, 0, length);
                    }
                } finally {
                    FileUtil.closeQuietly(os);
                    FileUtil.closeQuietly(is);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException ex) {
                }
            }
            Log.i(TAG, "unzip cost " + (SystemClock.uptimeMillis() - startTime) + "ms");
        }
        return true;
    }

    /**
     * Same extraction from a sequential stream; zis.read returns -1 at the end of the current
     * entry, and the stream is closed here, so callers must not reuse it.
     */
    private boolean unzip(ZipInputStream zis, File outDir) {
        final long startTime = SystemClock.uptimeMillis();

        try {
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            while (true) {
                ZipEntry entry = zis.getNextEntry();
                if (entry == null) {
                    break;
                }
                String entryName = entry.getName();
                File out = new File(outDir, entryName);
                if (!isInsideDir(outDir, out)) {
                    throw new IOException("zip entry outside target dir: " + entryName);
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (!out.exists()) {
                    File parentOut = out.getParentFile();
                    if (!parentOut.exists()) {
                        parentOut.mkdirs();
                    }
                    out.createNewFile();
                }

                OutputStream os = new FileOutputStream(out);
                try {
                    byte[] buff = new byte[8192];
                    while (true) {
                        int length = zis.read(buff, 0, buff.length);
                        if (length == -1) {
                            break;
                        }
                        os.write(buff, 0, length);
                    }
                } finally {
                    FileUtil.closeQuietly(os);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            FileUtil.closeQuietly(zis);
            Log.i(TAG, "unzip cost " + (SystemClock.uptimeMillis() - startTime) + "ms");
        }

        return true;
    }

    /**
     * Compares canonical paths, which resolve .. and symlinks; the separator suffix keeps a
     * sibling with the same prefix out, so for dir /a/work the path /a/work/f passes but
     * /a/workX/f does not.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    /**
     * Returns true and stores the current code whenever it differs from the stored one; commit
     * writes synchronously, so the new code is saved before the directories are cleared.
     */
    private boolean hasChangedAppVersion() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("app_common", Context.MODE_PRIVATE);
        String oldVersion = sharedPref.getString("app_versionCode", "");
        String currentVersion = String.valueOf(AppVersion.getVersionCode(mContext));

        if (StringUtils.equals(oldVersion, currentVersion)) {
            return false;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("app_versionCode", currentVersion);
        editor.commit();

        return true;
    }

    /**
     * Stores count+1 in the mgr_plugin_loader preferences and returns it, so a stored 2 becomes 3.
     */
    private int incPluginMgrFailedCount() {
        int count = getPluginMgrFailedCount();
        count++;
        setPluginMgrFailedCount(count);
        return count;
    }

    private int getPluginMgrFailedCount() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("mgr_plugin_loader", Context.MODE_PRIVATE);
        return sharedPref.getInt("plugin_mgr_failed_count", 0);
    }

    private void setPluginMgrFailedCount(int count) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("mgr_plugin_loader", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("plugin_mgr_failed_count", count);
        editor.commit();
    }

    /**
     * Empty strings are dropped; other messages reach the host as traceInfo events, and only if
     * init() supplied a listener.
     */
    private void trace(String info) {
        if (TextUtils.isEmpty(info)) {
            return;
        }
        notifyEvent(ILoadEvent.traceInfo, info);
    }

    /**
     * Same as trace, but sent as traceError.
     */
    private void error(String info) {
        if (TextUtils.isEmpty(info)) {
            return;
        }
        notifyEvent(ILoadEvent.traceError, info);
    }

    /**
     * Metadata read from a plugin directory's app.json, plus the two files found there.
     */
    private class Plugin {
        private String appId;
        private String name;
        private String version;
        private String pluginClass;
        private String caps;
        private File pluginFile;
        private File appInfoFile;

        /**
         * Requires both files to still exist and a non-empty appId from app.json; pluginClass is
         * not checked here, so a missing one only fails in tryLoadPlugin.
         */
        public boolean isReady() {
            return pluginFile != null && appInfoFile != null
                    && !TextUtils.isEmpty(appId)
                    && pluginFile.exists() && appInfoFile.exists()
                    ;
        }

        /**
         * Parses app.json at once; any exception is printed and swallowed, leaving the unread
         * fields null, and a null appId makes isReady false.
         */
        public void setAppInfoFile(File appInfoFile) {
            this.appInfoFile = appInfoFile;
            String json = FileUtil.readFileAsString(appInfoFile);
            try {
                JSONObject obj = JSON.parseObject(json);
                appId = obj.getString("appId");
                name = obj.getString("name");
                version = obj.getString("version");
                pluginClass = obj.getString("pluginClass");
                caps = obj.getString("caps");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public String getAppId() {
            return appId;
        }

        public String getPluginClass() {
            return pluginClass;
        }

        public String getVersion() {
            return version;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Listener exceptions are caught and printed, so a failing listener cannot break loading or
     * the watchdog thread.
     */
    private void notifyEvent(String name, String data) {
        if (eventNotifier != null) {
            try {
                eventNotifier.onEvent(name, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //动态类加载，不自动更新Manager，需要更新Manager请使用load()
    public void loadPackageInManager() throws ClassNotFoundException {
        // Returns without doing anything once a manager exists, whether it came from this method
        // or from load().
        if(manager != null){
            Log.w(TAG, "loadPackageInManager must be invoke once and DON'T invoke load()");
            return;
        }
        // The manager class comes from the host's own class loader rather than an unpacked apk, so
        // no directory is prepared and the host's Resources are served; it then gets the same
        // config and preload commands as load() sends.
        Class clazz = getClass().getClassLoader().loadClass("com.britenia.sunday.plugin.MyPlugin");
        try {
            Object pluginObj = clazz.newInstance();
            if (pluginObj instanceof IManager) {
                manager = (IManager) pluginObj;
                managerResource = mContext.getResources();
                manager.onPluginClassLoad("zlzp-pluginManager", hostPluginEnv);
            }

            //miniAppPath 特别指定miniapp的解压目录和判断版本更新的文件(zip)
            if (manager != null) {
                JSONObject obj = new JSONObject();
                obj.put("func", "config");
                JSONObject args = new JSONObject();
                obj.put("args", args);
                args.put("miniAppPath", getDir(MINIAPP_DIR).getAbsolutePath());
                args.put("managerUpdateDir", getDir(UPDATE_DIR).getAbsolutePath());
                manager.invoke(null, null, obj.toJSONString());

                //指定初始化URL
                obj = new JSONObject();
                obj.put("func", "preload");
                args = new JSONObject();
                obj.put("args", args);
                args.put("preloadUrl", getInitUrl());
                manager.invoke(null, null, obj.toJSONString());
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after a manager is loaded and before start(); it calls the static no-argument
     * registerLocalMiniApps through the manager's class loader, and reflective errors are only
     * printed.
     */
    public void enableDebug() {
        if (manager == null) {
            Log.w(TAG, "Host App must be invoke ManagerPluginLoader.load() first");
            return;
        }
        if (managerPluginRunning != null) {
            Log.w(TAG, "Host App must be invoke ManagerPluginLoader.enableDebug() before start.");
            return;
        }
        ClassLoader cl = manager.getClass().getClassLoader();

        Method method = null;
        Class clazz = null;
        try {
            clazz = cl.loadClass("com.britenia.sunday.plugin.Debug");
            method = clazz.getMethod("registerLocalMiniApps");
            method.invoke(null, (Object[]) null);
            Log.w(TAG, "enableDebug OK, you must be disable it in RELEASE VERSION.");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}

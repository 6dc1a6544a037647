/*
 * Robolectric tests of the manager plug-in loader, a shared singleton that each setup resets and
 * re-initialises with the app, ProxyActivity, an event recorder and a host plug-in. Its state
 * lives in getDir directories, preference files and the hostPluginEnv field; reload imitates a
 * fresh start.
 */
package com.britenia.zlzp.streaming;

import android.content.Context;
import android.content.SharedPreferences;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.plugin.host.utils.FileUtil;
import com.britenia.zlzp.streaming.activity.ProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The loader's failure count, updates, plug-in environment and calls. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ManagerPluginLoader loader = ManagerPluginLoader.I;
    private final TestSupport.Events events = new TestSupport.Events();
    private final HostPlugin host = new HostPlugin();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLoader();
        loader.init(app, ProxyActivity.class, events, host);
        loader.setPreloadUrl("http://localhost/preload");
    }

    /**
     * getDir creates the directory when absent, so listing it works even before the loader has
     * written there.
     */
    private File dir(String name) {
        return app.getDir(name, Context.MODE_PRIVATE);
    }

    private IPluginEnv env() throws Exception {
        return (IPluginEnv) TestSupport.field(loader, "hostPluginEnv");
    }

    private void reload() throws Exception {
        TestSupport.resetLoader();
        loader.init(app, ProxyActivity.class, events, host);
        loader.load();
    }

    @Test
    public void thirdFailureClearsTheWorkingCopyAndResetsTheCount() throws Exception {
        loader.load();
        SharedPreferences prefs = app.getSharedPreferences("mgr_plugin_loader", Context.MODE_PRIVATE);
        // Each failed event bumps a count kept in preferences and asks for a restart; two failures
        // leave the unpacked working copy in place.
        env().onEvent("failed", "");
        env().onEvent("failed", "");
        assertEquals(2, prefs.getInt("plugin_mgr_failed_count", -1));
        assertTrue(new File(dir("manager-working-dir"), "app.json").exists());

        // The third failure wipes the working copy and sets the count back to 0; all three
        // failures asked for a restart.
        env().onEvent("failed", "");
        assertEquals(0, prefs.getInt("plugin_mgr_failed_count", -1));
        assertEquals(0, dir("manager-working-dir").list().length);
        assertEquals(3, events.list.stream().filter("restartApp:"::equals).count());
    }

    @Test
    public void updateZipIsInstalledOnNextLoadAndNewAppVersionClearsBothDirs() throws Exception {
        loader.load();
        File working = dir("manager-working-dir");
        // The update is the working copy with its version raised from 1.0.0 to 2.0.0, zipped as
        // app.json and android/plugin.apk.
        String appJson = FileUtil.readFileAsString(new File(working, "app.json")).replace("1.0.0", "2.0.0");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir("manager-update-dir"), "manager_update.zip")))) {
            zip.putNextEntry(new ZipEntry("app.json"));
            zip.write(appJson.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("android/plugin.apk"));
            zip.write(Files.readAllBytes(new File(working, "android/plugin.apk").toPath()));
        }
        // On the next load the zip is unpacked over the working copy, the update directory is
        // emptied, and the manager still loads.
        reload();
        assertTrue(FileUtil.readFileAsString(new File(working, "app.json")).contains("2.0.0"));
        assertEquals(0, dir("manager-update-dir").list().length);
        assertNotNull(loader.getPluginManager());

        // A leftover file plus a stored version code 441, unlike the installed 442, mark an app
        // upgrade: loading empties the update directory, brings the working copy back to 1.0.0 and
        // stores the new code.
        new File(dir("manager-update-dir"), "stale").createNewFile();
        app.getSharedPreferences("app_common", Context.MODE_PRIVATE).edit().putString("app_versionCode", "441").commit();
        reload();
        assertEquals(0, dir("manager-update-dir").list().length);
        assertTrue(FileUtil.readFileAsString(new File(working, "app.json")).contains("1.0.0"));
        assertEquals("442", app.getSharedPreferences("app_common", Context.MODE_PRIVATE).getString("app_versionCode", ""));
    }

    @Test
    public void envServesHostAndManagerAndTakesKnownEventsOnly() throws Exception {
        loader.load();
        IPluginEnv env = env();
        // The environment hands plug-ins the host plug-in, the app context, ProxyActivity for any
        // id, and resources only for the manager's id.
        assertSame(host, env.getPluginHostApp());
        assertSame(app, env.getHostContext());
        assertEquals(ProxyActivity.class, env.getProxyActivityClass("any"));
        assertNotNull(env.getPluginResource("zlzp-pluginManager"));
        assertNull(env.getPluginResource("other"));
        assertSame(loader.getPluginManager(), env.getPluginManager());

        // trace and error become traceInfo and traceError events, a mini-app load failure becomes
        // a traceInfo line naming it, restartApp is passed on, and unknown or empty names return
        // false.
        env.trace("t");
        env.error("e");
        assertTrue(env.onEvent("miniappLoadFailed", "demo"));
        assertTrue(env.onEvent("restartApp", "r"));
        assertFalse(env.onEvent("unknown", ""));
        assertFalse(env.onEvent("", ""));
        assertTrue(events.list.containsAll(java.util.Arrays.asList(
                "traceInfo:t", "traceError:e", "traceInfo:小程序加载失败：demo", "restartApp:r")));
    }

    @Test
    public void findPluginAndDebugMiniAppsBeforeStartOnlyAndExit() throws Exception {
        assertNull(loader.findPlugin("zlzp-hostApp"));
        loader.enableDebug();
        assertFalse(TestSupport.debugLocalMiniApps());
        loader.load();
        File miniApp = new File(dir("zlzp-miniapp-dir"), "demo");
        miniApp.mkdirs();
        Files.write(new File(miniApp, "app.json").toPath(), "{\"appId\":\"demo\",\"version\":\"1\"}".getBytes("UTF-8"));

        // Debug switched on after load but before start lets start pick up the local demo mini
        // app, which can be found once finalComplete is reported.
        loader.enableDebug();
        assertTrue(loader.start(null));
        TestSupport.waitFor(() -> events.list.contains("finalComplete:"));
        // findPlugin resolves the host and manager by their fixed ids and mini apps by appId, and
        // gives null for anything else.
        assertSame(host, loader.findPlugin("zlzp-hostApp"));
        assertSame(loader.getPluginManager(), loader.findPlugin("zlzp-pluginManager"));
        assertEquals("demo", loader.findPlugin("demo").id());
        assertNull(loader.findPlugin("nobody"));
        reload();
        loader.start(null);
        // Once started, a later enableDebug leaves local mini-app debugging off.
        loader.enableDebug();
        assertFalse(TestSupport.debugLocalMiniApps());

        loader.onAppExit();
        assertNull(loader.getPluginManager());
        assertNull(loader.findPlugin("zlzp-hostApp"));
    }

    @Test
    public void loadPackageInManagerLoadsTheBundledManagerWithoutUnpacking() throws Exception {
        // This path loads the manager without writing to the working directory and gives it the
        // preload URL set in setUp; a second call keeps the same instance.
        loader.loadPackageInManager();
        IManager manager = loader.getPluginManager();
        assertEquals("zlzp-pluginManager", manager.id());
        assertEquals(0, dir("manager-working-dir").list().length);
        assertEquals("http://localhost/preload", TestSupport.field(manager, "preloadUrl"));
        loader.loadPackageInManager();
        assertSame(manager, loader.getPluginManager());
    }
}

/*
 * Checks the boot from launcher to main screen on Robolectric. That covers the splash and its
 * status bar, the manager plug-in unpacked and given its directories and preload URL, the web page
 * and back handling, and the loader's heartbeat watch. Each test resets the shared loader first.
 * Parts of the boot run on background threads, so tests wait with TestSupport.waitFor, which idles
 * the main looper and also sleeps.
 */
package com.britenia.zlzp.streaming;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.view.ViewGroup;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.zlzp.streaming.activity.ProxyActivity;
import com.britenia.zlzp.streaming.fragment.MainFragment;
import com.britenia.zlzp.streaming.fragment.SplashFragment;
import com.britenia.zlzp.streaming.utils.AsyncHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, boot the manager plug-in, watch it, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLoader();
    }

    @Test
    public void launcherShowsSplashWithWhiteStatusBar() throws Exception {
        // Holds the boot back on AsyncHandler's thread until the splash has been seen.
        CountDownLatch seen = new CountDownLatch(1);
        // Posted before the activity is built, this task sits ahead of the boot's work on that
        // thread.
        AsyncHandler.post(() -> {
            try {
                seen.await();
            } catch (InterruptedException ignore) {
            }
        });
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SplashFragment);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        // The user leaves the splash before the boot is done; the main screen is there on return.
        controller.pause().stop();
        seen.countDown();
        // The swap to MainFragment happens while the activity is stopped, and waitFor runs the
        // looper until it is done.
        TestSupport.waitFor(() -> TestSupport.mainFragment(activity) != null);
        controller.restart().resume();
        // Restarting and resuming the activity brings the new fragment to resumed state with it.
        assertTrue(TestSupport.mainFragment(activity).isResumed());
    }

    @Test
    public void bootUnpacksManagerAndHandsItConfigAndPreload() throws Exception {
        TestSupport.launchToMain();
        // Both files come from unpacking the manager into its working directory before it is
        // loaded.
        File working = app.getDir("manager-working-dir", Context.MODE_PRIVATE);
        assertTrue(new File(working, "app.json").isFile());
        assertTrue(new File(working, "android/plugin.apk").isFile());

        IManager manager = ManagerPluginLoader.I.getPluginManager();
        assertEquals("zlzp-pluginManager", manager.id());
        assertEquals(app.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE).getAbsolutePath(), TestSupport.field(manager, "miniAppPath"));
        assertEquals(app.getDir("manager-update-dir", Context.MODE_PRIVATE).getAbsolutePath(), TestSupport.field(manager, "managerUpdateDir"));
        String preload = (String) TestSupport.field(manager, "preloadUrl");
        // \Q...\E takes the preload URL literally. After it must come mac= with twelve lowercase
        // hex digits and the fixed version, e.g. ?mac=0a1b2c3d4e5f&version=1.0.442. The actual URL
        // is the failure message.
        assertTrue(preload, preload.matches("\\Q" + IndexUrlHelper.getPreloadUrl() + "\\E\\?mac=[0-9a-f]{12}&version=1\\.0\\.442"));
    }

    @Test
    public void successShowsMainScreenAndBackWalksPageHistory() throws Exception {
        SplashActivity activity = TestSupport.launchToMain();
        MainFragment main = TestSupport.mainFragment(activity);
        WebView web = (WebView) ((ViewGroup) main.getView()).getChildAt(0);
        assertEquals("https://api.backend.example/home/entrance", shadowOf(web).getLastLoadedUrl());
        // The main screen turns the status bar from the splash's white to #135aa9.
        assertEquals(Color.parseColor("#135aa9"), activity.getWindow().getStatusBarColor());

        web.loadUrl("https://api.backend.example/next");
        shadowOf(web).pushEntryToHistory("https://api.backend.example/home/entrance");
        shadowOf(web).pushEntryToHistory("https://api.backend.example/next");
        // With two history entries the first back is a page step in the web view and the activity
        // stays. The second back finds no earlier page and finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void managerWithoutHeartbeatFor15sIsRestarted() throws Exception {
        TestSupport.Events events = new TestSupport.Events();
        ManagerPluginLoader loader = ManagerPluginLoader.I;
        // The loader is driven by hand instead of through SplashActivity, so Events records its
        // notices, restartApp among them.
        loader.init(app, ProxyActivity.class, events, new HostPlugin());
        loader.load();
        // The stand-in reports from its own thread; without it, no heartbeat comes.
        loader.getPluginManager().onPluginDestroy();
        assertTrue(loader.start(null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ((com.britenia.plugin.core.IPluginEnv) TestSupport.field(loader, "hostPluginEnv")).onEvent("heartbeat", "");
        // The heartbeat is sent by hand after 10 s. The next 10 s keep the silence at 10 s, under
        // the 15 s limit, and the real 3.5 s sleep gives background threads time to act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(3500);
        assertFalse(events.list.contains("restartApp:"));

        // Six more seconds make 16 s since the heartbeat, past 15 s, so the loader reports
        // restartApp with empty data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.waitFor(() -> events.list.contains("restartApp:"));
    }
}

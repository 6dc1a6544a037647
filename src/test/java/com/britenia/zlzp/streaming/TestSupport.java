package com.britenia.zlzp.streaming;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.britenia.plugin.host.ILoadEvent;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.zlzp.streaming.fragment.MainFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: ManagerPluginLoader.I outlives one Robolectric test, so each test resets it first.
 */
final class TestSupport {
    interface Condition {
        /**
         * May throw, so a condition can use the reflective helpers directly.
         */
        boolean met() throws Exception;
    }

    /** Records the loader's events as "name:data". */
    static final class Events implements ILoadEvent {
        /**
         * Copy-on-write, so events can be added from another thread while a test reads the list
         * inside waitFor.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(String name, String data) {
            list.add(name + ":" + data);
        }
    }

    static void resetLoader() throws Exception {
        ManagerPluginLoader loader = ManagerPluginLoader.I;
        loader.onAppExit();
        ((AtomicBoolean) field(loader, "running")).set(false);
        ((AtomicBoolean) field(loader, "pluginMgrInMonitor")).set(false);
        // onAppExit alone is not relied on. The running and monitor flags, the running manager and
        // the notifier are cleared directly, so each test starts from an empty loader.
        setField(loader, "managerPluginRunning", null);
        setField(loader, "eventNotifier", null);
        // The switch is static, so the null target reaches it. It goes back to false so an
        // enableDebug in one test does not carry into the next.
        debugField().set(null, false);
    }

    /** The stand-in manager's switch that ManagerPluginLoader.enableDebug turns on. */
    static boolean debugLocalMiniApps() throws Exception {
        return (Boolean) debugField().get(null);
    }

    private static Field debugField() throws Exception {
        Field f = Class.forName("com.britenia.sunday.plugin.Debug").getDeclaredField("localMiniApps");
        f.setAccessible(true);
        return f;
    }

    /** Starts the launcher activity and runs the app until the main screen shows. */
    static SplashActivity launchToMain() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> mainFragment(activity) != null);
        return activity;
    }

    static MainFragment mainFragment(SplashActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null while the container holds anything else, such as the SplashFragment during boot.
        return fragment instanceof MainFragment ? (MainFragment) fragment : null;
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    static void waitFor(Condition condition) throws Exception {
        // A wall-clock limit of 10 s. Each round moves the looper's clock 20 ms and sleeps 20 ms,
        // so there are at most about 500 rounds, and delayed main-thread posts come due along the
        // way.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Answers a permission request as the system does, through the activity's own dispatch. */
    static void answer(Activity activity, ShadowActivity.PermissionsRequest request, int result) throws Exception {
        // These are the extras Activity's dispatch reads. The results array holds one entry,
        // matching a request for one permission.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The dispatch method is not public, hence the reflective call with the request's own
        // code.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, request.requestCode, data);
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}

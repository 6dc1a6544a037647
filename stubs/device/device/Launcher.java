/*
 * Stand-in for the phone: starts the app on Robolectric as the launcher does (the App
 * application, then the manifest's launcher activity), lets it run until the main screen shows or
 * a restart is scheduled, and prints what the screen shows. Run with: mvn test -Dtest=Launcher
 */
package device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.britenia.zlzp.streaming.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final long MAX_WAIT_MS = 20000;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        System.out.println("started " + app.getClass().getSimpleName() + ", then " + launcher.getSimpleName());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long end = System.currentTimeMillis() + MAX_WAIT_MS;
        Fragment fragment = null;
        // The wait gives up after MAX_WAIT_MS, 20 s of real time, whereas a phone keeps the app
        // running with no limit.
        while (System.currentTimeMillis() < end && alarms.getNextScheduledAlarm() == null
                && !((fragment = activity.getSupportFragmentManager().findFragmentById(com.britenia.zlzp.streaming.R.id.container)) instanceof MainFragment)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("screen: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        if (fragment instanceof MainFragment && fragment.getView() != null) {
            WebView web = findWebView(fragment.getView());
            System.out.println("web view: " + (web == null ? "none" : shadowOf(web).getLastLoadedUrl()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message == null ? "" : message.getText()));
        }
        // The alarm is only reported. Nothing here fires it, whereas on a phone it would start
        // that activity again.
        if (alarms.getNextScheduledAlarm() != null) {
            System.out.println("restart scheduled: " + shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        }
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Drives the two ways the app ends itself: a restartApp request to the host plug-in, and a
 * finalFailed event from the loader. Each test resets the shared loader, boots to the main screen,
 * then runs the main looper's paused clock and checks the toast, dialog, alarm, kill and cleared
 * manager in turn.
 */
package com.britenia.zlzp.streaming;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.host.ILoadEvent;
import com.britenia.plugin.host.ManagerPluginLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Restarting the app, and telling of a failed start. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLoader();
        // ShadowProcess keeps killed pids in static state, so clearing them keeps a kill from an
        // earlier test out of the wasKilled checks.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void restartAppFromPluginShowsToastThenRelaunchesOnce() throws Exception {
        TestSupport.launchToMain();
        IPlugin host = ManagerPluginLoader.I.findPlugin("zlzp-hostApp");
        // The first restartApp returns null and starts the countdown. A second one while that
        // countdown is pending gets "ERROR", so only one relaunch is scheduled.
        assertNull(host.invoke(null, null, "{\"func\":\"restartApp\"}"));
        assertEquals("ERROR", host.invoke(null, null, "{\"func\":\"restartApp\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The five-second notice is posted to the main thread, so it only shows once the looper
        // runs.
        assertEquals("应用将在5秒后重启", ShadowToast.getTextOfLatestToast());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // At 4900 ms of the 5000 ms delay there is still no alarm and no kill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The last 100 ms reach 5000 ms. Then exactly one alarm opens SplashActivity, the process
        // is killed and the loader's manager is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(ManagerPluginLoader.I.getPluginManager());
    }

    @Test
    public void finalFailedShowsDialogWhoseOkEndsTheApp() throws Exception {
        TestSupport.launchToMain();
        // The notifier is read from the loader by reflection, so the test can raise finalFailed as
        // the loader would.
        ILoadEvent events = (ILoadEvent) TestSupport.field(ManagerPluginLoader.I, "eventNotifier");
        events.onEvent(ILoadEvent.finalFailed, "");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(ManagerPluginLoader.I.getPluginManager());
    }
}

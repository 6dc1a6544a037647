/*
 * Robolectric tests of ProxyActivity, the host activity that wraps a plug-in activity named by the
 * pluginId and activityClass extras. The manager plug-in's activity records the calls it receives
 * in a steps list, which the test reads by reflection to check that the proxy forwards lifecycle
 * steps in order.
 */
package com.britenia.zlzp.streaming;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenia.zlzp.streaming.activity.ProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ProxyActivity shows a plug-in's activity and passes everything on to it. */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLoader();
        TestSupport.launchToMain();
    }

    private static ActivityController<ProxyActivity> proxy(String pluginId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyActivity.class)
                .putExtra("pluginId", pluginId)
                .putExtra("activityClass", "com.britenia.sunday.plugin.ManagerActivity");
        // setup() runs create, start and resume, so the plug-in already has three steps when the
        // test gets the activity.
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsThePluginActivityAndForwardsToIt() throws Exception {
        ActivityController<ProxyActivity> controller = proxy("zlzp-pluginManager");
        ProxyActivity activity = controller.get();
        // The plug-in activity's view is the first child of the content frame; its text starts
        // with the plug-in id and a newline.
        TextView view = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view.getText().toString().startsWith("zlzp-pluginManager\n"));

        Object plugin = TestSupport.field(activity, "pluginActivity");
        List<String> steps = (List<String>) TestSupport.field(plugin, "steps");
        // restart() runs onRestart and then onStart, which is why onStart appears twice in the
        // expected list.
        controller.pause().stop().restart().resume();

        // A rotation that the proxy handles itself reaches Activity's own step, which the system
        // checks, and then the plug-in.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // Declaring orientation and screen size as handled makes a rotation call
        // onConfigurationChanged rather than recreate the activity.
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        // mCalled is cleared so that reading it afterwards shows whether the proxy called the
        // superclass step.
        Field called = Activity.class.getDeclaredField("mCalled");
        called.setAccessible(true);
        called.set(activity, false);
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        assertTrue(called.getBoolean(activity));
        assertEquals("[onCreate, onStart, onResume, onPause, onStop, onRestart, onStart, onResume, onConfigurationChanged]", steps.toString());

        // A start aimed at another activity but carrying pluginId is redirected to ProxyActivity.
        activity.startActivity(new Intent(activity, SplashActivity.class).putExtra("pluginId", "zlzp-pluginManager"));
        assertEquals(ProxyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownPluginLeavesAPlainActivity() throws Exception {
        ProxyActivity activity = proxy("nobody").get();
        assertNull(TestSupport.field(activity, "pluginActivity"));
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}

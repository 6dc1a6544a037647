/*
 * Robolectric tests of the helper rules: the URLs each build type selects, device and package
 * facts, clearing a directory and reading a file, and the logger's two filters. All use the
 * Robolectric application as Context.
 */
package com.britenia.zlzp.streaming;

import android.content.Context;

import com.britenia.plugin.host.utils.AppVersion;
import com.britenia.plugin.host.utils.FileUtil;
import com.britenia.zlzp.streaming.utils.DeviceKit;
import com.britenia.zlzp.streaming.utils.Logger;
import com.britenia.zlzp.streaming.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The helpers' rules. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void urlsFollowTheBuildTypeAndFallBackToProduction() throws Exception {
        assertEquals("https://api.backend.example/home/entrance", IndexUrlHelper.getIndexUrl());
        assertTrue(IndexUrlHelper.getPreloadUrl().endsWith("/preload/configs/detail/manager"));
        // The lookup is a private static method, so it is reached by reflection and invoked with a
        // null receiver.
        Method byType = IndexUrlHelper.class.getDeclaredMethod("getUrlsByBuildType", String.class);
        byType.setAccessible(true);
        String[] prod = (String[]) byType.invoke(null, "release");
        // Mixed-case BETA and Debug still pick their own URL sets, told apart by port, while an
        // unknown type such as staging gets the same contents as release.
        assertTrue(((String[]) byType.invoke(null, "BETA"))[0].contains(":41248/"));
        assertTrue(((String[]) byType.invoke(null, "Debug"))[0].contains(":41247/"));
        assertArrayEquals(prod, (String[]) byType.invoke(null, "staging"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void deviceHelpers() {
        // The pattern fits a read wlan0 address and the fallback alike, so it holds whatever
        // interfaces the environment has.
        assertTrue(DeviceKit.getMacAddr().matches("([0-9A-F]{2}-){5}[0-9A-F]{2}"));
        // hdpi means density 1.5, so 3 dp is 4.5 px, and the expected 5 shows the half rounds up.
        assertEquals(5, SystemUtils.dp2px(3));
        assertEquals(app.getPackageName(), SystemUtils.getProcessName(app));
        assertEquals(442, AppVersion.getVersionCode(app));
        assertEquals("1.0.442", AppVersion.getVersionName(app));
    }

    @Test
    public void clearDirEmptiesNestedDirsAndReadingAMissingFileGivesNull() throws Exception {
        File dir = new File(app.getFilesDir(), "d");
        File nested = new File(dir, "a/b");
        assertTrue(nested.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(nested, "f.txt"))) {
            out.write("中文".getBytes("UTF-8"));
        }
        assertEquals("中文", FileUtil.readFileAsString(new File(nested, "f.txt")));

        // clearDir deletes everything under dir, nested folders too, but keeps dir itself.
        FileUtil.clearDir(dir);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        assertNull(FileUtil.readFileAsString(new File(nested, "f.txt")));
        assertNull(FileUtil.readFileAsString(null));
    }

    @Test
    public void loggerLogsOnlyWhenAllowedAndAtOrAboveItsLevel() {
        Logger.setAllowLog(true);
        // At level ERROR the info line is dropped; once logging is disallowed the second error
        // goes too, leaving one entry.
        Logger.setLogLevel(Logger.LogType.ERROR);
        Logger.i("T", "info");
        Logger.e("T", "error");
        Logger.setAllowLog(false);
        Logger.e("T", "hidden");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("error", ShadowLog.getLogsForTag("T").get(0).msg);
    }
}

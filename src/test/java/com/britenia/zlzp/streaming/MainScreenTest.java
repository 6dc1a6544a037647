/*
 * Robolectric tests of the main screen after launch: the host plug-in as a view container that
 * stacks, moves and removes native views over the page, and the page's file chooser, which checks
 * storage permission, starts the picker and answers the page. choose drives the WebView's chrome
 * client directly, and setWebEngine lets the WebView parse the picker's result.
 */
package com.britenia.zlzp.streaming;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.zlzp.viewcontainer.ContainerViewImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native views overlaid on the page, and a file uploaded from the page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SplashActivity activity;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLoader();
        activity = TestSupport.launchToMain();
    }

    @Test
    public void pluginOverlaysViewsByZIndexResizesAndRemovesThem() throws Exception {
        IViewContainer host = (IViewContainer) ManagerPluginLoader.I.findPlugin("zlzp-hostApp");
        // A view added before there is a container is refused and leaves no trace.
        FrameLayout main = (FrameLayout) TestSupport.field(ContainerViewImpl.I(), "mContainer");
        // mContainer is swapped out by reflection to imitate the time before the main screen sets
        // one, then setContainer puts it back.
        TestSupport.setField(ContainerViewImpl.I(), "mContainer", null);
        assertFalse(host.addView(new View(activity), new Rect(0, 0, 1, 1), 0));
        ContainerViewImpl.I().setContainer(main);
        View top = new View(activity);
        View bottom = new View(activity);
        // Children are ordered by zIndex, not by insertion: bottom, added second with 1, sits at
        // index 0 below top with 2.
        assertTrue(host.addView(top, new Rect(0, 0, 100, 100), 2));
        assertTrue(host.addView(bottom, new Rect(10, 10, 50, 50), 1));
        FrameLayout container = (FrameLayout) top.getParent();
        assertSame(bottom, container.getChildAt(0));
        assertSame(top, container.getChildAt(1));

        // resize keeps left and top as margins and turns right and bottom into sizes: 25 - 5 = 20
        // wide, 36 - 6 = 30 high.
        assertTrue(host.resize(top, new Rect(5, 6, 25, 36)));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) top.getLayoutParams();
        assertEquals(Arrays.asList(5, 6, 20, 30), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));

        int[] at = new int[2];
        container.getLocationOnScreen(at);
        // getPosition is the container's rectangle on screen, built from its screen location and
        // its size.
        assertEquals(new Rect(at[0], at[1], at[0] + container.getWidth(), at[1] + container.getHeight()), host.getPosition());

        // Removing works once; a view no longer in the container can be neither removed nor
        // resized.
        assertTrue(host.removeView(top));
        assertNull(top.getParent());
        assertFalse(host.removeView(top));
        container.removeView(bottom);
        assertFalse(host.resize(bottom, new Rect(0, 0, 1, 1)));

        AtomicReference<Throwable> offMain = new AtomicReference<>();
        // addView checks the calling thread and throws off the main thread instead of touching
        // views there.
        Thread thread = new Thread(() -> {
            try {
                host.addView(new View(activity), new Rect(), 0);
            } catch (RuntimeException e) {
                offMain.set(e);
            }
        });
        thread.start();
        thread.join();
        assertEquals("not the ui thread.", offMain.get().getMessage());
    }

    private void choose(Intent picker) {
        // The page's WebView is the first child of the main fragment's root view.
        WebView web = (WebView) ((ViewGroup) TestSupport.mainFragment(activity).getView()).getChildAt(0);
        ValueCallback<Uri[]> callback = uris -> answers.add(uris == null ? "null" : Arrays.toString(uris));
        // Calling the chrome client directly skips the page; true means the app took the request
        // and owns the callback.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"*/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return picker;
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric has no web engine, whose statics parse a picker's result: this stand-in gives
     * the chosen Uri of an OK result, as the engine does for one file.
     */
    private static void setWebEngine(boolean on) throws Exception {
        // WebViewFactoryProvider and its Statics are hidden platform types, so they are loaded by
        // name and implemented with dynamic proxies.
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // Any Statics call answers from its first two arguments, result code and Intent: RESULT_OK
        // gives the Intent's data Uri as a one-element array, anything else null.
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class[]{statics}, (p, method, args) ->
                (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Any provider call returns the parser, so the statics lookup reaches it.
        Object engine = Proxy.newProxyInstance(provider.getClassLoader(), new Class[]{provider}, (p, method, args) -> parser);
        // WebViewFactory keeps its provider in a private static, so setting it affects every
        // WebView in the process until it is set back to null.
        Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, on ? engine : null);
    }

    @Test
    public void fileChooserAsksForStorageThenAnswersThePage() throws Exception {
        setWebEngine(true);
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        // With storage granted, the chooser starts the page's own picker Intent for a result, and
        // an OK result's Uri reaches the page.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        choose(picker);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertSame(picker, started.intent);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals("[[content://files/1]]", answers.toString());

        // Denied while the rationale flag stays set: the page gets null and no dialog appears,
        // since the system may still ask again.
        shadowOf(activity.getApplication()).denyPermissions(storage);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        choose(new Intent(Intent.ACTION_GET_CONTENT));
        TestSupport.answer(activity, shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals("[[content://files/1], null]", answers.toString());
        assertNull(ShadowDialog.getLatestDialog());

        // Denied with the flag cleared counts as never ask again: the page still gets null, and
        // the app now shows a dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        choose(new Intent(Intent.ACTION_GET_CONTENT));
        TestSupport.answer(activity, shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals("[[content://files/1], null, null]", answers.toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        setWebEngine(false);
    }
}

/*
 * Robolectric test of PermissionKit's listener: three camera requests on the main screen, each
 * answered through the activity, must yield exactly denied, never and granted in that order.
 * request() idles the main looper so the request reaches the system before the test reads it back.
 */
package com.britenia.zlzp.streaming;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.britenia.zlzp.streaming.utils.PermissionKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A request sent to the system is answered once, by the state after the result. */
@RunWith(RobolectricTestRunner.class)
public class PermissionKitTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * Each listener call appends one word and the permission, so the order of calls can be
     * compared as a single string.
     */
    private final List<String> results = new ArrayList<>();
    private final PermissionKit.IPermissionResultListener listener = new PermissionKit.IPermissionResultListener() {
        @Override
        public void onGranted() {
            results.add("granted");
        }

        @Override
        public void onDenied(String perm) {
            results.add("denied " + perm);
        }

        @Override
        public void onNeverAskAgain(String perm) {
            results.add("never " + perm);
        }
    };

    private ShadowActivity.PermissionsRequest request(Activity activity) {
        PermissionKit.requestPermission(activity, CAMERA, listener);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void resultsReachTheListenerOncePerRequest() throws Exception {
        TestSupport.resetLoader();
        SplashActivity activity = TestSupport.launchToMain();

        // A first denial sets the rationale flag: the system may ask again.
        ShadowActivity.PermissionsRequest first = request(activity);
        // The flag is set before the answer because the kit reads it after the result to tell a
        // plain denial from a permanent one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        TestSupport.answer(activity, first, PERMISSION_DENIED);
        // Answering the same request twice must still give one denied, so a repeated result is
        // ignored.
        TestSupport.answer(activity, first, PERMISSION_DENIED);

        // So the next request goes to the system again; a denial that clears the flag is for good.
        ShadowActivity.PermissionsRequest second = request(activity);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], false);
        TestSupport.answer(activity, second, PERMISSION_DENIED);

        ShadowActivity.PermissionsRequest third = request(activity);
        // The permission is granted before answering, so the state read after the result agrees
        // with PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        TestSupport.answer(activity, third, PERMISSION_GRANTED);
        assertEquals("[denied " + CAMERA[0] + ", never " + CAMERA[0] + ", granted]", results.toString());
    }
}

/*
 * Wraps Android runtime permission requests behind a three-way listener. requestPermission posts
 * to the main thread, builds a PermissionObj with a fresh request code, and either reports success
 * at once when every permission is already held or stores the object in requestMaps and asks the
 * system. The hosting Activity must forward its own onRequestPermissionsResult to the static one
 * here. That method finds the pending object by code, re-checks the live permission state, and
 * calls onGranted once or onDenied/onNeverAskAgain per missing permission before dropping the
 * entry.
 */
package com.britenia.zlzp.streaming.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.HashMap;
import java.util.Map;

public class PermissionKit {
    /**
     * Bound to the main looper so that all request work, including reads and writes of
     * requestMaps, runs on the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps a permission to the first API level that defines it. Permissions not listed here count
     * as existing on every level.
     */
    private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS = new SimpleArrayMap<>(13);

    static {
        MIN_SDK_PERMISSIONS.put(Manifest.permission.ADD_VOICEMAIL, 14);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.READ_CALL_LOG, 16);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.READ_EXTERNAL_STORAGE, 16);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.WRITE_CALL_LOG, 16);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.BODY_SENSORS, 20);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.SYSTEM_ALERT_WINDOW, 23);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.WRITE_SETTINGS, 23);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.READ_PHONE_NUMBERS, 26);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.ANSWER_PHONE_CALLS, 26);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.ACCEPT_HANDOVER, 28);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.ACTIVITY_RECOGNITION, 29);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.ACCESS_MEDIA_LOCATION, 29);
        MIN_SDK_PERMISSIONS.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 29);
    }

    /**
     * 检查权限是否存在
     */
    private static boolean permissionExists(String permission) {
        // Example: ACCESS_BACKGROUND_LOCATION on API 28 gives minSdk 29 > 28, so this returns
        // false. hasSelfPermissions then treats that permission as granted.
        Integer minSdk = MIN_SDK_PERMISSIONS.get(permission);
        return minSdk == null || Build.VERSION.SDK_INT >= minSdk;
    }

    public interface IPermissionResultListener {
        void onGranted();
        void onDenied(String perm);
        void onNeverAskAgain(String perm);
    }

    private PermissionKit() {
    }

    /**
     * Pre-incremented by genRequestCode, so the first code handed out is 1001 and each later
     * request gets the next integer.
     */
    private static int requestPermissionCode = 1000;

    private static int genRequestCode() {
        return ++requestPermissionCode;
    }

    /**
     * Ties one request's code to its Activity and listener between the system request and the
     * forwarded result.
     */
    private static class PermissionObj {
        private Context context;
        private final int requestCode;
        private IPermissionResultListener resultListener;
        public PermissionObj() {
            requestCode = genRequestCode();
        }
        public void setListener(IPermissionResultListener resultListener) {
            this.resultListener = resultListener;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        /**
         * grantResults is not read. The outcome comes from re-checking the permissions against the
         * context, so the same method serves both the already-granted shortcut and real system
         * results.
         */
        public void dispatchResult(int requestCode, String[] permissions, int[] grantResults) {
            if(this.resultListener == null) {
                return;
            }
            if(requestCode != this.requestCode) {
                return;
            }
            if(hasSelfPermissions(context, permissions)) {
                this.resultListener.onGranted();
            }
            else {
                // Only permissions still missing produce a callback, so a request for three
                // permissions with two refused fires two callbacks and never fires onGranted.
                for (String permission : permissions) {
                    if(!hasSelfPermissions(context, permission)) {
                        // context is always the Activity passed to requestPermission, so this cast
                        // holds. After a denial the rationale flag is set only while the system may
                        // still ask again; without it the denial was for good.
                        if(shouldShowRequestPermissionRationale((Activity) context, permission)) {
                            this.resultListener.onDenied(permission);
                        }
                        else {
                            this.resultListener.onNeverAskAgain(permission);
                        }
                    }
                }
            }

            // The entry is dropped after the callbacks, so a second result with the same code is
            // ignored by onRequestPermissionsResult.
            if(null != requestMaps) {
                requestMaps.remove(getRequestCode());
            }
        }
    }
    /**
     * Pending requests keyed by request code. An entry is added just before
     * ActivityCompat.requestPermissions and removed in dispatchResult.
     */
    private static Map<Integer, PermissionObj> requestMaps = new HashMap<>();

    /**
     * 请求权限结果 接收端对应方法需要调用PermissionKit.onRequestPermissionsResult进行接口的分发
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes that were never issued here find no entry and are ignored, so an Activity can
        // forward every permission result to this method.
        PermissionObj permObj = requestMaps.get(requestCode);
        if(null == permObj) {
            return;
        }

        permObj.dispatchResult(requestCode, permissions, grantResults);
    }

    /**
     * 请求权限
     */
    public static void requestPermission(final Activity activity, final String[] permissions, final IPermissionResultListener listener) {
        // Because the work is posted, the listener is called on a later main-loop turn even when
        // everything is already granted, never inside this call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 需要请求的对象
                PermissionObj permObj = new PermissionObj();
                permObj.setContext(activity);
                permObj.setListener(listener);

                // 首先检查所有权限是否是授权通过的，如果已经授权了，就直接跳过后续，进入授权通过的结果回调
                if(hasSelfPermissions(activity, permissions)) {
                    // Builds an all-granted result only to fit dispatchResult's signature. The
                    // request code matches, so dispatch proceeds straight to onGranted.
                    int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        grantResults[i] = PackageManager.PERMISSION_GRANTED;
                    }
                    permObj.dispatchResult(permObj.getRequestCode(), permissions, grantResults);
                    return;
                }

                // 未全部授权时，把【请求对象】保存到map中以便后续的回调可以找到
                requestMaps.put(permObj.getRequestCode(), permObj);

                // 最后进行权限的请求
                ActivityCompat.requestPermissions(activity, permissions, permObj.getRequestCode());
            }
        });
    }

    /**
     * 该权限是否已经授权
     */
    public static boolean hasSelfPermissions(Context context, String... perms) {
        // An empty array passes the loop and returns true. The first permission that is missing
        // ends the loop with false.
        for (String perm : perms) {
            // A permission the running SDK does not define is treated as held, so it never blocks
            // onGranted.
            boolean hasPerm = (!permissionExists(perm) || hasSelfPermission(context, perm));

            if (!hasPerm) {
                return false;
            }
        }

        return true;
    }

    private static boolean hasSelfPermission(Context context, String perm) {
        boolean result;
        try {
            int checkResult = PermissionChecker.checkSelfPermission(context, perm);
            result = checkResult == PermissionChecker.PERMISSION_GRANTED;
        }
        catch (RuntimeException e) {
            result = false;
        }
        return result;
    }

    /**
     * 权限是否曾被拒绝但仍可再次请求；拒绝后为false即【不再提示】
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... perms) {
        // Returns true as soon as any one permission has the flag set. It returns false for an
        // empty array or when no permission has it.
        for (String perm : perms) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);

            if(rationale) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提示权限的原因
     */
    public static void showPermissionRationale(Context context, String message){
        // Shows a titled alert with a single confirm button. The button's listener is empty, so a
        // click only closes the dialog through AlertDialog's default dismissal.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

}

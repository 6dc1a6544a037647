/*
 * Common AppCompat base for the app's activities: it forwards permission results to PermissionKit,
 * offers a static exit routine and logs when an instance is finalized.
 */
package com.britenia.zlzp.streaming.base;

import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.zlzp.streaming.utils.PermissionKit;

/**
 * 抽象基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionKit gets each result after the framework's own handling.
        PermissionKit.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Destroys the manager plug-in, then ends the app's process.
     */
    public static void exitApp(){
        ManagerPluginLoader.I.onAppExit();
        // The plugin cleanup must come first, because nothing runs after killing the own process.
        Process.killProcess(Process.myPid());
    }



    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Tagged with the concrete subclass's simple name.
        Log.i(getClass().getSimpleName(),"----- finalize ----");
    }
}

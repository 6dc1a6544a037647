/*
 * Stand-in for the manager plug-in's debug switch (outside code that cannot be had here). The host
 * calls registerLocalMiniApps() through the manager's class loader before start.
 */
package com.britenia.sunday.plugin;

public class Debug {
    static volatile boolean localMiniApps = false;

    /**
     * At start the manager then registers each folder under miniAppPath that holds an app.json,
     * by the appId in it.
     */
    public static void registerLocalMiniApps() {
        localMiniApps = true;
    }
}

/*
 * Receives events a plug-in sends back, each a name with data.
 */
package com.britenia.plugin.core;

/**
 * 插件回调
 */
public interface IPluginCallback {
    void call(String event, String data);
}

/*
 * Callback a host implements to receive loader events, each sent as one of these names with a
 * string payload.
 */
package com.britenia.plugin.host;

/**
 * 加载插件时的回调Event监听
 */
public interface ILoadEvent {
    String finalComplete = "finalComplete";
    String finalFailed = "finalFailed";
    String restartApp = "restartApp";
    String traceInfo = "traceInfo";
    String traceError = "traceError";
    void onEvent(String name, String data);
}

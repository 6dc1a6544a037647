package com.britenia.plugin.core;

/**
 * 插件管理器，本身也是一个插件
 */
public interface IManager extends IPlugin {
    // 根据ID查找插件
    IPlugin findPluginById(String appId);
}

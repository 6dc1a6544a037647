/*
 * Contract through which a host lends loaded plugins its application, context, resources and
 * plugin manager, and receives their log lines and named events, each event reporting whether the
 * host handled it.
 */
package com.britenia.plugin.core;

import android.content.Context;
import android.content.res.Resources;

/**
 * 插件运行环境，由宿主提供
 */
public interface IPluginEnv {
    // 获取当前application
    IPlugin getPluginHostApp();

    // 获取主App Context
    Context getHostContext();

    // 获取Activity代理类
    Class getProxyActivityClass(String appId);

    // 获取某个插件的Resources，获取PluginManager插件的Resources用appId = "zlzp-pluginManager"
    Resources getPluginResource(String appId);

    // 获取IManager的实例
    IManager getPluginManager();

    void trace(String info);

    void error(String info);

    boolean onEvent(String name, String data);

    String appVersionName();
}

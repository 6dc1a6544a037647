/*
 * Contract between the host and its plug-ins: id, name, version and type identify a plug-in, the
 * host signals load and destroy, and calls go through invoke, token-keyed callback references and
 * page instances.
 */
package com.britenia.plugin.core;

/**
 * 插件接口，宿主和插件之间的调用都经过它
 */
public interface IPlugin {
    String id();

    String name();

    String version();

    int type();

    // 插件类加载后由宿主调用，传入插件ID和运行环境
    void onPluginClassLoad(String appId, IPluginEnv env);

    void onPluginDestroy();

    // 调用插件功能，data为JSON：{"func": ..., "args": ...}
    String invoke(String token, String eventName, String data);

    // 注册回调，返回token
    String addRef(IPluginCallback callback);

    void releaseRef(String token);

    String runInstance(String appId, String page, IPluginCallback callback, String data);

    void destroyInstance(String instanceId);
}

/*
 * Picks backend endpoints by build type. Each environment array holds the entrance URL at index 0
 * and the preload-configuration URL at index 1. Both public getters index into the array chosen
 * for BuildConfig.BUILD_TYPE.
 */
package com.britenia.zlzp.streaming;

public class IndexUrlHelper {
    // 1.生产环境
    private static final String[] PROD_URLS = {
            "https://api.backend.example/home/entrance",
            "https://api.backend.example/manager/miniapp/v2/preload/configs/detail/manager"
    };
    // 2.测试
    private static final String[] TEST_URLS = {
            "http://staging.backend.example:41248/home/entrance",
            "http://staging.backend.example:41248/manager/miniapp/v2/preload/configs/detail/manager"
    };
    // 3.开发
    private static final String[] DEV_URLS = {
            "http://staging.backend.example:41247/home/entrance",
            "http://staging.backend.example:41247/manager/miniapp/v2/preload/configs/detail/manager"
    };

    /**
     * Index 1 is the preload-configuration endpoint. With BUILD_TYPE "release" it resolves to the
     * production entry.
     */
    public static String getPreloadUrl() {
        // 预加载地址根据编译类型选择不同url
        return getUrlsByBuildType(BuildConfig.BUILD_TYPE)[1];
    }

    public static String getIndexUrl() {
        // 首页地址根据编译类型选择不同url
        return getUrlsByBuildType(BuildConfig.BUILD_TYPE)[0];
    }

    private static String[] getUrlsByBuildType(String buildType) {
        String[] urls;
        // Matching ignores case. Any other type, e.g. "staging", falls back to the production
        // URLs, so a new build type gets production until it is added here.
        if ("release".equalsIgnoreCase(buildType)) {
            urls = IndexUrlHelper.PROD_URLS;
        } else if ("beta".equalsIgnoreCase(buildType)) {
            urls = IndexUrlHelper.TEST_URLS;
        } else if ("debug".equalsIgnoreCase(buildType)) {
            urls = IndexUrlHelper.DEV_URLS;
        } else {
            urls = IndexUrlHelper.PROD_URLS;
        }
        return urls;
    }
}

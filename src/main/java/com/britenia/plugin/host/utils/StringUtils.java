package com.britenia.plugin.host.utils;

/**
 * 字符串工具类
 */
public class StringUtils {
    /**
     * Two nulls are equal; null is not equal to any string.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

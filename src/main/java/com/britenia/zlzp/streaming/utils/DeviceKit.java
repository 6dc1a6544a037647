package com.britenia.zlzp.streaming.utils;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息
 */
public class DeviceKit {
    /**
     * The hardware address of wlan0 in the form "AA-BB-CC-DD-EE-FF". Where it cannot be read, the
     * address Android reports to apps without access, "02-00-00-00-00-00".
     */
    public static String getMacAddr() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append('-');
                    }
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception ignore) {
        }
        return "02-00-00-00-00-00";
    }
}

/*
 * Formats a second count as mm:ss, or as hh:mm:ss once it reaches an hour.
 */
package com.zennetor.hn_photovideo_ftp.utils;

import java.util.Locale;

/**
 * 时间格式化
 */
public class DateUtil {

    /**
     * 75 -> "01:15"；一小时起 3725 -> "01:02:05"；负数按 0 算
     */
    public static String convertSecToTimeString(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) {
            // Locale.US keeps the digits ASCII on any device locale.
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}

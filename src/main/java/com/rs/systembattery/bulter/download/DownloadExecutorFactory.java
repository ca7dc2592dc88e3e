package com.rs.systembattery.bulter.download;

import android.content.Context;

/**
 * Hands out the one DownloadExecutor of the app.
 */
public class DownloadExecutorFactory {
    private static DownloadExecutor executor;

    public static synchronized DownloadExecutor getExecutor(Context context) {
        if (executor == null) executor = new DownloadPoolExecutor(context);
        return executor;
    }
}

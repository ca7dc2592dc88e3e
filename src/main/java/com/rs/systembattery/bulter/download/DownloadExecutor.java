/*
 * Contract for starting a download with a listener and looking one up by id.
 */
package com.rs.systembattery.bulter.download;

public interface DownloadExecutor {
    DownloadEntity start(DownloadEntity downloadEntity, DownloadListener downloadListener);
    DownloadEntity query(String id);
}

/*
 * Callbacks for each download stage; onAlreadyDownload takes no entity because it fires before one
 * is created.
 */
package com.rs.systembattery.bulter.download;

public interface DownloadListener{
     void onPrepare(DownloadEntity downloadEntity);//等待
     void onStart(DownloadEntity downloadEntity);//启动
     void onDownloading(DownloadEntity downloadEntity);//进度进展中
     void onCompleted(DownloadEntity downloadEntity);//完成
     void onCancel(DownloadEntity downloadEntity);
     void onError(DownloadEntity downloadEntity, int errorType);//返回异常类型
     void onPause(DownloadEntity downloadEntity);
     void onAlreadyDownload();
}

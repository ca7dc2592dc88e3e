/*
 * A plain holder of one download's state: the id, url, directory and file name are fixed at
 * construction, while total size, completed size and status can change through setters.
 * DownloadDao maps each field to one column and builds instances back from query rows.
 */
package com.rs.systembattery.bulter.download;

/**
 * The stored state of one download, a row kept by DownloadDao.
 */
public class DownloadRecord {
    /**
     * The primary key of the stored row; update() and remove() find rows by it.
     */
    private String downloadId;
    private long totalSize;
    private long completedSize;
    private String url;
    private String saveDirPath;
    private String fileName;
    private int downloadStatus;

    public DownloadRecord(String downloadId, long totalSize, long completedSize, String url,
                          String saveDirPath, String fileName, int downloadStatus) {
        this.downloadId = downloadId;
        this.totalSize = totalSize;
        this.completedSize = completedSize;
        this.url = url;
        this.saveDirPath = saveDirPath;
        this.fileName = fileName;
        this.downloadStatus = downloadStatus;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCompletedSize() {
        return completedSize;
    }

    public void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }

    public String getUrl() {
        return url;
    }

    public String getSaveDirPath() {
        return saveDirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public String toString() {
        // Lists every field; the url, directory and file name are quoted, the id and numbers are
        // not.
        return "DownloadRecord{downloadId=" + downloadId + ", totalSize=" + totalSize + ", completedSize=" + completedSize + ", url='" + url + "', saveDirPath='" + saveDirPath + "', fileName='" + fileName + "', downloadStatus=" + downloadStatus + '}';
    }
}

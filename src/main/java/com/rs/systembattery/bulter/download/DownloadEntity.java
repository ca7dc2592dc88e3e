/*
 * Runs one resumable HTTP download on whatever thread calls run(). Bytes go into a ".temp" file
 * beside the target, progress is saved to a DownloadRecord through downloadDao, and the temp file
 * is renamed to fileName once the completed count equals the total. downloadStatus, completedSize
 * and totalSize are shared with the setters, so another thread can set CANCEL or PAUSE to stop the
 * read loop. setDownloadDao must be called before run(), because every path after the initial
 * pause check uses downloadDao. Listeners added through addListener get every lifecycle callback
 * on the running thread.
 */
package com.rs.systembattery.bulter.download;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadEntity implements Runnable{
    private static final String LOG_TAG = DownloadEntity.class.getSimpleName();
    /**
     * Codes passed to onError: ERROR_TYPE_1 comes from a FileNotFoundException, and ERROR_TYPE_2
     * from any other IOException or from an HTTP status other than 200 or 206.
     */
    public final static int ERROR_TYPE_1 = -1; //文件不存在异常
    public final static int ERROR_TYPE_2 = -2;//IO异常

    /**
     * Reads are 2048 bytes each, so 50 * 1024 = 51200 bytes is reached after 25 full reads; then
     * the record is saved, speed is recomputed and onDownloading fires.
     */
    private int chunkSize = 50 * 1024;  //每累计写入该字节数更新一次进度
    //网络连接超时,50s
    private final static int HTTP_READ_TIMEOUT = 50 * 1000;
    /**
     * Opened in "rwd" mode, so file content is written synchronously to storage on each write;
     * closed in run's finally block.
     */
    private RandomAccessFile tempFile;
    /**
     * Listeners are only ever added, never removed; the same listener added twice is called twice.
     */
    private List<DownloadListener> listeners = new ArrayList<>();
    private String downloadId;
    /**
     * Joined to fileName by plain string concatenation, so this path must end with a file
     * separator.
     */
    private String saveDirPath;

    /**
     * Copies every persisted field but not the DAO, so setDownloadDao is still required before
     * run().
     */
    public static DownloadEntity fromRecord(DownloadRecord download) {
        DownloadEntity downloadEntity = new DownloadEntity();
        downloadEntity.setDownloadStatus(download.getDownloadStatus());
        downloadEntity.setDownloadId(download.getDownloadId());
        downloadEntity.setUrl(download.getUrl());
        downloadEntity.setFileName(download.getFileName());
        downloadEntity.setSaveDirPath(download.getSaveDirPath());
        downloadEntity.setCompletedSize(download.getCompletedSize());
        downloadEntity.setDownloadRecord(download);
        downloadEntity.setTotalSize(download.getTotalSize());
        return downloadEntity;
    }

    private long totalSize;   //总大小
    private long completedSize;    //已完成大小

    public void setDownloadDao(DownloadDao downloadDao) {
        this.downloadDao = downloadDao;
    }

    private DownloadDao downloadDao;

    public void setDownloadRecord(DownloadRecord downloadRecord) {
        this.downloadRecord = downloadRecord;
    }

    private DownloadRecord downloadRecord;
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final static int DOWNLOAD_STATUS_IDEL = -1;//初始状态

    public final static int DOWNLOAD_STATUS_PREPARE = 0;//准备状态

    public final static int DOWNLOAD_STATUS_EXCUTE = 1;//开始下载

    public final static int DOWNLOAD_STATUS_DOWNLOADING = 2;//下载中

    public final static int DOWNLOAD_STATUS_CANCEL = 3;//取消

    public final static int DOWNLOAD_STATUS_ERROR = 4;//异常

    public final static int DOWNLOAD_STATUS_FINISH = 5;//下载完成

    public final static int DOWNLOAD_STATUS_PAUSE = 6;//暂停

    private int downloadStatus = DOWNLOAD_STATUS_IDEL;//下载状态

    private String fileName;       //文件名

    /**
     * KB per second from the last progress step; it is set to 0 whenever the transfer stops or
     * fails.
     */
    private double speed;  //每秒下载的KB

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    /**
     * Integer percentage computed in long arithmetic before conversion to float, e.g. 512000 of
     * 2048000 bytes gives 25, and 999 of 1000 gives 99 rather than 99.9.
     */
    public float getProgress() {
        return totalSize == 0 ? 0 : completedSize * 100 / totalSize;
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

    public String getSaveDirPath() {
        return saveDirPath;
    }

    public void setSaveDirPath(String saveDirPath) {
        this.saveDirPath = saveDirPath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * Set in run() to fileName + ".temp"; the cancel and finish branches rebuild the temp path
     * from it.
     */
    private String tempFileName;

    @Override
    public void run() {

        // A paused entity returns with no callback, so the status must be changed before it is run
        // again.
        if (downloadStatus == DOWNLOAD_STATUS_PAUSE) return;
        downloadStatus = DOWNLOAD_STATUS_PREPARE;
        InputStream inStream = null;
        BufferedInputStream bis = null;
        notifyPrepare();
        try {
            //创建保存目录
            File fileDir = new File(saveDirPath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // A non-empty final file counts as finished: its length becomes both sizes and a
            // FINISH record is saved, with no network request.
            File file = new File(saveDirPath + fileName);
            if (file.exists() && file.length() > 0) {
                this.completedSize = file.length();
                this.totalSize = file.length();
                downloadStatus = DOWNLOAD_STATUS_FINISH;
                DownloadRecord downloadRecord = new DownloadRecord(downloadId, this.totalSize, this.completedSize, url, saveDirPath, fileName, DOWNLOAD_STATUS_FINISH);
                downloadDao.update(downloadRecord);
                notifyCompleted();
                return;
            }
            // A stored record, if any, supplies the sizes from an earlier run.
            downloadRecord = downloadDao.queryById(downloadId);
            tempFileName = fileName+".temp";
            //临时文件
            tempFile = new RandomAccessFile(saveDirPath + tempFileName, "rwd");
            if (downloadRecord != null) {
                completedSize = downloadRecord.getCompletedSize();
                totalSize = downloadRecord.getTotalSize();
            }
            //断点续传
            if (tempFile.length() < completedSize) {
                // Progress cannot exceed the bytes actually on disk; if the record says 300000 but
                // the temp file holds 200000, resuming starts at 200000.
                completedSize = tempFile.length();
            }
            //临时文件已下载完整
            if (tempFile.length() != 0 && downloadRecord != null && totalSize != 0 && totalSize <= tempFile.length()){
                // A temp file at least as long as the known total becomes the file without a
                // request.
                downloadStatus = DOWNLOAD_STATUS_FINISH;
                // Requires an existing record, so a first run with a leftover temp file still
                // downloads.
                completedSize=tempFile.length();
                totalSize = completedSize;
                downloadRecord.setDownloadStatus(downloadStatus);
                downloadRecord.setCompletedSize(completedSize);
                downloadDao.update(downloadRecord);
                new File(saveDirPath + tempFileName).renameTo(file);
                notifyCompleted();
                return;
            }
            downloadStatus = DOWNLOAD_STATUS_EXCUTE;
            //首次启动下载
            if (downloadRecord == null) {
                // On a first run the record starts with whatever sizes are known, and totalSize
                // may be 0.
                downloadRecord = new DownloadRecord(downloadId, totalSize, this.completedSize, url, saveDirPath, fileName, downloadStatus);
            }
            downloadRecord.setCompletedSize(completedSize);
            downloadRecord.setDownloadStatus(downloadStatus);
            downloadDao.update(downloadRecord);
            notifyStart();
            URL urlreq = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlreq.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(HTTP_READ_TIMEOUT);
            connection.setConnectTimeout(HTTP_READ_TIMEOUT);
            // Asks for the remainder of the file, e.g. "bytes=200000-"; a server that honors
            // ranges replies 206, while one that ignores them replies 200 with the whole body.
            connection.setRequestProperty("RANGE", "bytes=" + completedSize + "-");
            int status = connection.getResponseCode();
            if (!(status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL)) {  //回报错误
                speed = 0.0;
                this.downloadStatus = DOWNLOAD_STATUS_ERROR;
                downloadRecord.setCompletedSize(completedSize);
                downloadRecord.setDownloadStatus(this.downloadStatus);
                downloadDao.update(downloadRecord);
                notifyError(ERROR_TYPE_2);
                return;
            }
            // 获取文件大小
            int responseLength = connection.getContentLength();
            // If the length is unknown (-1) or 0, the body is never read, and run continues after
            // the try block with status EXCUTE, which matches no case in the final switch.
            if (responseLength > 0) {
                //数据库中没有总大小时使用响应长度
                if (totalSize <= 0) {
                    // A total already stored in the record takes priority over the response
                    // length.
                    totalSize = responseLength;
                }
                downloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
                speed = 0.0;
                downloadRecord.setTotalSize(totalSize);
                downloadRecord.setDownloadStatus(downloadStatus);
                downloadDao.update(downloadRecord);

                // With no Content-Range header the body is treated as the whole file: the temp
                // file is deleted, reopened empty, and writing restarts at offset 0.
                String contentRange = connection.getHeaderField("Content-Range");
                //若没有Content-Range就从0开始写。
                if (TextUtils.isEmpty(contentRange)) {
                    //清空文件并重新下载
                    File fileTemp = new File(saveDirPath + tempFileName);
                    if (fileTemp.exists()) {
                        fileTemp.delete();
                    }
                    tempFile.close();
                    tempFile = new RandomAccessFile(saveDirPath + tempFileName, "rwd");
                    completedSize = 0;
                }
                //文件存储处逻辑
                tempFile.seek(completedSize);
                inStream = connection.getInputStream();
                bis = new BufferedInputStream(inStream);
                byte[] chunk = new byte[2048];
                int length = 0;
                int stepInOnePrograss = 0;  //一次进度的变化量
                long time = System.currentTimeMillis() ;
                downloadRecord.setCompletedSize(completedSize);
                downloadRecord.setDownloadStatus(downloadStatus);
                downloadDao.update(downloadRecord);
                // The status is checked once per read, so a CANCEL or PAUSE set from another
                // thread stops the loop, and the chunk just read is dropped without being written.
                while ((length = bis.read(chunk)) > 0) {
                    if (downloadStatus == DOWNLOAD_STATUS_CANCEL || downloadStatus == DOWNLOAD_STATUS_PAUSE) {
                        break;
                    }
                    tempFile.write(chunk, 0, length);
                    completedSize += length;
                    stepInOnePrograss += length;
                    if (stepInOnePrograss >= chunkSize) {
                        downloadRecord.setCompletedSize(completedSize);
                        downloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
                        downloadRecord.setDownloadStatus(downloadStatus);
                        downloadDao.update(downloadRecord);
                        long spendTime = System.currentTimeMillis() - time;
                        time = System.currentTimeMillis();
                        // Bytes of this step divided by its elapsed milliseconds, in long integer
                        // math, e.g. 51200 * 1000 / 1024 / 500 ms = 100 KB/s.
                        double speedValue = spendTime > 0 ? stepInOnePrograss * 1000L / 1024L / spendTime : 0;
                        stepInOnePrograss = 0;
                        // A step that rounds down to 0 keeps the previous speed.
                        if (speedValue > 0) {
                            speed = speedValue;
                        }
                        Log.d(LOG_TAG, downloadRecord.toString());
                        notifyDownloading();
                    }
                }
                // Runs after end of stream or a break, so the final byte count is saved and
                // reported once more.
                speed = 0.0;
                downloadRecord.setCompletedSize(completedSize);
                downloadRecord.setDownloadStatus(downloadStatus);
                downloadDao.update(downloadRecord);
                notifyDownloading();
            }
        } catch (final FileNotFoundException e) {
            speed = 0.0;
            this.downloadStatus = DOWNLOAD_STATUS_ERROR;
            if (downloadRecord != null) {
                downloadRecord.setCompletedSize(completedSize);
                downloadRecord.setDownloadStatus(downloadStatus);
                downloadDao.update(downloadRecord);
            }
            notifyError(ERROR_TYPE_1);
            return;
        } catch (final IOException e) {
            speed = 0.0;
            this.downloadStatus = DOWNLOAD_STATUS_ERROR;
            if (downloadRecord != null) {
                downloadRecord.setCompletedSize(completedSize);
                downloadRecord.setDownloadStatus(downloadStatus);
                downloadDao.update(downloadRecord);
            }
            notifyError(ERROR_TYPE_2);
            return;
        } finally {
            // Runs on every path, including the early returns, so the streams and the temp file
            // handle are always closed.
            try {
                if (bis != null) bis.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
            try {
                if (tempFile != null) {
                    tempFile.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        speed = 0.0;
        // FINISH is set only when a positive total equals the bytes received; otherwise CANCEL,
        // PAUSE or DOWNLOADING stays as it is.
        if (totalSize > 0&&totalSize ==completedSize)
            downloadStatus = DOWNLOAD_STATUS_FINISH;
        downloadRecord.setDownloadStatus(downloadStatus);
        downloadDao.update(downloadRecord);
        Log.d(LOG_TAG, downloadRecord.toString());
        //执行完成逻辑
        switch (downloadStatus) {
            case DOWNLOAD_STATUS_CANCEL:
                // Cancelling discards both the stored record and the partial bytes, so a later run
                // starts from zero.
                downloadDao.remove(downloadRecord);
                File fileTemp = new File(saveDirPath + tempFileName);
                if (fileTemp.exists()) {
                    fileTemp.delete();//删除临时文件
                }
                notifyCancel();
                break;
            case DOWNLOAD_STATUS_FINISH:
                File filetemp = new File(saveDirPath + tempFileName);
                File target = new File(saveDirPath + fileName);
                // If the target already exists, the temp file is left in place and onCompleted
                // still fires.
                if(!target.exists())
                    filetemp.renameTo(target);
                notifyCompleted();
                break;
            case DOWNLOAD_STATUS_PAUSE:
                notifyPause();
                break;
            default:
                break;
        }
    }

    private void notifyPrepare() {
        for (DownloadListener mDownloadListener : listeners) {
            if (mDownloadListener != null)
                mDownloadListener.onPrepare(DownloadEntity.this);
        }
    }

    private void notifyStart() {
        for (DownloadListener mDownloadListener : listeners) {
            if (mDownloadListener != null)
                mDownloadListener.onStart(DownloadEntity.this);
        }
    }

    private void notifyDownloading() {
        Log.d("onDownloading",downloadId+"listener size:"+listeners.size());
        for (DownloadListener mDownloadListener : listeners) {
            if (mDownloadListener != null)
                mDownloadListener.onDownloading(DownloadEntity.this);
        }
    }

    private void notifyCompleted() {
        for (DownloadListener mDownloadListener : listeners) {
            if (mDownloadListener != null)
                mDownloadListener.onCompleted(DownloadEntity.this);
        }
    }

    private void notifyPause() {
        for (DownloadListener mDownloadListener : listeners) {
            if (mDownloadListener != null)
                mDownloadListener.onPause(DownloadEntity.this);
        }
    }

    private void notifyCancel() {
        for (DownloadListener mDownloadListener : listeners) {
            if (mDownloadListener != null)
                mDownloadListener.onCancel(DownloadEntity.this);
        }
    }

    /**
     * errorType is one of the ERROR_TYPE constants and is passed unchanged to each listener.
     */
    private void notifyError(int errorType) {
        for (DownloadListener mDownloadListener : listeners) {
            if (mDownloadListener != null)
                mDownloadListener.onError(DownloadEntity.this, errorType);
        }
    }

    public void addListener(DownloadListener listener) {
        // Null listeners are ignored here, and also skipped again in each notify loop.
        if (listener != null)
            this.listeners.add(listener);
    }

    @Override
    public String toString() {
        return "DownloadDBEntity{" + "downloadId=" + downloadId + ", completedSize='" + completedSize + "', totalSize=" + totalSize + ", url='" + url + "', saveDirPath='" + saveDirPath + "', fileName='" + fileName + "', downloadStatus=" + downloadStatus + '}';
    }

    /**
     * Two entities are equal when both downloadId and url match, including when both values are
     * null; the status and sizes are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadEntity that = (DownloadEntity) o;

        if (downloadId != null ? !downloadId.equals(that.downloadId) : that.downloadId != null)
            return false;
        return url != null ? url.equals(that.url) : that.url == null;
    }
}

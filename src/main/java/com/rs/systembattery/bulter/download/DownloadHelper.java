/*
 * Turns a ringtone URL into a download stored as an .aac file under external storage. The name is
 * the MD5 of the URL plus a fixed suffix. The same hash serves as both file name and download id,
 * so repeated calls for one URL point to the same file and record. download() skips URLs whose
 * file already exists, builds an entity, and hands it to the executor from
 * DownloadExecutorFactory.
 */
package com.rs.systembattery.bulter.download;

import android.os.Environment;
import android.text.TextUtils;

import com.rs.systembattery.bulter.app.XTMyApplication;

import java.io.File;

public class DownloadHelper {

    /**
     * Of the three directories, only RING_DIR is used in this class.
     */
    public static final String VIDEO_DIR = File.separator + "callshow" + File.separator + "video" + File.separator;

    public static final String RING_DIR = File.separator + "callshow" + File.separator + "Ring" + File.separator;

    public static final String PHOTO_DIR = File.separator + "callshow" + File.separator +
            "photo" + File.separator;

    public static String getRingFilePath(String url) {
        // Produces 32 hex characters plus ".aac", the same name that createEntity builds, so
        // isDownloaded checks the path that a download writes to.
        String fileName = Md5Util.md5(new StringBuilder(url).append("com.rs.systembattery.bulter").toString());
        fileName += ".aac";
        return Environment.getExternalStorageDirectory().getPath() + RING_DIR + fileName;
    }

    public static DownloadEntity createEntity(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        String md5Name = Md5Util.md5(new StringBuilder(url).append("com.rs.systembattery.bulter").toString());
        String fileName = md5Name + ".aac";
        String saveDirPath = Environment.getExternalStorageDirectory().getPath() + RING_DIR;
        DownloadEntity downloadEntity = new DownloadEntity();
        downloadEntity.setFileName(fileName);
        downloadEntity.setSaveDirPath(saveDirPath);
        // The hash doubles as the download id, so a second call for the same URL finds the same
        // record.
        downloadEntity.setDownloadId(md5Name);
        downloadEntity.setUrl(url);
        return downloadEntity;
    }

    public static boolean isDownloaded(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        String path = getRingFilePath(url);
        File file = new File(path);
        // Only checks existence, so an empty file at this path also counts as downloaded.
        return file.exists();
    }

    public static DownloadEntity download(String url, DownloadListener downloadListener) {
        DownloadEntity entity = null;
        try {
            if (TextUtils.isEmpty(url))
                return null;
            if (isDownloaded(url)) {
                // The listener must be non-null here; otherwise the exception is caught below and
                // null is returned.
                downloadListener.onAlreadyDownload();
                return null;
            }
            DownloadEntity downloadEntity = createEntity(url);
            if (downloadEntity == null)
                return null;
            DownloadExecutor executor = DownloadExecutorFactory.getExecutor(XTMyApplication.instance.getContext());
            entity = executor.start(downloadEntity, downloadListener);
            if (entity != null) {
                // When the returned entity is not actively downloading, the executor is asked
                // again by id for the entity it holds.
                if (entity.getDownloadStatus() != DownloadEntity.DOWNLOAD_STATUS_DOWNLOADING) {
                    entity = executor.query(entity.getDownloadId());
                }
            } else {
                // If the executor returns null, the caller gets the newly built entity.
                entity = downloadEntity;
            }
        } catch (Exception e) {

        }
        // Any exception above is swallowed, so this may be null or whatever entity had been
        // assigned before the failure.
        return entity;
    }
}

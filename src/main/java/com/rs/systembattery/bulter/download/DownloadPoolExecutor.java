package com.rs.systembattery.bulter.download;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each download on a small thread pool and keeps the running ones by id; the records of the
 * others come from the dao.
 */
class DownloadPoolExecutor implements DownloadExecutor {
    private final Map<String, DownloadEntity> running = new ConcurrentHashMap<>();
    // Daemon threads, so that an idle pool does not keep a host JVM alive.
    private final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "download");
        thread.setDaemon(true);
        return thread;
    });
    private final DownloadDao downloadDao;

    DownloadPoolExecutor(Context context) {
        downloadDao = new DownloadDao(context);
    }

    /**
     * An id already running is not started again: the running entity is returned as it is (its
     * listener list is read by the download thread, so no listener is added to it).
     */
    @Override
    public synchronized DownloadEntity start(DownloadEntity downloadEntity, DownloadListener downloadListener) {
        DownloadEntity current = running.get(downloadEntity.getDownloadId());
        if (current != null) return current;
        downloadEntity.setDownloadDao(downloadDao);
        downloadEntity.addListener(downloadListener);
        running.put(downloadEntity.getDownloadId(), downloadEntity);
        pool.execute(() -> {
            try {
                downloadEntity.run();
            } finally {
                running.remove(downloadEntity.getDownloadId());
            }
        });
        return downloadEntity;
    }

    @Override
    public DownloadEntity query(String id) {
        DownloadEntity entity = running.get(id);
        if (entity != null) return entity;
        DownloadRecord record = downloadDao.queryById(id);
        if (record == null) return null;
        entity = DownloadEntity.fromRecord(record);
        entity.setDownloadDao(downloadDao);
        return entity;
    }
}

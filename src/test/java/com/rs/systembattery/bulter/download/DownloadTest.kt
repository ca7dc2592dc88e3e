/*
 * Checks the download engine against the stub server: pausing and resuming across a new
 * DownloadPoolExecutor, a reply that ignores Range, HTTP and file errors, cancelling, and a temp
 * file that is already whole. Bytes go to a .temp file in the entity's save directory. On
 * completion the bytes end up at the ring file path and the temp file is gone, and each state is
 * written through DownloadDao. run() drives one entity on the test thread, while the pool tests
 * poll the main looper with waitUntil until the callback they need has been noted.
 */
package com.rs.systembattery.bulter.download

import com.rs.systembattery.bulter.AppTest
import com.rs.systembattery.bulter.download.DownloadEntity.DOWNLOAD_STATUS_CANCEL
import com.rs.systembattery.bulter.download.DownloadEntity.DOWNLOAD_STATUS_ERROR
import com.rs.systembattery.bulter.download.DownloadEntity.DOWNLOAD_STATUS_FINISH
import com.rs.systembattery.bulter.download.DownloadEntity.DOWNLOAD_STATUS_PAUSE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

class DownloadTest : AppTest() {
    private val url = "https://api.kuyinyun.com/audio/800101.wav"

    @Test
    fun pausedDownloadIsKeptAcrossAnExecutorRestartAndResumesWithARange() {
        // The whole body, read directly, is the reference for the resumed file.
        val whole = URL(url).readBytes()
        val entity = DownloadHelper.createEntity(url)
        // Setting PAUSE from the first progress callback stops the task with part of the file
        // written.
        val paused = Events { it.downloadStatus = DOWNLOAD_STATUS_PAUSE }
        DownloadPoolExecutor(app).start(entity, paused)
        waitUntil("paused") { "pause" in paused.seen }

        // A new executor must load the paused record from storage, not from the first executor's
        // memory.
        val restarted = DownloadPoolExecutor(app)
        val stored = restarted.query(entity.downloadId)
        assertEquals(DOWNLOAD_STATUS_PAUSE, stored.downloadStatus)
        // The stored completed size equals the temp file's length and lies strictly between 0 and
        // the total.
        assertEquals(temp(entity).length(), stored.completedSize)
        assertTrue(stored.completedSize in 1 until whole.size)
        assertEquals(whole.size.toLong(), stored.totalSize)

        val resumed = Events()
        // A fresh entity for the same URL picks up the stored record.
        restarted.start(DownloadHelper.createEntity(url), resumed)
        waitUntil("completed") { "completed" in resumed.seen }
        // The resume asks for the rest of the file from the stored offset, for example bytes=1234-
        // after 1234 bytes.
        assertEquals(listOf("bytes=${stored.completedSize}-"), StubServer.lastHeaders["range"])
        assertArrayEquals(whole, File(DownloadHelper.getRingFilePath(url)).readBytes())
        assertFalse(temp(entity).exists())
        assertEquals(DOWNLOAD_STATUS_FINISH, restarted.query(entity.downloadId).downloadStatus)
    }

    @Test
    fun replyWithoutContentRangeRestartsTheFileAtZero() {
        val dao = DownloadDao(app)
        val ignoresRange = "https://api.kuyinyun.com/p/q_skw" // answers 200 with the whole body whatever the Range
        val entity = DownloadHelper.createEntity(ignoresRange)
        // 5000 bytes of filler stand for an earlier partial download, and the paused record below
        // matches it at 5000 bytes.
        temp(entity).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(5000) { 'x'.code.toByte() })
        dao.update(DownloadRecord(entity.downloadId, 0, 5000, ignoresRange, entity.saveDirPath, entity.fileName, DOWNLOAD_STATUS_PAUSE))

        assertEquals(listOf("start", "completed"), run(entity, dao))
        // A Range from 5000 was sent, but the reply has no Content-Range. The file is therefore
        // written from byte 0, and the filler does not survive.
        assertEquals(listOf("bytes=5000-"), StubServer.lastHeaders["range"])
        assertEquals(URL(ignoresRange).readText(), File(DownloadHelper.getRingFilePath(ignoresRange)).readText())
    }

    @Test
    fun httpErrorIsReportedAndCancelDropsTheRecordAndTheTempFile() {
        val dao = DownloadDao(app)
        val missing = DownloadHelper.createEntity("https://api.kuyinyun.com/audio/999.wav")
        // An HTTP failure reports ERROR_TYPE_2 after start, keeps the record marked as error, and
        // leaves no finished file.
        assertEquals(listOf("start", "error ${DownloadEntity.ERROR_TYPE_2}"), run(missing, dao))
        assertEquals(DOWNLOAD_STATUS_ERROR, dao.queryById(missing.downloadId).downloadStatus)
        assertFalse(File(DownloadHelper.getRingFilePath(missing.url)).exists())

        val entity = DownloadHelper.createEntity(url)
        // Cancelling from the first progress callback deletes the record and leaves neither the
        // temp file nor the finished file.
        assertEquals(listOf("start", "cancel"), run(entity, dao) { it.downloadStatus = DOWNLOAD_STATUS_CANCEL })
        assertNull(dao.queryById(entity.downloadId))
        assertFalse(temp(entity).exists())
        assertFalse(File(DownloadHelper.getRingFilePath(url)).exists())
    }

    @Test
    fun aTempFileThatCannotBeOpenedIsAnErrorAndAWholeOneBecomesTheFile() {
        val dao = DownloadDao(app)
        val blocked = DownloadHelper.createEntity("https://api.kuyinyun.com/audio/800102.wav")
        // A directory at the temp path cannot be opened as a file, so the task fails with
        // ERROR_TYPE_1 and never reports start.
        temp(blocked).mkdirs()
        assertEquals(listOf("error ${DownloadEntity.ERROR_TYPE_1}"), run(blocked, dao))

        val entity = DownloadHelper.createEntity(url)
        // A temp file as long as the record's total counts as complete: no start callback fires,
        // and its bytes become the ring file unchanged.
        temp(entity).writeBytes(ByteArray(3000) { 7 })
        dao.update(DownloadRecord(entity.downloadId, 3000, 3000, url, entity.saveDirPath, entity.fileName, DOWNLOAD_STATUS_PAUSE))
        assertEquals(listOf("completed"), run(entity, dao))
        assertArrayEquals(ByteArray(3000) { 7 }, File(DownloadHelper.getRingFilePath(url)).readBytes())
        assertFalse(temp(entity).exists())
    }

    /**
     * Mirrors the engine's temp path: directory and file name are joined as they are, then .temp
     * is added.
     */
    private fun temp(entity: DownloadEntity) = File(entity.saveDirPath + entity.fileName + ".temp")

    /** Runs [entity] on this thread with [dao]; the callbacks it made. */
    private fun run(entity: DownloadEntity, dao: DownloadDao, onProgress: (DownloadEntity) -> Unit = {}): List<String> {
        val events = Events(onProgress)
        // The DAO is attached before run(), so states are written where the test later reads them.
        entity.setDownloadDao(dao)
        entity.addListener(events)
        // run() executes the task on the test thread, so every callback has landed in events by
        // the time it returns.
        entity.run()
        return events.seen
    }

    /** Notes the callbacks (progress reports go to [onProgress]). */
    private class Events(val onProgress: (DownloadEntity) -> Unit = {}) : DownloadListener {
        // A copy-on-write list, because pool callbacks may add entries while waitUntil reads on
        // the test thread.
        val seen: MutableList<String> = CopyOnWriteArrayList()
        override fun onPrepare(e: DownloadEntity) {}
        override fun onStart(e: DownloadEntity) { seen += "start" }
        // Progress is handed to onProgress and not noted, so seen lists only state changes.
        override fun onDownloading(e: DownloadEntity) = onProgress(e)
        override fun onCompleted(e: DownloadEntity) { seen += "completed" }
        override fun onCancel(e: DownloadEntity) { seen += "cancel" }
        override fun onError(e: DownloadEntity, errorType: Int) { seen += "error $errorType" }
        override fun onPause(e: DownloadEntity) { seen += "pause" }
        override fun onAlreadyDownload() {}
    }
}

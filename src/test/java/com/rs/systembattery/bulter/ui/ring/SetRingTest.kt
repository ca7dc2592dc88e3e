/*
 * Follows setting a ring as the phone ringtone from the tab's column list, the search list and a
 * column screen. The flow runs through the storage request, the download with its progress panel,
 * the write-settings screen, the media row and default ringtone, and ends with the success or
 * failure dialog. The tests answer the permission prompt and the settings screen by hand through
 * the activity shadow, using answerStorage and settingsAsked, and the flow waits on each answer.
 * The CallShowRing path is unset until the success dialog's confirm button is pressed, which the
 * first test checks before and after.
 */
package com.rs.systembattery.bulter.ui.ring

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_SETTINGS
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.AppTest
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.download.DownloadHelper
import com.rs.systembattery.bulter.util.SJMmkvUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

class SetRingTest : AppTest() {
    @Test
    fun columnRowDownloadsAsksWriteSettingsAndSetsTheRingtone() {
        val (activity, list) = ringTab()
        // The expected local path is derived from the first row's audio URL before anything is
        // downloaded.
        val path = DownloadHelper.getRingFilePath((list.adapter as XTSearchAdapter).data[0].audiourl)
        list.row(0).findViewById<View>(R.id.tv_set_ls).performClick()
        idle()
        // Storage is asked for first, and granting it starts the download.
        answerStorage(activity, true)
        val panel = activity.view<View>(R.id.ll_download)
        // The progress panel is shown and later hidden again by other tasks, so it is caught by
        // stepping one task at a time instead of idling.
        stepUntil("progress shown") { panel.visibility == View.VISIBLE }
        waitUntil("downloaded") { panel.visibility == View.GONE }
        assertEquals("100%", activity.view<TextView>(R.id.tv_load_percent).text.toString())
        // The file on disk must be complete, at 130044 bytes.
        assertEquals(130044L, File(path).length())

        // After the download, the app opens the write-settings screen for this package.
        val settings = settingsAsked(activity)
        assertEquals("package:" + app.packageName, settings.dataString)
        // No further start-for-result is queued, so the screen was asked for only once.
        assertNull("asked once", shadowOf(activity).nextStartedActivityForResult)
        shadowOf(app).grantPermissions(WRITE_SETTINGS)
        // The result code is CANCELED here as in the refusal test, so the success rests on the
        // permission granted just before, not on the code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        idle()
        // Exactly one media row points at the downloaded file and is flagged as a ringtone; the
        // default ringtone URI ends in its id, 1.
        assertEquals(path, media.rows.single().getAsString("_data"))
        assertTrue(media.rows.single().getAsBoolean("is_ringtone"))
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
        assertEquals(1L, ContentUris.parseId(ringtone))
        assertEquals("铃声设置成功", dialog()!!.findViewById<TextView>(R.id.tv_set_ting_msg).text)
        // Still unset at this point; it is written when the dialog is confirmed.
        assertNull(SJMmkvUtil.getString("CallShowRing"))
        dialog()!!.findViewById<View>(R.id.tv_set_ting_sure).performClick()
        idle()
        assertEquals(path, SJMmkvUtil.getString("CallShowRing"))

        // A second time the file is already there: no request, no progress, no settings screen, the same row.
        StubServer.lastHeaders = emptyMap()
        val shown = ShadowDialog.getShownDialogs().size
        list.row(0).findViewById<View>(R.id.tv_set_ls).performClick()
        idle()
        assertEquals("one answer for both permissions, one dialog", shown + 1, ShadowDialog.getShownDialogs().size)
        // The cleared headers stay empty, which shows that no download request reached the server.
        assertEquals(emptyMap<String, List<String>>(), StubServer.lastHeaders)
        assertEquals(View.GONE, panel.visibility)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(1, media.rows.size)
        assertEquals("铃声设置成功", dialog()!!.findViewById<TextView>(R.id.tv_set_ting_msg).text)
    }

    @Test
    fun refusedStorageWarnsAndRefusedSettingsShowsTheFailureDialog() {
        val (activity, list) = ringTab()
        list.row(0).findViewById<View>(R.id.tv_set_ls).performClick()
        idle()
        // Refusing storage brings up XTPermissionWarningDialog.
        answerStorage(activity, false)
        assertTrue(dialog() is XTPermissionWarningDialog)
        dialog()!!.findViewById<View>(R.id.tv_warning_sure).performClick()

        // The second try grants storage but comes back from settings without WRITE_SETTINGS, which
        // gives the failure message.
        list.row(0).findViewById<View>(R.id.tv_set_ls).performClick()
        idle()
        answerStorage(activity, true)
        shadowOf(activity).receiveResult(settingsAsked(activity), Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("未允许修改系统设置，无法设置铃声", dialog()!!.findViewById<TextView>(R.id.tv_set_ting_msg).text)
        dialog()!!.findViewById<View>(R.id.tv_set_ting_sure).performClick()
        // After the failure is confirmed, no dialog, media row, default ringtone or stored path is
        // left.
        idle()
        assertNull(dialog())
        assertTrue(media.rows.isEmpty())
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
        assertNull(SJMmkvUtil.getString("CallShowRing"))
    }

    @Test
    fun searchRowSetsTheRingtone() {
        // All three permissions are granted beforehand, so nothing has to be answered and the flow
        // runs straight to the success dialog.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, WRITE_SETTINGS)
        val (activity) = ringTab()
        activity.view<View>(R.id.rr_ring).performClick()
        activity.view<EditText>(R.id.ring_r).setText("小雨")
        activity.view<EditText>(R.id.ring_r).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = activity.view<RecyclerView>(R.id.re_ring_sslb)
        waitUntil("results") { list.adapter!!.itemCount > 0 }
        // Captured before the tap so its title can be compared with the media row.
        val bean = (list.adapter as XTSearchAdapter).data[0]
        list.row(0).findViewById<View>(R.id.tv_set_ls).performClick()
        confirmSuccess(bean.audiourl)
        assertEquals(bean.title, media.rows.single().getAsString("title"))
    }

    @Test
    fun classifyScreenDownloadsAsksWriteSettingsAndSetsTheRingtone() {
        // Storage is granted beforehand but WRITE_SETTINGS is not, so only the settings screen has
        // to be answered.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        val (main) = ringTab()
        main.view<View>(R.id.tv_hot_ring).performClick()
        val activity = next(main, XTClassifyRingActivity::class.java).get()
        val list = activity.view<RecyclerView>(R.id.rcv_video)
        waitUntil("rings") { list.adapter!!.itemCount > 0 }
        val url = (list.adapter as XTSearchAdapter).data[1].audiourl
        list.row(1).findViewById<View>(R.id.tv_set_ls).performClick()
        val settings = settingsAsked(activity)
        // By the time settings is asked for, the download has reached 100%.
        assertEquals("100%", activity.view<TextView>(R.id.tv_load_percent).text.toString())
        shadowOf(app).grantPermissions(WRITE_SETTINGS)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        confirmSuccess(url)
    }

    /** The system's permission dialog for the two storage permissions, answered as the system answers it. */
    private fun answerStorage(activity: Activity, grant: Boolean) {
        // The app must ask for both storage permissions together, in this order.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), asked.toList())
        // Grants them in the shadow app before the result is delivered, so the app's later
        // permission checks agree with the answer.
        if (grant) shadowOf(app).grantPermissions(*asked)
        // Delivers the result as the system's permission screen would, with one result code per
        // permission name.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(2) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
        idle()
    }

    /** The system's settings screen that the app opened for result (what was started before it is passed over). */
    private fun settingsAsked(activity: Activity): Intent {
        var asked: Intent? = null
        // Polled because the settings screen may be started only after more looper work.
        waitUntil("settings asked") {
            // Drains the queued start-for-result intents until the first write-settings one; the
            // intents before it are consumed and dropped, and later ones stay queued.
            asked = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
                .firstOrNull { it.action == Settings.ACTION_MANAGE_WRITE_SETTINGS }
            asked != null
        }
        return asked!!
    }

    private fun confirmSuccess(url: String?) {
        // Waits for XTSetTingShowDialog, then checks its success text and that a default ringtone
        // is set.
        waitUntil("success dialog") { dialog() is XTSetTingShowDialog }
        assertEquals("铃声设置成功", dialog()!!.findViewById<TextView>(R.id.tv_set_ting_msg).text)
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null)
        dialog()!!.findViewById<View>(R.id.tv_set_ting_sure).performClick()
        idle()
        // Confirming stores the local path derived from the same URL.
        assertEquals(DownloadHelper.getRingFilePath(url), SJMmkvUtil.getString("CallShowRing"))
    }

    /** The ring tab opened, its first column's rings listed. */
    private fun ringTab(): Pair<Activity, RecyclerView> {
        val activity = launchMain().get()
        activity.view<View>(R.id.ll_three).performClick()
        idle()
        val list = activity.view<RecyclerView>(R.id.rcv_video_ring)
        // Waits only for some rows, not for a full page.
        waitUntil("rings") { list.adapter!!.itemCount > 0 }
        return activity to list
    }

    /** Runs the main looper one task at a time, so a view state that a later task undoes can be seen. */
    private fun stepUntil(what: String, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // The deadline is ten seconds of wall-clock time, because idle waiting sleeps for real
        // instead of advancing the looper.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // An idle looper may still be waiting for work posted from elsewhere, so the loop
            // sleeps briefly instead of advancing time.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }
}

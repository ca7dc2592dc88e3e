/*
 * Registers a downloaded ring file in MediaStore and sets it as the system's default phone
 * ringtone. It finds the local file path from the download URL and looks for an existing audio row
 * with that path. If a row exists, its id is used. Otherwise a new row is inserted with ringtone
 * metadata. Any failure shows a toast, and a listener is called only on success.
 */
package com.rs.systembattery.bulter.ui.ring

import android.app.Activity
import android.content.ContentValues
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import com.rs.systembattery.bulter.download.DownloadHelper
import com.rs.systembattery.bulter.util.LogUtils

object XTRingSetUtil {
    /**
     * Makes the file downloaded from url the default phone ringtone. It reuses a matching
     * MediaStore row or inserts a new one. activity must be non-null; a failure shows the failure
     * toast, so onSuccess is the only success signal.
     */
    fun setDefaultRing(
        activity: Activity?,
        url: String?,
        title: String?,
        artist: String?,
        listener: Listener?
    ) {
        // The cursor is declared outside the try block so that the finally block can close it on
        // every path.
        var query: Cursor? = null
        try {
            val filePath: String = DownloadHelper.getRingFilePath(url)
            val uri = MediaStore.Audio.Media.getContentUriForPath(filePath)
            // The query asks only for the _ID column of rows whose _data column equals the file
            // path.
            query = activity!!.contentResolver
                .query(uri, arrayOf(MediaStore.MediaColumns._ID), "_data=? ",
                    arrayOf(filePath), null)
            if (query != null && query.moveToFirst()) {
                // The row id is appended to the collection URI. For example, id 42 becomes the
                // collection URI followed by "/42".
                val newUri = Uri.withAppendedPath(uri, "" + query.getInt(query.getColumnIndex(
                    MediaStore.MediaColumns._ID)))
                LogUtils.e("ring uri 111$newUri")
                if (newUri == null) {
                    Toast.makeText(activity, "设置铃声失败！", Toast.LENGTH_SHORT).show()
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        activity, RingtoneManager.TYPE_RINGTONE,
                        newUri
                    )
                    listener?.onSuccess()
                }
            } else {
                // A new row is flagged as a ringtone and as music, but not as a notification or an
                // alarm sound, and it uses a wildcard audio MIME type.
                val newValues = ContentValues()
                newValues.put(MediaStore.MediaColumns.DATA, filePath)
                newValues.put(MediaStore.MediaColumns.TITLE, title)
                newValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
                newValues.put(MediaStore.Audio.Media.ARTIST, artist)
                newValues.put(MediaStore.Audio.Media.IS_RINGTONE, true)
                newValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
                newValues.put(MediaStore.Audio.Media.IS_ALARM, false)
                newValues.put(MediaStore.Audio.Media.IS_MUSIC, true)
                if (activity.contentResolver == null) {
                    Toast.makeText(activity, "设置铃声失败！", Toast.LENGTH_SHORT).show()
                    return
                }
                // insert returns null when the resolver cannot create the row, and that case shows
                // the failure toast.
                val newUri = activity.contentResolver.insert(uri, newValues)
                LogUtils.e("ring uri 222$newUri")
                if (newUri == null) {
                    Toast.makeText(activity, "设置铃声失败！", Toast.LENGTH_SHORT).show()
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        activity, RingtoneManager.TYPE_RINGTONE,
                        newUri
                    )
                    listener?.onSuccess()
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from activity being null, ends in the same failure
            // toast and skips the listener.
            Toast.makeText(activity, "设置铃声失败！", Toast.LENGTH_SHORT).show()
        } finally {
            // The cursor is closed even after a return or an exception.
            query?.close()
        }
    }

    /**
     * Callers receive onSuccess only after the default ringtone URI has been written.
     */
    interface Listener {
        fun onSuccess()
    }
}

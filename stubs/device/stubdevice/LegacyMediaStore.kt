// Stand-in for the device's media store (the "media" provider), as it works for an app with legacy external
// storage: audio rows kept by their file path (_data). Robolectric's own provider refuses such inserts. Used by the
// tests and the start program.
package stubdevice

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri

class LegacyMediaStore : ContentProvider() {
    val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    /** The _id of the rows whose _data is the first selection argument. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf("_id")).apply { rows.forEachIndexed { i, v -> if (v.getAsString("_data") == selectionArgs?.get(0)) addRow(arrayOf(i + 1)) } }

    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, rows.size + 1L).also { rows += values!! }

    override fun getType(uri: Uri) = "audio/*"

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}

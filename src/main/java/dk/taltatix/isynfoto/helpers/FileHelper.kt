package dk.taltatix.isynfoto.helpers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

class FileHelper {
    companion object {

        /**
         * Returns the file path behind a queued picture's URI: a file URI's own path, or for a
         * gallery content URI the file MediaStore lists for it. Null when none can be found.
         */
        fun getRealPathFromUri(context: Context, uri: Uri): String? {
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                return uri.path
            }
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            return try {
                context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) else null
                }
            } catch (ex: Exception) {
                null
            }
        }
    }
}

package dk.taltatix.isynfoto.helpers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

class FileHelper {
    companion object {

        /**
         * Returns the file path behind a queued picture's URI. The app queues camera pictures and
         * copies of gallery pictures by their file URIs, so any other URI has no path: null.
         */
        fun getRealPathFromUri(context: Context, uri: Uri): String? {
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                return uri.path
            }
            return null
        }
    }
}

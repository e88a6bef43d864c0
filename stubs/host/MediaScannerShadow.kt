// Stand-in for the device's media scanner (Robolectric's only records the paths): a scan makes the
// MediaStore stand-in read its folders again and then reports each path as scanned.
package host

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaScannerConnection::class)
class MediaScannerShadow {
    companion object {
        val scanned = mutableListOf<String>()

        @JvmStatic @Implementation
        fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
            synchronized(scanned) { scanned.addAll(paths) }
            MediaStoreProvider.instance?.rescan()
            paths.forEach { callback?.onScanCompleted(it, Uri.fromFile(java.io.File(it))) }
        }
    }
}

package app.share.system

import android.graphics.Bitmap
import com.xiangzi.libcommon.AppGlobals
import java.io.File

object ShareImageSaver {

    /**
     * Writes the bitmap to a new JPEG under the app's cache folder "share", which the FileProvider
     * serves. Null when it can't be written.
     */
    fun saveImage(bitmap: Bitmap): File? {
        return try {
            val dir = File(AppGlobals.getApplication().cacheDir, "share")
            dir.mkdirs()
            val file = File.createTempFile("share_", ".jpg", dir)
            val saved = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            if (saved) file else {
                file.delete()
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}

/*
 * Passes one bitmap to ShareImageSaver.saveImage and returns the nullable File to
 * ShareMomentsLauncher unchanged.
 */
package app.share.system

import android.graphics.Bitmap
import java.io.File

class ShareMomentsFileBuilder(private val bitmap: Bitmap) {

    fun build(): File? {
        return ShareImageSaver.saveImage(bitmap)
    }
}

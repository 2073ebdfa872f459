/*
 * Switches to the main dispatcher and runs ShareMomentsImageSender.send for one bitmap, suspending
 * until it finishes.
 */
package app.share.system

import android.app.Activity
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareMomentsImageResource(private val activity: Activity, private val resource: Bitmap) {

    /**
     * The sender's IO save resumes here on Main before any activity is started.
     */
    suspend fun run() = withContext(Dispatchers.Main) {
        ShareMomentsImageSender(activity, resource).send()
    }

}

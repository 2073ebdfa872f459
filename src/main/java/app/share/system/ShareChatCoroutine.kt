/*
 * Switches to the main dispatcher and runs ShareChatLauncher.share for the given bitmap and
 * activity, suspending the caller until it returns.
 */
package app.share.system

import android.app.Activity
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareChatCoroutine(private val bitmap: Bitmap, private val activity: Activity) {

    /**
     * ShareChatLauncher saves the file on IO and then resumes on this Main context, so its
     * startActivity calls run on the main thread.
     */
    suspend fun run() = withContext(Dispatchers.Main) {
        ShareChatLauncher(bitmap, activity).share()
    }

}

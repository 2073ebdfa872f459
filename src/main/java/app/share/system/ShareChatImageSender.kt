/*
 * Saves a bitmap to a file, builds a Uri for that file, and starts an image share with it. Only
 * the save runs on Dispatchers.IO. Everything after it resumes on the caller's dispatcher, which
 * ShareChatImageResource sets to Main. An explicit component is tried first, and a generic chooser
 * is used if that launch throws. A null file only produces the log line.
 */
package app.share.system

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.xiangzi.libcommon.AppGlobals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareChatImageSender(private val activity: Activity, private val resource: Bitmap) {

    suspend fun send() {
        // Suspends until the save returns. Data is null whenever saveImage returns null.
        val data = withContext(Dispatchers.IO) {
            ShareImageSaver.saveImage(resource)
        }

        Log.i("TAG", "data = ${data?.path}")
        // With a null file nothing is shared, and the caller sees no error.
        data?.let {
            //拿到相通的Uri
            val uri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(AppGlobals.getApplication(), "com.cca.yqz.ykkd_file_provider", it)
                } else {
                    Uri.fromFile(it)
                }
            Log.d("AA", "协程测试 开始执行，线程：" + Thread.currentThread().name)

            // Only the launch is guarded, so any exception thrown while starting the explicit
            // component is handled by the chooser path below.
            try {
                val outer = Intent()
                outer.type = "image/*"
                // Naming the component sends the intent to that single activity, with no picker.
                outer.component = ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareImgUI"
                )
                outer.action = Intent.ACTION_SEND
                outer.putExtra(Intent.EXTRA_STREAM, uri)
                activity.startActivity(outer)
            } catch (e: Exception) {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "image/*"
                share.putExtra(Intent.EXTRA_STREAM, uri)
                share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(Intent.createChooser(share, "分享"))
            }

        }
    }
}

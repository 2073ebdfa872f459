/*
 * Follows the same path as ShareChatImageSender: save the bitmap on IO, build a Uri, try the
 * explicit component, and fall back to a chooser. Here the file comes from ShareChatFileBuilder.
 * The Uri and any launch error are also logged through JkLogUtils. ShareChatCoroutine calls share
 * on Main, so the launches happen on the main thread.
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
import com.xiangzi.libcommon.utils.JkLogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareChatLauncher(private val bitmap: Bitmap, private val activity: Activity) {

    suspend fun share() {
        // The file write is kept off the caller's thread. Execution resumes on the original
        // dispatcher with a nullable File.
        val data = withContext(Dispatchers.IO) {
            ShareChatFileBuilder(bitmap).build()
        }
        Log.i("TAG", "data = ${data?.path}")
        // A null result skips the whole share without throwing.
        data?.let {
            //拿到相通的Uri
            val uri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(AppGlobals.getApplication(), "com.cca.yqz.ykkd_file_provider", it)
                } else {
                    Uri.fromFile(it)
                }
            Log.d("AA", "协程测试 开始执行，线程：" + Thread.currentThread().name)

            try {
                // Logging inside the try means a logging failure would also divert to the chooser.
                JkLogUtils.i("TAG", "uri = $uri")
                val outer = Intent()
                outer.type = "image/*"
                // The explicit component bypasses intent resolution and targets one activity
                // directly.
                outer.component = ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareImgUI"
                )
                outer.action = Intent.ACTION_SEND //设置Activity要执行的动作
                outer.putExtra(Intent.EXTRA_STREAM, uri)
                activity.startActivity(outer)
            } catch (e: Exception) {
                // Any exception in the try lands here, including a missing target activity.
                JkLogUtils.i("TAG", "error : ${e.message}")
                val share = Intent(Intent.ACTION_SEND)
                share.type = "image/*"
                share.putExtra(Intent.EXTRA_STREAM, uri)
                share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(Intent.createChooser(share, "分享"))
            }

        }
    }
}

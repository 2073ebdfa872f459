/*
 * Shares a video link to a WeChat chat session. The whole body runs on the Main dispatcher, and
 * only the thumbnail fetch moves to IO. The suspend call waits for the bytes before the video
 * object, message and request are built and sent.
 */
package app.share.system

import com.cca.yqz.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频分享
 * @param shareUrl 分享视频路径/网络/本地
 * @param shareTitle 标题
 * @param shareContent 内容
 * @param shareThumbUrl 分享视频缩略图
 */
suspend fun ShareVideoToWxCoroutine(
    shareThumbUrl: String,
    shareUrl: String,
    shareTitle: String,
    shareContent: String
) {
    withContext(Dispatchers.Main) {
        val thumb = withContext(Dispatchers.IO) {
            ShareWxUtils.fetchImageBytes(shareThumbUrl)
        }
        val videoObj = WXVideoObject().apply {
            videoUrl = shareUrl
        }
        val msg = WXMediaMessage(videoObj).apply {
            title = shareTitle              // 标题
            description = shareContent   // 描述
            // An empty fetch result or anything of 32768 bytes or more means the message carries
            // no preview image.
            if (thumb.size in 1..32767) thumbData = thumb   // 小图
        }

        val req = SendMessageToWX.Req().apply {
            transaction = ShareWxUtils.buildTransaction("video")
            message = msg
            scene = SendMessageToWX.Req.WXSceneSession // 聊天界面
        }

        // The !! makes a null API fail with NullPointerException here.
        MyApplication.getWxApi()!!.sendReq(req)
    }
}

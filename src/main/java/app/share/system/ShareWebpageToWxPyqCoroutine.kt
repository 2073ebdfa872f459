/*
 * Posts the same webpage card as the chat-session helper, but to the WeChat timeline scene. The
 * thumbnail is fetched on IO inside a Main-dispatcher block. The link, title, description and
 * optional preview are then packed into a request that differs from the chat version only in its
 * scene.
 */
package app.share.system

import com.cca.yqz.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 分享给朋友圈
 * @param shareImageUrl 分享图片/网络/本地
 * @param shareUrl 分享链接
 * @param shareTitle 标题
 * @param shareContent 内容
 */
suspend fun ShareWebpageToWxPyqCoroutine(
    shareImageUrl: String,
    shareUrl: String,
    shareTitle: String,
    shareContent: String
) {
    withContext(Dispatchers.Main) {
        val thumb = withContext(Dispatchers.IO) {
            ShareWxUtils.fetchImageBytes(shareImageUrl)
        }
        val webpage = WXWebpageObject().apply {
            webpageUrl = shareUrl
        }
        val msg = WXMediaMessage(webpage).apply {
            title = shareTitle
            description = shareContent
            // The thumbnail is attached only for sizes 1 to 32767, so a 32768-byte image is
            // dropped and the post has no preview.
            if (thumb.size in 1..32767) thumbData = thumb
        }

        val req = SendMessageToWX.Req().apply {
            message = msg
            transaction = ShareWxUtils.buildTransaction("webpage")
            scene = SendMessageToWX.Req.WXSceneTimeline//朋友圈
        }

        // The !! turns a null API into a NullPointerException before the request is sent.
        MyApplication.getWxApi()!!.sendReq(req)
    }
}

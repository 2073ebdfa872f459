/*
 * Sends a webpage card to a WeChat chat session. The thumbnail is loaded on IO, then on Main a
 * WXWebpageObject holding the link is wrapped in a message with title and description. That
 * message is dispatched through the application's WeChat API.
 */
package app.share.system

import com.cca.yqz.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 分享给微信好友
 * @param shareImageUrl 分享图片/网络/本地
 * @param shareUrl 分享链接
 * @param shareTitle 标题
 * @param shareContent 内容
 */
suspend fun ShareWebpageToWxCoroutine(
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
            // A zero-length fetch result is skipped, as is anything over the upper bound.
            if (thumb.size in 1..32767) thumbData = thumb      // 预览小图 ≤32KB
        }

        val req = SendMessageToWX.Req().apply {
            message = msg
            transaction = ShareWxUtils.buildTransaction("webpage")
            scene = SendMessageToWX.Req.WXSceneSession // 聊天界面
        }

        // Throws NullPointerException if getWxApi() returns null, because of !!.
        MyApplication.getWxApi()!!.sendReq(req)
    }
}

/*
 * Builds a WeChat mini-program share card and sends it to a chat session. The thumbnail bytes are
 * fetched on the IO dispatcher first. A WXMiniProgramObject is then wrapped in a WXMediaMessage,
 * placed in a SendMessageToWX.Req and passed to the API held by MyApplication. Unlike the other
 * share helpers, the steps after the fetch run on whatever dispatcher the caller is on.
 */
package app.share.system

import com.cca.yqz.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 小程序分享
 * @param shareImageUrl 分享图片/网络/本地
 * @param shareUrl 分享链接
 * @param miniProgramId 原始id
 * @param miniPath 拉起小程序页面的可带参路径，不填默认拉起小程序首页
 * @param shareTitle 标题
 * @param shareContent 内容
 */

suspend fun ShareMiniProgramCoroutine(
    shareImageUrl: String,
    shareUrl: String,
    miniProgramId: String,
    miniPath: String,
    shareTitle: String,
    shareContent: String
) {
    val thumb = withContext(Dispatchers.IO) {
        ShareWxUtils.fetchImageBytes(shareImageUrl)
    }
    val miniObj = WXMiniProgramObject().apply {
        //兼容低版本的网页链接
        webpageUrl = shareUrl
        // 正式版:0，测试版:1，体验版:2
        miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        // 小程序原始id
        userName = miniProgramId
        //小程序页面路径,对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar
        path = miniPath
    }

    val msg = WXMediaMessage(miniObj).apply {
        title = shareTitle
        description = shareContent
        // A thumbnail is attached only for 1 to 32767 bytes, so an empty result or, say, a
        // 40000-byte image leaves thumbData unset and the card goes out without it.
        if (thumb.size in 1..32767) thumbData = thumb
    }

    val req = SendMessageToWX.Req().apply {
        message = msg
        transaction = ShareWxUtils.buildTransaction("miniProgram")
        scene = SendMessageToWX.Req.WXSceneSession // 聊天界面
    }

    // The !! throws NullPointerException if getWxApi() returns null, before anything is sent.
    MyApplication.getWxApi()!!.sendReq(req)
}

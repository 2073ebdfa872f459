/*
 * Drives one share by hand under Robolectric. The test reads the share kind and its inputs from -D
 * system properties and runs the matching share on the main dispatcher through runOnMain. It then
 * takes the Intent the application recorded as started and prints it. Image shares are printed
 * from the Intent's stream, read back through the content resolver. Card shares are printed from
 * the OpenSDK request that WeChatStandIn decodes. The tests in this package also call runOnMain,
 * so their shares finish the same way.
 */
package app.share.system

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WeChatStandIn

/** Runs a share on the main dispatcher, as the app's screens do, idling the main looper until it ends. */
fun runOnMain(share: suspend () -> Unit) {
    // The test thread is the main thread, so async on Dispatchers.Main only posts the work to the
    // main looper; share does not start until the loop below idles it.
    val done = CoroutineScope(Dispatchers.Main).async { share() }
    // Each pass runs whatever is queued on the main looper, including resumptions posted after
    // share suspends on other threads; the 5 ms sleep gives that background work time to post.
    while (!done.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // done is already complete here, so runBlocking does not wait; await rethrows any exception
    // from share, which fails the caller.
    runBlocking { done.await() }
}

/**
 * The README's start: one share, chosen and fed by -D properties, from a plain Activity with the
 * WeChat stand-in present; prints what reached the other side. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class ShareExample {

    /**
     * A missing property stops the run and names it, e.g. no -Dshare gives "missing -Dshare".
     */
    private fun input(name: String): String =
        System.getProperty(name) ?: throw IllegalArgumentException("missing -D$name")

    /**
     * decodeFile gives null for a missing or non-image file, turned here into an error naming
     * -Dimage.
     */
    private fun image() = BitmapFactory.decodeFile(input("image")) ?: throw IllegalArgumentException("can't read -Dimage")

    @Test
    fun share() {
        // Must come first, so that the shares find WeChat in the package manager.
        WeChatStandIn.install()
        // With checkActivities on, starting an Intent that no registered activity resolves throws
        // instead of being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Read outside runOnMain, so a missing -Dshare fails before anything is started.
        val share = input("share")
        runOnMain {
            // Each branch reads only its own properties when it runs, so a webpage share needs no
            // -Dimage; an unknown kind throws inside the coroutine and is rethrown by runOnMain.
            when (share) {
                "chat" -> ShareChatCoroutine(image(), activity).run()
                "moments" -> ShareMomentsCoroutine(image(), activity).run()
                "webpage" -> ShareWebpageToWxCoroutine(input("thumb"), input("url"), input("title"), input("text"))
                "webpagePyq" -> ShareWebpageToWxPyqCoroutine(input("thumb"), input("url"), input("title"), input("text"))
                "video" -> ShareVideoToWxCoroutine(input("thumb"), input("url"), input("title"), input("text"))
                "miniProgram" -> ShareMiniProgramCoroutine(
                    input("thumb"), input("url"), input("id"), input("path"), input("title"), input("text")
                )
                else -> throw IllegalArgumentException("unknown -Dshare=$share")
            }
        }
        // nextStartedActivity removes and returns the oldest recorded Intent, or null when nothing
        // was started.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Only the two image kinds carry a stream; every other kind goes through the OpenSDK
        // request.
        if (share == "chat" || share == "moments") printImageShare(started) else printCard(started)
    }

    private fun printImageShare(started: Intent?) {
        // println returns Unit, so this prints and leaves the method in one step.
        if (started == null) return println("nothing was started")
        @Suppress("DEPRECATION")
        val uri = started.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reading the bytes through the content resolver checks that the URI's provider really
        // serves the saved file.
        val bytes = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // An Intent with no component set prints its action instead.
        println("started: ${started.component?.flattenToShortString() ?: started.action}")
        println("stream: $uri")
        println("image: ${bytes.size} bytes")
    }

    private fun printCard(started: Intent?) {
        // receivedRequest gives null unless the Intent targets WeChat's entry activity.
        val req = WeChatStandIn.receivedRequest(started) ?: return println("nothing reached WeChat")
        // Only WXSceneTimeline prints as moments; any other scene prints as chat, followed by the
        // raw number.
        println("scene: ${if (req.scene == SendMessageToWX.Req.WXSceneTimeline) "moments" else "chat"} (${req.scene})")
        println("transaction: ${req.transaction}")
        println("title: ${req.message.title}")
        println("description: ${req.message.description}")
        when (val media = req.message.mediaObject) {
            is WXWebpageObject -> println("link: ${media.webpageUrl}")
            is WXVideoObject -> println("video: ${media.videoUrl}")
            is WXMiniProgramObject -> println("link: ${media.webpageUrl}\nmini program: ${media.userName} ${media.path}")
        }
        // A request without a thumbnail prints 0 bytes.
        println("thumbnail: ${req.message.thumbData?.size ?: 0} bytes")
    }
}

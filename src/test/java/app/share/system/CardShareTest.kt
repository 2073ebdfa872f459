/*
 * Checks the four card shares end to end under Robolectric. setUp must register both server paths
 * and start the loopback HTTP server before any share fetches a thumbnail. Each share then runs
 * through runOnMain. send decodes the request that reached WeChat's entry activity from the
 * started Intent, and assertCard compares it field by field. tearDown stops the server so each
 * test binds a fresh port.
 */
package app.share.system

import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WeChatStandIn
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CardShareTest {

    /**
     * Bytes 0 to 99 form a distinctive pattern, so assertArrayEquals proves the thumbnail arrived
     * unchanged.
     */
    private val thumb = ByteArray(100) { it.toByte() }
    /**
     * Port 0 lets the system pick a free port; host is a getter, so it reads the port actually
     * bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val host get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun setUp() {
        // /big serves 32768 zero bytes for the oversize case; any other path gets the server's
        // default 404.
        for ((path, body) in mapOf("/thumb" to thumb, "/big" to ByteArray(32768))) {
            server.createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
        WeChatStandIn.install()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun send(share: suspend () -> Unit): SendMessageToWX.Req {
        runOnMain(share)
        // The !! fails the test here when no request reached the entry activity.
        return WeChatStandIn.receivedRequest(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)!!
    }

    private fun assertCard(req: SendMessageToWX.Req, scene: Int, type: String) {
        assertEquals(scene, req.scene)
        // buildTransaction appends a random UUID to the type, so only the prefix can be checked.
        assertTrue(req.transaction.startsWith(type))
        assertEquals("标题", req.message.title)
        assertEquals("内容", req.message.description)
        assertArrayEquals(thumb, req.message.thumbData)
    }

    @Test
    fun cardsReachWeChat() {
        // A local file path makes the thumbnail come from the file branch of fetchImageBytes
        // rather than HTTP.
        val localThumb = File.createTempFile("thumb", ".png").apply { writeBytes(thumb) }.path

        val webpage = send { ShareWebpageToWxCoroutine("$host/thumb", "https://a.test/page", "标题", "内容") }
        assertCard(webpage, SendMessageToWX.Req.WXSceneSession, "webpage")
        assertEquals("https://a.test/page", (webpage.message.mediaObject as WXWebpageObject).webpageUrl)

        val moments = send { ShareWebpageToWxPyqCoroutine("$host/thumb", "https://a.test/page", "标题", "内容") }
        assertCard(moments, SendMessageToWX.Req.WXSceneTimeline, "webpage")
        assertEquals("https://a.test/page", (moments.message.mediaObject as WXWebpageObject).webpageUrl)
        // Each call draws a new UUID, so two shares of the same type still differ.
        assertNotEquals(webpage.transaction, moments.transaction)

        val video = send { ShareVideoToWxCoroutine(localThumb, "https://a.test/v.mp4", "标题", "内容") }
        assertCard(video, SendMessageToWX.Req.WXSceneSession, "video")
        assertEquals("https://a.test/v.mp4", (video.message.mediaObject as WXVideoObject).videoUrl)

        val mini = send { ShareMiniProgramCoroutine(localThumb, "https://a.test/page", "gh_1", "pages/a?x=1", "标题", "内容") }
        assertCard(mini, SendMessageToWX.Req.WXSceneSession, "miniProgram")
        val program = mini.message.mediaObject as WXMiniProgramObject
        assertEquals("https://a.test/page", program.webpageUrl)
        // The expected values show the share adding "@app" to the id and inserting ".html" before
        // the path's query, with miniprogramType 0.
        assertEquals("gh_1@app", program.userName)
        assertEquals("pages/a.html?x=1", program.path)
        assertEquals(0, program.miniprogramType)
    }

    @Test
    fun thumbnailThatCannotBeFetchedOrIsTooLargeIsLeftOff() {
        // Three failures: a 404, a missing local file and the 32768-byte body; each card must
        // still go out with its link but no thumbnail.
        for (url in listOf("$host/missing", "/no/such/thumb.png", "$host/big")) {
            val req = send { ShareWebpageToWxCoroutine(url, "https://a.test/page", "标题", "内容") }
            assertEquals("https://a.test/page", (req.message.mediaObject as WXWebpageObject).webpageUrl)
            assertNull(req.message.thumbData)
        }
    }
}

/*
 * Checks the image shares with a 40×30 bitmap. Each test runs four entry points: the coroutine and
 * the ImageResource form, for chat and for moments. With WeChatStandIn installed, each must start
 * the matching WeChat activity with ACTION_SEND and a content URI from the app's FileProvider.
 * Without it, each must start a chooser that wraps that same Intent. When the share folder can't
 * be made, nothing must start. The FileProvider cache is cleared before each test, so paths
 * resolve against that test's folders.
 */
package app.share.system

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WeChatStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageShareTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The odd 40×30 size lets the checks tell this bitmap apart after the JPEG round trip.
     */
    private val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)

    /** Each entry point, with the WeChat activity it aims at. */
    private val shares = listOf<Pair<String, suspend () -> Unit>>(
        "ShareImgUI" to { ShareChatCoroutine(bitmap, activity).run() },
        "ShareImgUI" to { ShareChatImageResource(activity, bitmap).run() },
        "ShareToTimeLineUI" to { ShareMomentsCoroutine(bitmap, activity).run() },
        "ShareToTimeLineUI" to { ShareMomentsImageResource(activity, bitmap).run() },
    )

    /** FileProvider keeps each authority's folders for the process; each test has new ones. */
    @Before
    fun forgetFileProviderFolders() {
        // sCache is FileProvider's private static map, reached by reflection; clearing it makes
        // the provider rebuild its paths for this test's cache folder.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun assertSharesSavedImage(intent: Intent) {
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A file: URI or one from another authority fails here.
        assertEquals("content", uri.scheme)
        assertEquals("com.cca.yqz.ykkd_file_provider", uri.authority)
        // Decoding through the content resolver proves the JPEG was written and is served; width
        // 40 and height 30 must survive.
        val image = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(40, image.width)
        assertEquals(30, image.height)
    }

    @Test
    fun imageReachesWeChatThroughTheFileProvider() {
        WeChatStandIn.install()
        // Unresolvable Intents now throw, so each share must hit an activity that WeChatStandIn
        // registered.
        shadowOf(app).checkActivities(true)
        // Intents are drained one per share in list order, so each check sees only its own share's
        // Intent.
        for ((target, share) in shares) {
            runOnMain(share)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.$target"), intent.component)
            assertEquals(Intent.ACTION_SEND, intent.action)
            // Only the moments target is required to grant read permission on the URI.
            if (target == "ShareToTimeLineUI") assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertSharesSavedImage(intent)
        }
    }

    @Test
    fun withoutWeChatTheChooserGetsTheImage() {
        // Registers a chooser that answers ACTION_CHOOSER in the default category, so the fallback
        // resolves while WeChat is absent.
        val chooser = ComponentName("android", "android.app.Chooser")
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(app).checkActivities(true)
        for ((_, share) in shares) {
            runOnMain(share)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, intent.action)
            assertEquals("分享", intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
            @Suppress("DEPRECATION")
            assertSharesSavedImage(intent.getParcelableExtra(Intent.EXTRA_INTENT)!!)
        }
    }

    @Test
    fun nothingStartsWhenTheImageCannotBeSaved() {
        WeChatStandIn.install()
        // A plain file named share blocks the folder: mkdirs fails, createTempFile throws and
        // saveImage returns null.
        File(app.cacheDir, "share").writeText("a file where the image folder goes")
        for ((_, share) in shares) {
            runOnMain(share)
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}

// Stand-in for the WeChat app (com.tencent.mm), a host program that is not rebuilt here. It makes
// WeChat present in Robolectric's package manager, with the signature that the OpenSDK checks and
// the activities that the shares start, and reads back the request that the OpenSDK hands over.
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WeChatStandIn {

    private const val PACKAGE = "com.tencent.mm"
    private const val ENTRY_ACTIVITY = "$PACKAGE.plugin.base.stub.WXEntryActivity"

    fun install() {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            signatures = arrayOf(Signature(signature))
        })
        for (activity in listOf("ui.tools.ShareImgUI", "ui.tools.ShareToTimeLineUI")) {
            val component = ComponentName(PACKAGE, "$PACKAGE.$activity")
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "image/*"))
        }
        packageManager.addActivityIfNotPresent(ComponentName(PACKAGE, ENTRY_ACTIVITY))
    }

    /** The request that the OpenSDK put in the Intent it started, or null where it started none. */
    fun receivedRequest(intent: Intent?): SendMessageToWX.Req? {
        if (intent?.component?.className != ENTRY_ACTIVITY) return null
        return SendMessageToWX.Req().apply { fromBundle(intent.extras) }
    }
}

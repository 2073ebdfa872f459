package com.cca.yqz.base

import android.app.Application
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MyApplication : Application() {

    companion object {
        private var wxApi: IWXAPI? = null

        fun getWxApi(): IWXAPI? = wxApi
    }

    /**
     * Creates the WeChat API with the app id that the manifest's meta-data WX_APP_ID sets, and
     * registers the app with WeChat.
     */
    override fun onCreate() {
        super.onCreate()
        val appId = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData.getString("WX_APP_ID")
        wxApi = WXAPIFactory.createWXAPI(this, appId, true).apply { registerApp(appId) }
    }
}

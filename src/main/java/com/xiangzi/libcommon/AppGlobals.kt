package com.xiangzi.libcommon

import android.app.Application

object AppGlobals {

    /**
     * The running Application, as the framework's ActivityThread holds it.
     */
    fun getApplication(): Application {
        return Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
    }
}

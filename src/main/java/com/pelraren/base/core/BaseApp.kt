/*
 * Application class that, when the process starts, turns on KLog output under one global tag and
 * sets the AutoAdaptation screen size.
 */
package com.pelraren.base.core

import android.app.Application

import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.utils.KLog

class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        KLog.init(true, "app.dev")
        AutoAdaptation.setSize(applicationContext, true, 1920, 1080)
    }

}

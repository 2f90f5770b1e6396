/*
 * When the process starts, sets up logging, screen adaptation against a 1920 by 1080 design size
 * and the OkDownload singleton. It then publishes itself for static access.
 */
package com.valvolio.xtvmanager

import android.app.Application

import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.file.ProcessFileStrategy
import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.utils.KLog

class XTVApp : Application() {
    override fun onCreate() {
        super.onCreate()

        KLog.init(true, "DesktopLauncher")

        AutoAdaptation.setSize(this, true, 1920, 1080)

        OkDownload.setSingletonInstance(OkDownload.Builder(this).processFileStrategy(ProcessFileStrategy()).build())

        instance = this
    }

    companion object {
        private var instance: XTVApp? = null

        /**
         * Throws NullPointerException if called before onCreate has stored the instance.
         */
        fun instance(): XTVApp {
            return instance!!
        }
    }
}

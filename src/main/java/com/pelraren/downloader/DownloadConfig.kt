/*
 * Holds process-wide download settings in a singleton whose fields the download queue reads
 * directly. JavaBuilder writes those same fields and returns itself for chaining. build() just
 * returns the singleton, so settings take effect as each setter runs, not at build time.
 */
package com.pelraren.downloader

import android.content.Context
import android.os.Environment

import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher
import com.pelraren.downloader.util.ApkUtils

object DownloadConfig {

    //是否启用 下载完成 文件校验 规则：文件的size==下载过程中最后一次回调的totalLength
    var enableFileCheck: Boolean = false

    /**
     * Assigning this field directly does not change OkDownload's parallel limit; setMaxTask also
     * updates the dispatcher.
     */
    var maxTask: Int = 5
    var autoInstall: Boolean = false
    var defaultSavePath =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
    var sampleMinimum: Int = 300


    class JavaBuilder {

        /**
         * Stores the application context in ApkUtils, not the context passed in.
         */
        fun enableAutoInstall(context: Context): JavaBuilder {
            DownloadConfig.autoInstall = true
            ApkUtils.context = context.applicationContext
            return this
        }

        fun setMaxTask(max: Int): JavaBuilder {
            DownloadConfig.maxTask = max
            DownloadDispatcher.setMaxParallelRunningCount(max)
            return this
        }

        fun setSampleMinimum(sampleMinimum: Int): JavaBuilder {
            DownloadConfig.sampleMinimum = sampleMinimum
            return this
        }

        fun setDefaultSavePath(path: String): JavaBuilder {
            DownloadConfig.defaultSavePath = path
            return this
        }

        fun build(): DownloadConfig {
            return DownloadConfig
        }
    }
}

/*
 * Wraps android.util.Log at info, error and debug levels, logging only while the global DEBUG flag
 * is true.
 */
package com.pelraren.downloader.util

import android.util.Log

var DEBUG = true

fun logi(tag:String,message: String){
    if (DEBUG)
    Log.i(tag,message)
}

fun loge(tag:String,message: String,throwable: Throwable? =null){
    if (DEBUG)
        Log.e(tag,message,throwable)
}

fun logd(tag:String,message: String){
    if (DEBUG)
        Log.d(tag,message)
}

/*
 * Builds OkHttp interceptors and registers them on a client builder. It provides an optional
 * logging interceptor whose level is chosen from an integer, a header interceptor, a list of
 * application interceptors and one optional network interceptor. Log output goes to the Android
 * log in chunks, so that long bodies are not cut off.
 */
package com.pelraren.networklib.domain.interceptor

import android.util.Log
import kotlin.jvm.JvmStatic
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 日志 header
 *
 * Level=
 *    0."BODY",
 *    1."NONE",
 *    2."BASIC",
 *    3."HEADERS",
 *    其他."BODY"
 */
object InterceptorHelper {

    // 按 2001 减去 tag 长度分段输出，避免单条日志过长被截断
    private fun createLog(tag: String?, veryLongString: String) {
        // For example, with the tag "Net" (3 characters), max is 1998. A 4500-character message
        // gives countOfSub = 2, so it is logged as the chunks 0–1998, 1998–3996 and 3996–4500.
        val max = 2001 - (tag?.length ?: 0)
        val length = veryLongString.length
        val countOfSub = length / max
        if (countOfSub >= 0) {
            for (i in 0..countOfSub) {
                val sub: String = veryLongString.substring(i * max, ((i + 1) * max).coerceAtMost(veryLongString.length))
                Log.i(tag, sub)
            }
        }
    }

    @JvmStatic
    fun getLogInterceptor(isOpenLog: Boolean, tag: String?, level: Int): HttpLoggingInterceptor? {

        // When logging is off, no interceptor is built, and the caller gets null.
        if (!isOpenLog) {
            return null
        }
        val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                createLog(tag, message)
            }
        }
        )
        // Unknown level values, such as 5 or -1, fall back to BODY, the same as 0.
        interceptor.setLevel(when (level) {
            0 -> HttpLoggingInterceptor.Level.BODY
            1 -> HttpLoggingInterceptor.Level.NONE
            2 -> HttpLoggingInterceptor.Level.BASIC
            3 -> HttpLoggingInterceptor.Level.HEADERS
            else -> {
                HttpLoggingInterceptor.Level.BODY
            }
        })

        return interceptor

    }
    @JvmStatic
    fun getHeaderInterceptor(isOpenLog: Boolean, tag: String?): HeaderInterceptor? {
        // The headers are added either way; without a log tag they are not logged.
        if (!isOpenLog) {
            return HeaderInterceptor()
        }
        return HeaderInterceptor().setLogTag(tag)
    }
    @JvmStatic
    fun addInterceptors(builder: OkHttpClient.Builder, interceptors: ArrayList<Interceptor>?) {
        // A null or empty list adds nothing. Entries are added in list order, and OkHttp runs
        // application interceptors in that order.
        if (interceptors != null && interceptors.size > 0) {
            for (interceptor in interceptors) {
                // Null entries, which are possible when the list comes from Java, are skipped.
                if (interceptor != null) {
                    builder.addInterceptor(interceptor)
                }
            }
        }
    }

    @JvmStatic
    fun addNetworkInterceptors(builder: OkHttpClient.Builder, interceptor: Interceptor?) {
        if (interceptor == null) {
            return
        }
        builder.addNetworkInterceptor(interceptor)
    }

}

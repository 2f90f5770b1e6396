/*
 * Builds Retrofit-style service instances through NetworkFactory and runs their suspending calls,
 * reporting the outcome to success or failure callbacks. A call wrapped in request(retry, call) is
 * retried through retry, and any throwable becomes XResult.Error instead of being thrown. The
 * second request overload takes such an XResult and unwraps the HttpResult inside it. It hands
 * data on only when code is 200 and data is non-null. getHttpPublicParams supplies device and app
 * fields for callers to send with their requests.
 */
package com.valvolio.xtvmanager.network

import android.os.Build
import com.pelraren.networklib.NetworkFactory
import com.pelraren.networklib.coroutine.XResult
import com.pelraren.networklib.coroutine.retry
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.cancellation.CancellationException

object NetworkManager {
    /**
     * These are vars, so the host can be switched at runtime before an api is built with
     * createApi.
     */
    var BASE_URL: String = "https://store.catalog.example"

    var NEW_BASE_URL: String = "https://gateway.vendor.example"
    var NEW_BASE_TEST_URL: String = "https://gateway.staging.vendor.example"
    var NEW_BASE_DEV_URL: String = "https://gateway.sandbox.vendor.example"

    const val isOpenLog = true
    const val logLevel = 3

    /**
     * 提供给上层使用者的 api service 构造
     */
    inline fun <reified T> createApi(baseUrl: String, isOpenLog: Boolean = true): T {
        // Inside this function the isOpenLog parameter shadows the constant of the same name, so
        // callers control logging while the level always comes from logLevel.
        return NetworkFactory<T>()
            .setLogLevel(isOpenLog, logLevel)
            .setupComplete()
            .setApi(T::class.java)
            .setBaseUrl(baseUrl)
            .create()
    }

    /**
     * 公共请求参数
     */
    fun getHttpPublicParams(): Map<String, String> {
        // A new map is built on each call, so callers can add keys without affecting later calls;
        // Build.PRODUCT fills two keys.
        val params = HashMap<String, String>()
        params["gimiPid"] = "YOUR_PRODUCT_ID"
        params["gimiDevice"] = Build.PRODUCT
        params["pelrarenDeviceName"] = Build.PRODUCT
        params["deviceMac"] = "00:00:5e:00:53:01"
        params["systemVersion"] = Build.VERSION.INCREMENTAL
        params["appName"] = "XTV-Manager"
        params["appVersion"] = "1.0_1"
        params["uiVersion"] = "unknown"
        return params
    }

    /**
     * 提供给上层使用者的请求定义
     */
    suspend fun <T> request(
        retry: Int = 0,
        call: suspend () -> T
    ): XResult<T> {
        return networkRequest(retry) { call() }
    }

    /**
     * @param retryTimes 默认不会重试，即只请求一次
     */
    private suspend fun <T> networkRequest(retryTimes: Int = 0, method: suspend () -> T) =
        coroutineScope {
            try {
                XResult.Success(retry(retryTimes) {
                    method()
                })
            } catch (e: Throwable) {
                e.printStackTrace()
                // Any throwable is returned as a value rather than rethrown, so callers branch on
                // Success or Error.
                XResult.Error(e)
            }
        }

    /**
     * 提供给上层使用者的请求和响应处理扩展
     */
    suspend fun <T> request(
        api: suspend () -> XResult<HttpResult<T>>,
        success: suspend ((T) -> Unit),
        failed: (suspend (Throwable) -> Unit)? = null
    ) {
        try {
            when (val result = api()) {
                is XResult.Success -> {
                    val data = result.data.data
                    // For example, code 200 with null data, or code 500, calls failed with the
                    // server message; only a 200 with data reaches success.
                    if (result.data.code == 200 && data != null) {
                        // 数据正常返回
                        success(data)
                    } else {
                        // 数据异常
                        failed?.invoke(Exception(result.data.message))
                    }
                }
                else -> {
                    // 接口异常
                    failed?.invoke(Exception("result failed"))
                }
            }
        } catch (e: Throwable) {
            // Exceptions thrown by the success callback also land here; when failed is null, every
            // error is silently dropped. Cancellation is not an error.
            if (e is CancellationException) throw e
            failed?.invoke(e)
        }
    }
}

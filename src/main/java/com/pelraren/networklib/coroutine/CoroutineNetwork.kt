/*
 * Coroutine request entry points. request runs the block with optional retries on the IO
 * dispatcher and returns an XResult. requestResult and requestAny only pass the block to a
 * builder, for HttpResult-returning and arbitrary calls respectively.
 */
package com.pelraren.networklib.coroutine

import com.pelraren.networklib.entity.HttpResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CoroutineNetwork {

    suspend fun <T> request(retryTimes: Int = 0, method: suspend () -> T) =
        withContext(Dispatchers.IO) { networkRequest(retryTimes, method) }

    fun <T> requestResult(
        api: suspend () -> HttpResult<T>
    ) = CoroutineNetworkBuilder(api)

    fun <T> requestAny(api: suspend () -> T) = CoroutineNetworkHttpResultBuilder(api)
}

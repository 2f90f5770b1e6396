/*
 * Runs a suspending api call on Dispatchers.IO through the base builder's helpers, feeding each
 * result to the optional success callback.
 */
package com.pelraren.networklib.coroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoroutineNetworkHttpResultBuilder<T>(
    private val api: suspend () -> T
) : BaseCoroutineNetworkBuilder<T, T>() {

    override suspend fun start() = withContext(Dispatchers.IO) {
        start(api = api, onSuccess = { success?.invoke(it) })
    }

    /**
     * Here onSuccess and onFailed are return values, not callbacks: the lambda fires success, then
     * yields onSuccess.
     */
    override suspend fun <Result> startForResult(
        onSuccess: Result,
        onFailed: Result
    ): Result? = withContext(Dispatchers.IO) {
        startForResult(
            failedResult = onFailed,
            api = api,
            onSuccess = {
                success?.invoke(it)
                onSuccess
            }
        )
    }

    override suspend fun startSync(): XResult<T> = withContext(Dispatchers.IO) {
        startSync(
            api = api,
            onSuccess = { success?.invoke(it) }
        )
    }
}

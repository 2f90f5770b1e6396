/*
 * Base repository that funnels network calls through NetworkManager and wraps local reads in
 * XResult. Read failures become XResult.Error values instead of thrown exceptions, so callers
 * branch on the result type.
 */
package com.valvolio.xtvmanager.base

import com.pelraren.networklib.coroutine.XResult
import com.valvolio.xtvmanager.network.HttpResult
import com.valvolio.xtvmanager.network.NetworkManager
import kotlin.coroutines.cancellation.CancellationException

open class BaseRepository {

    suspend fun <T> request(
        retry: Int = 0,
        call: suspend () -> T
    ): XResult<T> {
        return NetworkManager.request(retry) { call() }
    }

    /**
     * Any exception from read is returned as XResult.Error rather than thrown; cancellation is.
     */
    suspend fun <T> database(read: suspend () -> T): XResult<T> {
        return try {
            XResult.Success(read.invoke())
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation still propagates instead of being reported as an
            // ordinary error.
            if (e is CancellationException) throw e
            e.printStackTrace()
            XResult.Error(e)
        }

    }

    suspend fun <T> request(
        api: suspend () -> XResult<HttpResult<T>>,
        success: suspend (T) -> Unit,
        failed: suspend (Throwable) -> Unit
    ) {
        // Failures are rewrapped as a plain Exception carrying only the message, so the callback
        // never sees the original exception type.
        NetworkManager.request(
            api = { api() },
            success = { success(it) },
            failed = { failed(Exception(it.message)) }
        )
    }

}

/*
 * Retries a suspending block with randomized backoff, and wraps the outcome of a request into an
 * XResult success or error so the caller does not get the exception.
 */
package com.pelraren.networklib.coroutine

import android.util.Log
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

suspend fun <T> retry(
    times: Int = 3,
    block: suspend () -> T
): T {
    var currentDelay = 0L
    // With times = 3, three attempts swallow their failures and a final call lets its exception
    // escape; times = 0 means one unguarded call.
    repeat(times) {
        try {
            if (it > 0) Log.e(TAG, "retry:$it")
            return block()
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG, "Throwable:${e.message}")
        }
        delay(currentDelay)
        // Wait after the first failure is zero; later waits are 1000 ms plus a random value below
        // 2^times seconds, so times 3 gives 1000 to 8999 ms.
        currentDelay =
            Random(System.nanoTime()).nextInt((2.0.pow(times.toDouble()) * 1000).toInt()) + 1000L
    }
    return block()
}

suspend fun <T> networkRequest(
    retryTimes: Int = 0, method: suspend () -> T
): XResult<T> = coroutineScope {
    try {
        XResult.Success(retry(retryTimes, method))
    } catch (ex: Throwable) {
        ex.printStackTrace()
        XResult.Error(ex)
    }
}

private const val TAG = "NetRequest"

/*
 * Runs a suspend call that yields an HttpResult on the IO dispatcher and sends its outcome to the
 * inherited success and failed callbacks. Each entry point passes api and a handler to the base
 * overload of the same name. The handler calls success with the data when the code is 200 and data
 * is non-null; otherwise it logs the result as JSON and calls failed.
 */
package com.pelraren.networklib.coroutine

import android.util.Log
import com.google.gson.Gson
import com.pelraren.networklib.entity.HttpResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoroutineNetworkBuilder<T>(internal val api: (suspend () -> HttpResult<T>)) :
    BaseCoroutineNetworkBuilder<T, HttpResult<T>>() {

    override suspend fun start() {
        withContext(Dispatchers.IO) {
            start(api) {
                // A code of 200 with null data still counts as a failure.
                if (it.code == 200 && it.data != null)
                    success?.invoke(it.data!!)
                else {
                    Log.w("NetRequest", "errorParams:${Gson().toJson(it)}")
                    // The exception message is the same JSON text that was logged.
                    failed?.invoke(Exception(Gson().toJson(it)))
                }
            }
        }
    }

    // Returns onSuccess when the request succeeded, otherwise onFailed
    override suspend fun <R> startForResult(onSuccess: R, onFailed: R): R? {
        return withContext(Dispatchers.IO) {
            startForResult(api, onFailed) {
                if (it.code == 200 && it.data != null) {
                    success?.invoke(it.data!!)
                    onSuccess
                } else {
                    Log.w("NetRequest", "errorParams:${Gson().toJson(it)}")
                    failed?.invoke(Exception(Gson().toJson(it)))
                    // Both callbacks have already fired by the time the caller gets this value.
                    onFailed
                }
            }
        }
    }

    override suspend fun startSync(): XResult<HttpResult<T>> = withContext(Dispatchers.IO) {
        startSync(api) {
            if (it.code == 200 && it.data != null) {
                success?.invoke(it.data!!)
            } else {
                Log.w("NetRequest", "errorParams:${Gson().toJson(it)}")
                failed?.invoke(Exception(Gson().toJson(it)))
            }
        }
    }
}

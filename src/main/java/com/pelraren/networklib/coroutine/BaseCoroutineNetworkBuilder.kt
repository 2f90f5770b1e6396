/*
 * Runs network calls in coroutines. Subclasses set a retry count and callbacks through chainable
 * setters, and their start or startForResult then calls one of the protected helpers. Each helper
 * passes the api lambda and retry to networkRequest, hands XResult.Success data to its own
 * onSuccess, and reports XResult.Error or a thrown exception through failed. The setters should
 * run before start, because the helpers read retry and failed when they execute.
 */
package com.pelraren.networklib.coroutine

import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException

/**
 * 基类
 */
abstract class BaseCoroutineNetworkBuilder<T, TYPE> : ICoroutineExt<TYPE> {

    /**
     * Passed unchanged to networkRequest on every helper call, so it starts at 0 unless setRetry
     * is called first.
     */
    protected var retry = 0

    protected var success: (suspend (data: T) -> Unit)? = null
    protected var failed: (suspend (msg: Throwable) -> Unit)? = null
    protected var failed2: (suspend (code: Int, msg: String, throwable: Throwable?) -> Unit)? = null

    open suspend fun setRetry(retry: Int): BaseCoroutineNetworkBuilder<T, TYPE> {
        this.retry = retry
        return this
    }

    open suspend fun onSuccess(success: suspend ((data: T) -> Unit)): BaseCoroutineNetworkBuilder<T, TYPE> {
        this.success = success
        return this
    }

    /**
     * Calling this with no argument clears the handler, so later failures are only printed, or go
     * unreported in startSync.
     */
    open suspend fun onFailed(failed: (suspend (msg: Throwable) -> Unit)? = null): BaseCoroutineNetworkBuilder<T, TYPE> {
        this.failed = failed
        return this
    }

    abstract suspend fun start()

    protected open suspend fun <DTO> start(
        api: suspend () -> DTO,
        onSuccess: suspend (data: DTO) -> Unit,
    ) {
        // onSuccess runs inside the try, so an exception it throws is also reported through
        // failed. SocketTimeoutException is an IOException, so its catch must stay first to be
        // reached. When failed is null, errors are only printed. Cancellation is not a failure.
        try {
            when (val result = networkRequest(retry, api)) {
                is XResult.Success -> {
                    onSuccess(result.data)
                }
                is XResult.Error -> {
                    failed?.invoke(result.throwable)
                }
            }
        } catch (e: SocketTimeoutException) {
            failed?.invoke(e)
            e.printStackTrace()
        } catch (e: IOException) {
            failed?.invoke(e)
            e.printStackTrace()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            failed?.invoke(e)
            e.printStackTrace()
        }
    }

    /**
     * The caller supplies the result values for both outcomes, and a null return is allowed.
     */
    abstract suspend fun <Result> startForResult(
        onSuccess: Result,
        onFailed: Result
    ): Result?

    /**
     * 执行请求，成功时返回 onSuccess 的结果，失败时返回 failedResult
     */
    protected open suspend fun <DTO, Result> startForResult(
        api: suspend () -> DTO,
        failedResult: Result,
        onSuccess: suspend (data: DTO) -> Result
    ): Result? {
        return try {
            // On success the result comes from the mapping onSuccess. On an XResult.Error or any
            // caught exception it is failedResult, so a caller passing false gets false for a
            // timeout.
            when (val result = networkRequest<DTO>(retry, api)) {
                is XResult.Success -> {
                    onSuccess(result.data)
                }
                is XResult.Error -> {
                    failed?.invoke(result.throwable)
                    failedResult
                }
            }
        } catch (e: SocketTimeoutException) {
            failed?.invoke(e)
            e.printStackTrace()
            failedResult
        } catch (e: IOException) {
            failed?.invoke(e)
            e.printStackTrace()
            failedResult
        } catch (e: Throwable) {
            // Rethrowing lets coroutine cancellation propagate instead of turning it into
            // failedResult.
            if (e is CancellationException) throw e
            failed?.invoke(e)
            e.printStackTrace()
            failedResult
        }
    }

    /**
     * 执行请求并返回请求结果，异常时返回 XResult.Error
     */
    protected suspend fun <T> startSync(
        api: suspend () -> T,
        onSuccess: suspend (T) -> Unit
    ): XResult<T> {
        return try {
            // The XResult from networkRequest is returned as is, and thrown exceptions are wrapped
            // in XResult.Error. Unlike the other helpers, nothing is printed here. The type
            // parameter T shadows the class's T.
            when (val result = networkRequest(retry, api)) {
                is XResult.Success -> {
                    onSuccess(result.data)
                    result
                }
                is XResult.Error -> {
                    failed?.invoke(result.throwable)
                    result
                }
            }
        } catch (e: SocketTimeoutException) {
            failed?.invoke(e)
            // For example, a timeout first invokes failed(e) and then returns XResult.Error(e)
            // instead of throwing.
            XResult.Error(e)
        } catch (e: IOException) {
            failed?.invoke(e)
            XResult.Error(e)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            failed?.invoke(e)
            XResult.Error(e)
        }
    }
}

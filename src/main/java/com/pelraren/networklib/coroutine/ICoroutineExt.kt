package com.pelraren.networklib.coroutine

interface ICoroutineExt<TYPE> {
    /**
     * Runs the request and returns its result; a failure comes back as XResult.Error.
     */
    suspend fun startSync(): XResult<TYPE>
}

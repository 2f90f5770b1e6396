/*
 * Two-method callback contract: onSuccess receives a possibly null result, onError receives the
 * failure.
 */
package com.pelraren.networklib.callback

interface ISimpleCallback<T> {
    fun onSuccess(data: T?)
    fun onError(throwable: Throwable)
}

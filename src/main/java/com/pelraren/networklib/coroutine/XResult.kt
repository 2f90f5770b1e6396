/*
 * Models a call's outcome: the returned data or the thrown Throwable.
 */
package com.pelraren.networklib.coroutine

sealed class XResult<out T> {
    data class Success<T>(val data: T) : XResult<T>()
    /**
     * Typed Nothing so it fits any XResult<T>.
     */
    data class Error(val throwable: Throwable) : XResult<Nothing>()

    override fun toString(): String = when (this) {
        is Success -> "Success[data=$data]"
        is Error -> "Error[throwable=$throwable]"
    }

}

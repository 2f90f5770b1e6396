/*
 * Callback restricted to non-null result types that keeps the inherited error handling of printing
 * the stack trace.
 */
package com.pelraren.networklib.callback

/**
 * 只有成功的情况才会回调 onSuccess 方法
 */
abstract class XRequestListener<JavaBean : Any> :
    AbstractCallback<JavaBean>() {
    override fun onError(throwable: Throwable) {
        super.onError(throwable)
    }
}

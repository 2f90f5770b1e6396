/*
 * Holds a generic RxJava transformer that leaves an Observable as it is.
 */
package com.pelraren.networklib.domain.cache.transformer

import io.reactivex.ObservableTransformer

object CacheTransformer {
    /**
     * Passes the upstream through unchanged.
     */
    @JvmStatic
    fun <T> emptyTransformer(): ObservableTransformer<T, T> = ObservableTransformer { it }
}

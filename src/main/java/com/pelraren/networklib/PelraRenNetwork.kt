/*
 * Registers the application context, not the caller's, with ContextManager, clears it on
 * unregister, and builds one CacheFactory lazily on first use.
 */
package com.pelraren.networklib

import android.content.Context
import com.pelraren.networklib.domain.cache.CacheFactory

object PelraRenNetwork {
    val cacheFactory by lazy {
        CacheFactory()
    }

    fun register(context: Context) {
        ContextManager.setContext(context.applicationContext)
    }

    fun unregister() {
        ContextManager.unRegister()
    }
}

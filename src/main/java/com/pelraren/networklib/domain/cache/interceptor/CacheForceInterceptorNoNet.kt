/*
 * Reaches CacheFactory through PelraRenNetwork. A mock response from CacheFactory ends the chain
 * at once. Otherwise an offline check, together with the method's @Cache settings, decides whether
 * the request keeps its own cache rules or is forced to read from OkHttp's cache.
 */
package com.pelraren.networklib.domain.cache.interceptor

import android.content.Context
import android.net.ConnectivityManager
import com.pelraren.networklib.ContextManager
import com.pelraren.networklib.PelraRenNetwork
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Answers a @Mock method when mock is enabled; without a network, reads from the cache alone when
 * forceCacheNoNet says so.
 */
class CacheForceInterceptorNoNet : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The mock check comes before the network check, so mocks answer offline too.
        PelraRenNetwork.cacheFactory.mock(chain)?.let { return it }
        var request = chain.request()
        val context = ContextManager.getContext()
        // Without a context the connection can't be checked, so the request goes out as it is.
        if (context != null && !isConnected(context)
            && PelraRenNetwork.cacheFactory.cacheConfig(request).forceCacheNoNet
        ) {
            // FORCE_CACHE makes OkHttp answer from the cache alone; with nothing cached it returns
            // a 504 instead of trying the network.
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
        }
        return chain.proceed(request)
    }

    private fun isConnected(context: Context): Boolean {
        // A missing service or no active network counts as offline.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}

package com.pelraren.networklib.domain.cache.interceptor

import com.pelraren.networklib.PelraRenNetwork
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor: marks each answer from the server as cacheable for the method's @Cache
 * time, else CacheConfig's 30 s.
 */
class CacheInterceptorOnNet : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val config = PelraRenNetwork.cacheFactory.cacheConfig(request)
        val maxAge = config.timeUnit.toSeconds(config.time ?: 0)
        return chain.proceed(request).newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=$maxAge")
            .build()
    }
}

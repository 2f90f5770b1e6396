package com.pelraren.networklib.domain.cache

import com.pelraren.networklib.ContextManager
import com.pelraren.networklib.domain.cache.anno.Cache
import com.pelraren.networklib.domain.cache.anno.Mock
import com.pelraren.networklib.domain.cache.bean.CacheConfig
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Invocation
import retrofit2.Retrofit

/**
 * Reads the @Cache and @Mock annotations of the API method behind a request.
 */
class CacheFactory {
    var mockEnable = false
        private set
    private val retrofits = CopyOnWriteArrayList<Retrofit>()

    fun enableMock(enable: Boolean) {
        mockEnable = enable
    }

    fun addRetrofit(retrofit: Retrofit) {
        retrofits.add(retrofit)
    }

    /**
     * The method's @Cache settings; a time of 0 or less, or no annotation, keeps CacheConfig's.
     */
    fun cacheConfig(request: Request): CacheConfig {
        val cache = request.tag(Invocation::class.java)?.method()?.getAnnotation(Cache::class.java)
        return CacheConfig().apply {
            if (cache != null) {
                forceCacheNoNet = cache.forceCacheNoNet
                if (cache.time > 0) {
                    time = cache.time
                    timeUnit = cache.timeUnit
                }
            }
        }
    }

    /**
     * With mock enabled, the answer that the method's @Mock gives: its value, its assets file or
     * its url (relative to the base url of the Retrofit that made the request). Null without one.
     */
    fun mock(chain: Interceptor.Chain): Response? {
        if (!mockEnable) return null
        val request = chain.request()
        val mock = request.tag(Invocation::class.java)?.method()?.getAnnotation(Mock::class.java)
            ?: return null
        return when {
            mock.value.isNotEmpty() -> answer(request, mock.value)
            mock.assets.isNotEmpty() -> ContextManager.getContext()?.assets?.open(mock.assets)
                ?.use { answer(request, it.reader().readText()) }
            mock.url.isNotEmpty() -> chain.proceed(request.newBuilder().url(resolve(request, mock.url)).build())
            else -> null
        }
    }

    private fun resolve(request: Request, url: String): HttpUrl {
        val base = retrofits.map { it.baseUrl() }
            .firstOrNull { request.url().toString().startsWith(it.toString()) } ?: request.url()
        return base.resolve(url) ?: throw IllegalArgumentException("mock url: $url")
    }

    private fun answer(request: Request, body: String): Response {
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("mock")
            .body(ResponseBody.create(MediaType.get("application/json; charset=utf-8"), body))
            .build()
    }
}

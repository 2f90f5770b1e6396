/*
 * Read-only view of the collected network settings, as used by NetworkBuilder. It joins the getter
 * halves of the interceptor, timeout, cache and redirect contracts and adds accessors for the
 * OkHttp builder and the two Retrofit factories.
 */
package com.pelraren.networklib.domain.builder;

import com.pelraren.networklib.domain.cache.ICache;
import com.pelraren.networklib.domain.interceptor.IInterceptor;
import com.pelraren.networklib.domain.redirects.IRedirects;
import com.pelraren.networklib.domain.time.ITime;

import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;

public interface IValue extends IInterceptor.Get, ITime.Get, ICache.Get, IRedirects.Get {

    /**
     * 构造
     * @return
     */
    OkHttpClient.Builder builder();

    /**
     * 适配器工厂
     * @return
     */
    CallAdapter.Factory adapterFactory();

    /**
     * 转换器工厂
     * @return
     */
    Converter.Factory factory();

}

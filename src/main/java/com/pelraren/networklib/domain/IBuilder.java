/*
 * Fluent setup interface for a network client. It merges the setter halves of the interceptor,
 * timeout, cache, request-attribute and redirect contracts, each typed to return IBuilder so calls
 * can be chained. It also adds setters for a ready-made OkHttpClient.Builder, a converter factory
 * and a call adapter factory.
 */
package com.pelraren.networklib.domain;

import com.pelraren.networklib.domain.cache.ICache;
import com.pelraren.networklib.domain.interceptor.IInterceptor;
import com.pelraren.networklib.domain.redirects.IRedirects;
import com.pelraren.networklib.domain.time.ITime;

import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;

public interface IBuilder<ApiClass> extends IInterceptor.Set<IBuilder<ApiClass>>,
        ITime.Set<IBuilder<ApiClass>>, ICache.Set<IBuilder<ApiClass>>,
        IRequestAttribute<ApiClass>,IRedirects.Set<IBuilder<ApiClass>> {

    /**
     * 修改OkHttpClient配置
     * @param builder
     * @return
     */
    IBuilder<ApiClass> setBuilder(OkHttpClient.Builder builder);

    /**
     * 设置xml或者其他格式转换器
     * @param factory
     * @return
     */
    IBuilder<ApiClass> setConverterFactory(Converter.Factory factory);


    /**
     * 请求适配器
     * @param adapterFactory
     * @return IBuilder
     */
    IBuilder<ApiClass> setAdapterFactory(CallAdapter.Factory adapterFactory);

}

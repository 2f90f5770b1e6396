/*
 * Hands out the OkHttp client builder that the network setup configures.
 */
package com.pelraren.networklib.domain.builder;

import okhttp3.OkHttpClient;

public interface INetworkBuilder<ApiClass> {

    /**
     * OkHttpClient 配置，含超时、拦截器、缓存与重定向
     * @return OkHttpClient.Builder
     */
    OkHttpClient.Builder getBuilder();
}

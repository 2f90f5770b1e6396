/*
 * Holds every network setting and serves both sides of the setup. The IBuilder setters store
 * values, and the IValue getters read them back, substituting defaults for values that were never
 * set. Interceptor, header and log calls are delegated to an InterceptorBuilder created in the
 * constructor. Plain fields keep the timeout, SSL, cache, mock, redirect, builder and factory
 * choices, and each field setter overwrites its field, so the last call wins. setupComplete()
 * hands this hub on to BaseCompBuilder, and NetworkBuilder later reads it through IValue.
 */
package com.pelraren.networklib.domain.builder;

import com.pelraren.networklib.domain.IBuilder;
import com.pelraren.networklib.domain.IRequestInit;
import com.pelraren.networklib.domain.interceptor.IInterceptor;
import com.pelraren.networklib.domain.interceptor.InterceptorBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ValueHub<T> implements IBuilder<T>, IValue {

    /**
     * Created in the constructor and never reassigned, so every interceptor, header and log call
     * reaches the same InterceptorBuilder, and the getters read back from it.
     */
    private IInterceptor.Contract iInterceptor;
    /**
     * Zero means unset; connectTimeout() and readTimeout() turn it into 5000 ms.
     */
    private int connectTimeout;
    private int readTimeout;
    /**
     * Defaults to true, so NetworkBuilder keeps OkHttp's own SSL socket factory unless this is
     * switched off.
     */
    private boolean isOpenSSLCheckValidity = true;
    /**
     * Null unless setBuilder is called with a builder; a non-null builder makes NetworkBuilder
     * skip its entire client configuration.
     */
    private OkHttpClient.Builder builder;
    private Converter.Factory factory;
    private CallAdapter.Factory adapterFactory;
    /**
     * Caching and mock both default to on, but NetworkBuilder also needs a context before it
     * installs the HTTP cache.
     */
    private boolean cacheEnable = true;
    private boolean mockEnable = true;
    /**
     * If cachePath is null or cacheSize is zero or less, NetworkBuilder uses the httpCache
     * directory and 20 MiB respectively.
     */
    private File cachePath;
    private int cacheSize;
    /**
     * Java's default of false applies, so redirects stay off unless followRedirects(true) is
     * called.
     */
    private boolean followRedirects;

    public ValueHub() {
        iInterceptor = new InterceptorBuilder();
    }

    @Override
    public IRequestInit<T> setupComplete() {
        // Passes this hub itself to BaseCompBuilder, not a snapshot of its values.
        return new BaseCompBuilder<>(this);
    }

    @Override
    public IBuilder<T> addInterceptor(Interceptor... interceptors) {
        // Stored in InterceptorBuilder; getInterceptors() later returns what was collected there.
        iInterceptor.addInterceptor(interceptors);
        return this;
    }

    /**
     * 添加头部信息
     *
     * @param headers
     * @return
     */
    public IBuilder<T> addHeader(Map<String, String> headers) {
        iInterceptor.addHeader(headers);
        return this;
    }


    /**
     * 设置共通头部
     *
     * @param headers 头部信息
     * @return
     */
    public IBuilder<T> addDefaultHeader(Map<String, String> headers) {
        iInterceptor.addDefaultHeader(headers);
        return this;
    }

    /**
     * @param enable 是否开启日志
     * @param level  日志等级
     * @param tag    标识 一般使用 app_name
     * @return
     */
    @Override
    public IBuilder<T> setLogLevel(boolean enable, int level, String tag) {
        iInterceptor.setLogLevel(enable, level, tag);
        return this;
    }

    /**
     * 设置日志拦截器
     *
     * @param enable 是否开启日志
     * @param level  日志等级
     * @return
     */
    @Override
    public IBuilder<T> setLogLevel(boolean enable, int level) {
        iInterceptor.setLogLevel(enable, level);
        return this;
    }

    /**
     * 设置链接超时时间
     * 默认=5000
     * @param connectTimeout
     * @return
     */
    @Override
    public IBuilder<T> setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * 设置读写超时时间
     * 默认=5000
     * @param readTimeout
     * @return
     */
    @Override
    public IBuilder<T> setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * 是否需要验证SSL证书
     * https## 时验证证书的合法性
     * @param isOpenSSLCheckValidity
     * @return
     */
    public IBuilder<T> setOpenSSLCheckValidity(boolean isOpenSSLCheckValidity) {
        this.isOpenSSLCheckValidity = isOpenSSLCheckValidity;
        return this;
    }

    /**
     * 修改OkHttpClient配置
     * @param builder
     * @return
     */
    @Override
    public IBuilder<T> setBuilder(OkHttpClient.Builder builder) {
        // Stored as given; passing null makes NetworkBuilder fall back to building and configuring
        // its own client.
        this.builder = builder;
        return this;
    }

    /**
     * 设置xml或者其他格式转换器
     * @param factory
     * @return
     */
    @Override
    public IBuilder<T> setConverterFactory(Converter.Factory factory) {
        this.factory = factory;
        return this;
    }

    /**
     * 请求适配器
     * @param adapterFactory
     * @return IBuilder
     */
    @Override
    public IBuilder<T> setAdapterFactory(CallAdapter.Factory adapterFactory) {
        this.adapterFactory = adapterFactory;
        return this;
    }

    /**
     * 是否支持本地mock接口
     * @param mockEnable true 可mock , false 将无法mock
     * @return IBuilder
     */
    @Override
    public IBuilder<T> setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
        return this;
    }

    /**
     * 是否支持使用缓存机制
     * @param cacheEnable true 可使用 , false 将无法使用
     * @return IBuilder
     */
    @Override
    public IBuilder<T> setCacheEnable(boolean cacheEnable) {
        this.cacheEnable = cacheEnable;
        return this;
    }

    /**
     * 设置缓存目录
     * @param cacheFile
     * @return
     */
    @Override
    public IBuilder<T> setCacheFile(File cacheFile) {
        this.cachePath = cacheFile;
        return this;
    }

    /**
     * 设置缓存大小
     * @param cacheSize 单位：字节
     * @return
     */
    @Override
    public IBuilder<T> setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        return this;
    }

    @Override
    public Interceptor getLogInterceptor() {
        return iInterceptor.getLogInterceptor();
    }

    @Override
    public Interceptor getHeaderInterceptor() {
        return iInterceptor.getHeaderInterceptor();
    }

    @Override
    public ArrayList<Interceptor> getInterceptors() {
        return iInterceptor.getInterceptors();
    }

    @Override
    public int connectTimeout() {
        // Only zero maps to the default: 0 gives 5000 and 3000 stays 3000, while a negative value
        // is returned unchanged.
        return connectTimeout == 0 ? 5000 :
                connectTimeout;
    }

    @Override
    public int readTimeout() {
        return readTimeout == 0 ? 5000 : readTimeout;
    }

    @Override
    public boolean isOpenSSLCheckValidity() {
        return isOpenSSLCheckValidity;
    }

    @Override
    public OkHttpClient.Builder builder() {
        // May be null, and NetworkBuilder treats that as the signal to configure a new builder.
        return builder;
    }

    @Override
    public Converter.Factory factory() {
        // When no factory was set, each call creates a new GsonConverterFactory; NetworkBuilder
        // adds it after its own two converter factories.
        return factory == null ? GsonConverterFactory.create() : factory;
    }

    @Override
    public CallAdapter.Factory adapterFactory() {
        // When none was set, each call creates a new RxJava2CallAdapterFactory.
        return adapterFactory == null ? RxJava2CallAdapterFactory.create() : adapterFactory;
    }

    @Override
    public boolean isCacheEnable() {
        return cacheEnable;
    }

    @Override
    public boolean isMockEnable() {
        return mockEnable;
    }

    @Override
    public File getCacheFile() {
        return cachePath;
    }

    @Override
    public int getCacheSize() {
        // Returns the raw stored value, zero by default; the 20 MiB fallback is applied in
        // NetworkBuilder, not here.
        return cacheSize;
    }

    /**
     * 是否重定向
     *
     * @param followRedirects true :重定向 , false:不重定向
     * @return IBuilder
     */
    @Override
    public IBuilder<T> followRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    @Override
    public boolean getFollowRedirects() {
        // NetworkBuilder passes this straight to OkHttpClient.Builder.followRedirects.
        return followRedirects;
    }

}

package com.pelraren.networklib;

import com.pelraren.networklib.domain.IBuilder;
import com.pelraren.networklib.domain.IRequestInit;
import com.pelraren.networklib.domain.builder.ValueHub;

import java.io.File;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;

public class NetworkFactory<ApiClass> implements IBuilder<ApiClass>{

    private ValueHub<ApiClass> valueHub = new ValueHub<>();

    @Override
    public IRequestInit<ApiClass> setupComplete() {
        return valueHub.setupComplete();
    }

    @Override
    public IBuilder<ApiClass> addInterceptor(Interceptor... interceptors) {
        valueHub.addInterceptor(interceptors);
        return this;
    }

    /**
     * 添加头部信息
     * @param headers
     * @return
     */
    public IBuilder<ApiClass> addHeader(Map<String, String> headers){
        valueHub.addHeader(headers);
        return this;
    }


    /**
     * 设置共通头部
     * @param headers 头部信息
     * @return
     */
    public IBuilder<ApiClass> addDefaultHeader(Map<String, String> headers){
        valueHub.addDefaultHeader(headers);
        return this;
    }

    /**
     * @param enable 是否开启日志
     * @param level 日志等级
     * @param tag 标识 一般使用 app_name
     * @return
     */
    @Override
    public IBuilder<ApiClass> setLogLevel(boolean enable, int level, String tag) {
        valueHub.setLogLevel(enable, level, tag);
        return this;
    }

    /**
     * 设置日志拦截器
     * @param enable 是否开启日志
     * @param level 日志等级
     * @return
     */
    @Override
    public IBuilder<ApiClass> setLogLevel(boolean enable, int level) {
        valueHub.setLogLevel(enable, level);
        return this;
    }

    /**
     * 设置链接超时时间
     * 默认=5000
     * @param connectTimeout
     * @return
     */
    public IBuilder<ApiClass> setConnectTimeout(int connectTimeout) {
        valueHub.setConnectTimeout(connectTimeout);
        return this;
    }

    /**
     * 设置读写超时时间
     * 默认=5000
     * @param readTimeout
     * @return
     */
    public IBuilder<ApiClass> setReadTimeout(int readTimeout) {
        valueHub.setReadTimeout(readTimeout);
        return this;
    }

    /**
     * 是否需要验证SSL证书
     * https## 时验证证书的合法性
     * @param isOpenSSLCheckValidity
     * @return
     */
    public IBuilder<ApiClass> setOpenSSLCheckValidity(boolean isOpenSSLCheckValidity) {
        valueHub.setOpenSSLCheckValidity(isOpenSSLCheckValidity);
        return this;
    }

    /**
     * 修改OkHttpClient配置
     * @param builder
     * @return
     */
    public IBuilder<ApiClass> setBuilder(OkHttpClient.Builder builder) {
        valueHub.setBuilder(builder);
        return this;
    }

    /**
     * 设置xml或者其他格式转换器
     * @param factory
     * @return
     */
    public IBuilder<ApiClass> setConverterFactory(Converter.Factory factory) {
        valueHub.setConverterFactory(factory);
        return this;
    }

    /**
     * 请求适配器
     * @param adapterFactory
     * @return IBuilder
     */
    public IBuilder<ApiClass> setAdapterFactory(CallAdapter.Factory adapterFactory){
        valueHub.setAdapterFactory(adapterFactory);
        return this;
    }

    /**
     * 是否支持本地mock接口
     * @param mockEnable true 可mock , false 将无法mock
     * @return IBuilder
     */
    public IBuilder<ApiClass> setMockEnable(boolean mockEnable){
        valueHub.setMockEnable(mockEnable);
        return this;
    }

    /**
     * 是否支持使用缓存机制
     * @param cacheEnable true 可使用 , false 将无法使用
     * @return IBuilder
     */
    @Override
    public IBuilder<ApiClass> setCacheEnable(boolean cacheEnable) {
        valueHub.setCacheEnable(cacheEnable);
        return this;
    }

    /**
     * 设置缓存目录
     * @param cacheFile
     * @return
     */
    @Override
    public IBuilder<ApiClass> setCacheFile(File cacheFile) {
        valueHub.setCacheFile(cacheFile);
        return this;
    }

    /**
     * 设置缓存大小
     * @param cacheSize 单位：字节
     * @return
     */
    @Override
    public IBuilder<ApiClass> setCacheSize(int cacheSize) {
        valueHub.setCacheSize(cacheSize);
        return this;
    }

    /**
     * 是否重定向
     *
     * @param followRedirects true :重定向 , false:不重定向
     * @return IBuilder
     */
    @Override
    public IBuilder<ApiClass> followRedirects(boolean followRedirects) {
        valueHub.followRedirects(followRedirects);
        return this;
    }
}

/*
 * Gathers logging settings, header maps and extra OkHttp interceptors through chained setters,
 * then hands them out as interceptors. The log and header interceptors are built by
 * InterceptorHelper from the current log flag and tag, so the setters must run before these
 * getters for their values to count. Header maps are kept as the references passed in.
 */
package com.pelraren.networklib.domain.interceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import okhttp3.Interceptor;

/**
 * ================================================
 * 配置请求头、请求日志及自定义拦截器
 * ================================================
 */
public class InterceptorBuilder implements IInterceptor.Contract<InterceptorBuilder> {

    /**
     * Only grows: each addInterceptor call appends, duplicates included, and nothing here clears
     * it.
     */
    private ArrayList<Interceptor> interceptors = new ArrayList<>();//自定义拦截器列表
    private Map<String, String> header;//添加请求头
    private Map<String, String> defaultHeader;//添加默认请求头
    private boolean isOpenLog;//是否打印请求报文
    private int logLevel;//请求日志类型
    private static final String DEFAULT_TAG = "NetRequest";
    private String logTag = DEFAULT_TAG;//打印logTag自定义

    /**
     * 打印请求报文
     */
    @Override
    public Interceptor getLogInterceptor() {
        return InterceptorHelper.getLogInterceptor(isOpenLog, logTag, logLevel);
    }

    /**
     * 添加公共请求头
     */
    @Override
    public Interceptor getHeaderInterceptor() {
        HeaderInterceptor headerInterceptor = InterceptorHelper.getHeaderInterceptor(isOpenLog, logTag);
        if (headerInterceptor == null) return null;
        // When the helper yields null, the header maps are never applied and callers get null.
        return headerInterceptor.setDefaultHeader(defaultHeader).setHeader(header);
    }

    /**
     * 添加自定义的拦截器集合
     */
    @Override
    public ArrayList<Interceptor> getInterceptors() {
        // Hands out the live list, so changes made by the caller also change this builder.
        return interceptors;
    }

    /**
     * 添加自定义的拦截器
     */
    @Override
    public InterceptorBuilder addInterceptor(Interceptor... interceptors) {
        // A call with no arguments adds nothing.
        this.interceptors.addAll(Arrays.asList(interceptors));
        return this;
    }

    /**
     * 添加公共请求头
     */
    @Override
    public InterceptorBuilder addHeader(Map<String, String> header) {
        // Replaces any earlier map instead of merging into it.
        this.header = header;
        return this;
    }

    /**
     * 添加默认请求头
     */
    @Override
    public InterceptorBuilder addDefaultHeader(Map<String, String> defaultHeader) {
        this.defaultHeader = defaultHeader;
        return this;
    }

    /**
     * 设置日志级别
     */
    @Override
    public InterceptorBuilder setLogLevel(boolean isOpenLog, int logLevel, String logTag) {
        setLogLevel(isOpenLog, logLevel);
        // Overwrites the default tag even when the given tag is null.
        this.logTag = logTag;
        return this;
    }

    /**
     * 设置日志级别
     */
    @Override
    public InterceptorBuilder setLogLevel(boolean isOpenLog, int logLevel) {
        this.isOpenLog = isOpenLog;
        this.logLevel = logLevel;
        return this;
    }
}

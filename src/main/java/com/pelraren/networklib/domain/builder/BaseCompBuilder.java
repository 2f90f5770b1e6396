/*
 * Second stage of the request builder. setApi stores the API class and returns this same object.
 * setBaseUrl stores the url and returns a NetworkBuilder that reads both values back through this
 * object's getters. Because setApi returns only the IBaseUrl.Set type, callers set the API before
 * the base url. The IValue from the earlier stage is passed on unchanged.
 */
package com.pelraren.networklib.domain.builder;

import com.pelraren.networklib.domain.IRequestComplete;
import com.pelraren.networklib.domain.IRequestInit;
import com.pelraren.networklib.domain.api.IApi;
import com.pelraren.networklib.domain.baseurl.IBaseUrl;

/**
 * Takes the api class and the base url once the settings are complete, then hands all of them to
 * NetworkBuilder.
 */
public class BaseCompBuilder<ApiClass> implements IRequestInit<ApiClass>,
        IBaseUrl.Set<IRequestComplete<ApiClass>>, IApi.Get<ApiClass>, IBaseUrl.Get {

    /**
     * Passed to NetworkBuilder as it was received.
     */
    private final IValue value;
    /**
     * Null until setApi runs.
     */
    private Class<ApiClass> api;
    /**
     * Null until setBaseUrl runs.
     */
    private String baseUrl;

    public BaseCompBuilder(IValue value) {
        this.value = value;
    }

    @Override
    public IBaseUrl.Set<IRequestComplete<ApiClass>> setApi(Class<ApiClass> api) {
        this.api = api;
        // The same object serves as the next step.
        return this;
    }

    @Override
    public IRequestComplete<ApiClass> setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        // This builder is passed twice: once as the source of the API class, once as the source of
        // the base url.
        return new NetworkBuilder<>(value, this, this);
    }

    @Override
    public Class<ApiClass> getApi() {
        return api;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
}

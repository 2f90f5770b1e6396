/*
 * Reads or sets the API class; setApi returns the next builder step.
 */
package com.pelraren.networklib.domain.api;

public interface IApi {

    interface Get<ApiClass> {
        Class<ApiClass> getApi();
    }

    interface Set<ApiClass, Next> {
        Next setApi(Class<ApiClass> api);
    }
}

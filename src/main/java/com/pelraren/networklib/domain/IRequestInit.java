package com.pelraren.networklib.domain;

import com.pelraren.networklib.domain.api.IApi;
import com.pelraren.networklib.domain.baseurl.IBaseUrl;

/**
 * setApi, then setBaseUrl, then create.
 */
public interface IRequestInit<ApiClass> extends IApi.Set<ApiClass, IBaseUrl.Set<IRequestComplete<ApiClass>>> {
}

/*
 * Builder contract for OkHttp interceptors, header maps and logging. Contract joins the setters
 * and the getters, so one builder can be configured and then read back.
 */
package com.pelraren.networklib.domain.interceptor;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Interceptor;

public interface IInterceptor {

    interface Get {
        Interceptor getLogInterceptor();

        Interceptor getHeaderInterceptor();

        ArrayList<Interceptor> getInterceptors();
    }

    /**
     * Builder is the implementing type, so chained calls keep its own methods.
     */
    interface Set<Builder extends Set> {
        Builder addInterceptor(Interceptor... interceptors);

        Builder addHeader(Map<String, String> headers);

        Builder addDefaultHeader(Map<String, String> headers);

        Builder setLogLevel(boolean enable, int level, String tag);

        Builder setLogLevel(boolean enable, int level);
    }

    interface Contract<Builder extends Set> extends Set<Builder>, Get {
    }
}

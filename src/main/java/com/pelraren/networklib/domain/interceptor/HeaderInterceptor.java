/*
 * Rebuilds each request with Request.Builder.header, which replaces any header of the same name.
 * So a value in the header map overrides the default map, and both override headers the request
 * already had. The setters return this for chaining and can be called in any order before requests
 * flow.
 */
package com.pelraren.networklib.domain.interceptor;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the default headers, then the given ones, to every request and logs them under the tag,
 * if one is set.
 */
public class HeaderInterceptor implements Interceptor {

    /**
     * Applied first, so an entry in header wins on a name clash.
     */
    private Map<String, String> defaultHeader;
    private Map<String, String> header;
    /**
     * Null turns logging off.
     */
    private String logTag;

    public HeaderInterceptor setLogTag(String logTag) {
        this.logTag = logTag;
        return this;
    }

    public HeaderInterceptor setDefaultHeader(Map<String, String> defaultHeader) {
        this.defaultHeader = defaultHeader;
        return this;
    }

    public HeaderInterceptor setHeader(Map<String, String> header) {
        this.header = header;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        addHeaders(builder, defaultHeader);
        // Second, so its values replace default ones of the same name; for example, default
        // Accept: a plus header Accept: b sends only b.
        addHeaders(builder, header);
        Request request = builder.build();
        // Logs the final headers, after both maps were applied.
        if (logTag != null) Log.d(logTag, "headers: " + request.headers());
        return chain.proceed(request);
    }

    /**
     * A null map adds nothing.
     */
    private void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
    }
}

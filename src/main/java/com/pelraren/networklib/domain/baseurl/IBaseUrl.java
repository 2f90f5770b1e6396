/*
 * Reads or sets the base url; setBaseUrl returns the next builder step.
 */
package com.pelraren.networklib.domain.baseurl;

public interface IBaseUrl {

    interface Get {
        String getBaseUrl();
    }

    interface Set<Next> {
        Next setBaseUrl(String baseUrl);
    }
}

/*
 * Reads or sets whether the HTTP client follows redirects; the setter chains.
 */
package com.pelraren.networklib.domain.redirects;

public interface IRedirects {

    interface Get {
        boolean getFollowRedirects();
    }

    interface Set<Builder extends Set> {
        Builder followRedirects(boolean followRedirects);
    }
}

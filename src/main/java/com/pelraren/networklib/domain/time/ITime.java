/*
 * Splits timeout and SSL-check settings into a read side and a chained write side whose setters
 * return the builder type.
 */
package com.pelraren.networklib.domain.time;

public interface ITime {

    interface Get {
        int connectTimeout();

        int readTimeout();

        boolean isOpenSSLCheckValidity();
    }

    interface Set<Builder extends Set> {

        Builder setConnectTimeout(int timeout);

        Builder setReadTimeout(int timeout);

        Builder setOpenSSLCheckValidity(boolean isOpenSSLCheckValidity);
    }


}

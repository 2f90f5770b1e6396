/*
 * Builds an SSL socket factory whose trust checks come wholly from the platform's default trust
 * store, through a TrustManagerFactory initialized with a null KeyStore. Each read of
 * sSLSocketFactory creates a new SSLContext, and any setup failure is rethrown wrapped in a
 * RuntimeException.
 */
package com.pelraren.networklib.ssl

import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

object X509SSLManager {
    private const val TAG = "SSLManager"

    @JvmStatic
    val sSLSocketFactory: SSLSocketFactory
        get() {
            try {
                val trustManagerFactory: TrustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(null as KeyStore?)
                val sslContext: SSLContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())
                return sslContext.socketFactory
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
}

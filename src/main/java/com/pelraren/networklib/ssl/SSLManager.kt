/*
 * Supplies an SSL socket factory whose server check first makes a per-certificate pass that mostly
 * only logs problems, then hands the chain to the platform's default trust manager. Reading
 * sSLSocketFactory builds a fresh SSLContext around the single trust manager from getTrustManager.
 * Its checkServerTrusted calls checkValidity and a self-signature verify on each certificate, then
 * delegates to the manager that platformTrustManager builds.
 */
package com.pelraren.networklib.ssl

import android.util.Log
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SSLManager {
    private const val TAG = "SSLManager"

    /**
     * Each read builds a new SSLContext, so every access yields a distinct factory; any failure in
     * getInstance or init is rethrown wrapped in RuntimeException, so the getter never returns
     * null.
     */
    @JvmStatic
    val sSLSocketFactory: SSLSocketFactory
        get() {
            try {
                val sslContext: SSLContext = SSLContext.getInstance("SSL")
                // Null key managers means no client certificate is offered; the trust array holds
                // only the custom manager from getTrustManager.
                sslContext.init(null, getTrustManager(), SecureRandom())
                return sslContext.socketFactory
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

    // Trust manager backed by the platform's trusted CAs
    private fun platformTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default set of trusted CAs.
        factory.init(null as KeyStore?)
        // first throws NoSuchElementException if the factory returns no X509TrustManager, and that
        // exception is raised from inside checkServerTrusted.
        return factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    private fun getTrustManager(): Array<TrustManager> {
        return arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(
                chain: Array<X509Certificate>?,
                authType: String
            ) {
            }

            override fun checkServerTrusted(
                chain: Array<X509Certificate>?,
                authType: String
            ) {
                if (chain == null) {
                    return
                }
                // Expired or not-yet-valid certificates are only logged here; the loop still runs
                // verify and moves on to the next certificate.
                for (certificate in chain) {
                    try {
                        certificate.checkValidity()
                    } catch (e: CertificateExpiredException) {
                        Log.e(
                            TAG,
                            "checkServerTrusted: CertificateExpiredException:" + e.localizedMessage
                        )
                    } catch (e: CertificateNotYetValidException) {
                        Log.e(
                            TAG,
                            "checkServerTrusted: CertificateNotYetValidException:" + e.localizedMessage
                        )
                    }
                    try {
                        // Each certificate is verified against its own public key, so only a
                        // self-signed one passes; one signed by another key normally throws
                        // SignatureException, which is logged and swallowed below.
                        certificate.verify(certificate.publicKey)
                    } catch (e: CertificateExpiredException) {
                        Log.e(
                            TAG,
                            "checkServerTrusted: CertificateExpiredException:" + e.localizedMessage
                        )
                    } catch (e: CertificateNotYetValidException) {
                        Log.e(
                            TAG,
                            "checkServerTrusted: CertificateNotYetValidException:" + e.localizedMessage
                        )
                    } catch (e: CertificateException) {
                        // The two CertificateException subclasses are caught above, so only other
                        // kinds, such as encoding errors, reach this branch, and they abort the
                        // check.
                        Log.e(TAG, "Throw checkClientTrusted: " + e.localizedMessage)
                        throw e
                    } catch (e: NoSuchAlgorithmException) {
                        Log.e(
                            TAG,
                            "checkServerTrusted: NoSuchAlgorithmException:" + e.localizedMessage
                        )
                    } catch (e: InvalidKeyException) {
                        Log.e(TAG, "checkServerTrusted: InvalidKeyException:" + e.localizedMessage)
                    } catch (e: NoSuchProviderException) {
                        Log.e(
                            TAG,
                            "checkServerTrusted: NoSuchProviderException:" + e.localizedMessage
                        )
                    } catch (e: SignatureException) {
                        Log.e(TAG, "checkServerTrusted: SignatureException:" + e.localizedMessage)
                    }
                }
                if (chain.isNotEmpty()) {
                    // The platform manager makes the binding decision: it throws
                    // CertificateException when the chain does not lead to a default trusted CA or
                    // fails its own checks.
                    platformTrustManager().checkServerTrusted(chain, authType)
                }
            }

            // An empty array advertises no acceptable issuers to the peer.
            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        })
    }
}

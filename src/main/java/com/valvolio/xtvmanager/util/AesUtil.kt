package com.valvolio.xtvmanager.util

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Request params travel as AES (ECB, PKCS5 padding) of their UTF-8 text, in Base64.
 */
object AesUtil {
    const val AES_KEY = "xtvmanager-store"
    const val TRANSFORMATION = "AES/ECB/PKCS5Padding"

    @JvmStatic
    fun AES_Encode(content: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(AES_KEY.toByteArray(Charsets.UTF_8), "AES"))
        return Base64.encodeToString(cipher.doFinal(content.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}

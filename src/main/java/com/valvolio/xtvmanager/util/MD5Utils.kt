/*
 * Hashes a file in 8 KiB blocks, so large files need not fit in memory.
 */
package com.valvolio.xtvmanager.util

import java.io.File
import java.security.MessageDigest

object MD5Utils {
    /**
     * Lower-case hex MD5 of the file's bytes; an unreadable file gives "".
     */
    @JvmStatic
    fun getFileMD5String(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read > 0) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            // Each byte becomes two hex digits, so the result is 32 characters; byte 0x0a gives
            // "0a".
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // A missing or unreadable file ends up here.
            e.printStackTrace()
            ""
        }
    }
}

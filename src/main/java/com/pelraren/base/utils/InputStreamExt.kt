/*
 * Copies a raw resource, or any stream, into an output stream and closes both ends afterwards. A
 * companion helper closes streams, database helpers and processes and swallows IOException.
 */
package com.pelraren.base.utils

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Returns the resource content decoded with the default charset. It returns null when nothing was
 * read, which also covers a null context or a missing resource, because runCatching absorbs the
 * error.
 */
fun Int.getRawJson(context: Context? = SystemUtils.getContext()): String? {
    val resultOutputStream = ByteArrayOutputStream()
    runCatching {
        connectAndClose(context?.resources?.openRawResource(this@getRawJson), resultOutputStream)
    }
    return resultOutputStream.takeIf { it.size() > 0 }?.toString()
}

fun connectAndClose(input: InputStream?, output: OutputStream?): Int {
    // If either side is missing, whichever one exists is still closed and the result is -1.
    if (input == null || output == null) {
        closeSafety(input)
        closeSafety(output)
        return -1
    }

    var size = 0
    try {
        var read: Int
        val buffer = ByteArray(1024)
        while (true) {
            read = input.read(buffer)
            if (read < 0) {
                break
            }
            // A zero-length read is skipped, and the loop runs until read returns -1.
            if (read > 0) {
                output.write(buffer, 0, read)
                output.flush()
                size += read
            }
        }
        // Returns the number of bytes copied. After an exception, the count so far is returned,
        // and both streams are still closed in finally.
        return size
    } catch (exception: Exception) {
        exception.printStackTrace()
    } finally {
        closeSafety(input)
        closeSafety(output)
    }
    return size
}

fun closeSafety(obj: Any?) {
    if (obj != null) {
        try {
            // Closeable covers streams; SQLiteOpenHelper and Process get their own branches; other
            // types are ignored. Only IOException is swallowed, so any other exception propagates.
            when (obj) {
                is Closeable -> {
                    obj.close()
                }
                is SQLiteOpenHelper -> {
                    obj.close()
                }
                is Process -> {
                    obj.destroy()
                }
                else -> {}
            }
        } catch (ignored: IOException) {
        }
    }
}

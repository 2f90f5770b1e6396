/*
 * Keeps a single Context behind a soft reference: setContext stores one only when none is held or
 * the old one was collected, so getContext may return null.
 */
package com.pelraren.networklib

import android.content.Context
import java.lang.ref.SoftReference

object ContextManager {
    private var softContext: SoftReference<Context>? = null

    fun setContext(context: Context) {
        if (softContext == null || softContext!!.get() == null) {
            softContext = SoftReference(context)
        }
    }

    fun getContext(): Context? {
        return if (softContext != null) {
            softContext!!.get()
        } else {
            null
        }
    }

    fun unRegister() {
        softContext?.clear()
        softContext = null
    }
}

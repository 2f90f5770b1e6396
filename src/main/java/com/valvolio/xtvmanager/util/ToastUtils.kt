/*
 * Shows a message briefly, as a short-duration toast from the given context.
 */
package com.valvolio.xtvmanager.util

import android.content.Context
import android.widget.Toast

object ToastUtils {
    @JvmStatic
    fun showShortToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}

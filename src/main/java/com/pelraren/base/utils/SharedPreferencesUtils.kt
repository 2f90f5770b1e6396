/*
 * Reads and writes string and boolean entries in a named SharedPreferences file, local_settings
 * unless another name is passed. Each call defaults to the application context from
 * SystemUtils.getContext(), evaluated per call. A null context makes reads return the default and
 * writes do nothing.
 */
package com.pelraren.base.utils

import android.content.Context
import kotlin.jvm.JvmStatic

object SharedPreferencesUtils {
    private const val SP_NAME = "local_settings"

    @JvmStatic
    fun getString(
        key: String?,
        defValue: String? = "",
        name: String = SP_NAME,
        context: Context? = SystemUtils.getContext()?.applicationContext,
    ): String? {
        // An empty key returns the default with null replaced by an empty string. The later
        // null-context path returns defValue unchanged, so null can still come back from it.
        if (key.isNullOrEmpty()) {
            KLog.e("key is isNullOrEmpty")
            return defValue ?: ""
        }
        context?.getSharedPreferences(name, Context.MODE_PRIVATE)?.let {
            // A stored null also falls back to defValue.
            return it.getString(key, defValue) ?: defValue
        }
        return defValue
    }

    @JvmStatic
    fun putString(
        key: String?,
        value: String?,
        name: String = SP_NAME,
        context: Context? = SystemUtils.getContext()?.applicationContext,
    ) {
        if (key.isNullOrEmpty()) {
            KLog.e("key is isNullOrEmpty")
            return
        }
        // Null or empty values are skipped, so an entry cannot be blanked or cleared through this
        // method.
        if (value.isNullOrEmpty()) {
            KLog.e("value is isNullOrEmpty")
            return
        }
        context?.getSharedPreferences(name, Context.MODE_PRIVATE)?.let {
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // the call returns before the file is saved.
            it.edit()?.putString(key, value)?.apply()
        }
    }

    @JvmStatic
    fun getBoolean(
        key: String?,
        defValue: Boolean? = false,
        name: String = SP_NAME,
        context: Context? = SystemUtils.getContext()?.applicationContext,
    ): Boolean {
        if (key.isNullOrEmpty()) {
            KLog.e("key is isNullOrEmpty")
            return defValue ?: false
        }
        // A null default yields false without opening the file, since getBoolean needs a non-null
        // fallback.
        if (defValue == null) {
            KLog.e("defValue is isNullOrEmpty")
            return false
        }
        context?.getSharedPreferences(name, Context.MODE_PRIVATE)?.let {
            return it.getBoolean(key, defValue)
        }
        return defValue
    }

    @JvmStatic
    fun putBoolean(
        key: String?,
        value: Boolean?,
        name: String = SP_NAME,
        context: Context? = SystemUtils.getContext()?.applicationContext,
    ) {
        if (key.isNullOrEmpty()) {
            KLog.e("key is isNullOrEmpty")
            return
        }
        // A null value is dropped, leaving any stored entry unchanged.
        if (value == null) {
            KLog.e("value is isNullOrEmpty")
            return
        }
        context?.getSharedPreferences(name, Context.MODE_PRIVATE)?.let {
            it.edit()?.putBoolean(key, value)?.apply()
        }
    }
}

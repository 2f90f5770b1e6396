/*
 * Gson helpers that turn JSON strings into typed lists or objects, creating a new Gson instance on
 * every call.
 */
package com.pelraren.base.ext

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

 fun getGson() : Gson { return Gson()}

inline fun <reified T> String.toJsonList(): List<T> {
    return try {
        val type = object : TypeToken<List<T>>() {}.type
        getGson().fromJson(this, type)
    } catch (exception: Exception) {
        exception.printStackTrace()
        // A parse failure is printed and becomes an empty list instead of an exception.
        mutableListOf()
    }
}

fun <T> String.toObj(clazz: Class<T>): T {
    return getGson().fromJson(this, clazz)
}

// Stand-in for the TV's device platform SDK (system properties). Not the real SDK: a run or a test
// sets the properties in `props` as the TV would report them.
package com.pelraren.utils

object GmProductUtils {
    @JvmField
    val props = mutableMapOf<String, String>()

    /** An absent property reads as "", as the platform's system properties answer. */
    @JvmStatic
    fun getProp(key: String): String? = props[key] ?: ""

    @JvmStatic
    fun getProp(key: String, defaultValue: String?): String? = props[key] ?: defaultValue
}

// Stand-in for the TV's device platform SDK (feature table). Not the real SDK: a run or a test sets
// the features and the keystone type as the TV would report them.
package com.pelraren.utils

import android.content.Context

object GmFeatureSupportUtils {
    @JvmField
    val features = mutableMapOf<String, String>()

    @JvmField
    var keyStoneType = 0

    @JvmStatic
    fun isFeatureSupport(name: String, defaultValue: Boolean): Boolean =
        features[name]?.toBoolean() ?: defaultValue

    @JvmStatic
    fun getFeatureValue(name: String, defaultValue: String?): String? = features[name] ?: defaultValue

    @JvmStatic
    fun getKeyStoneType(context: Context): Int = keyStoneType
}

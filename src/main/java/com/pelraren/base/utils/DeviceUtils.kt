/*
 * Identifies the hardware by comparing fixed strings with the device, product and model names that
 * SystemUtils reports. It also checks the Android SDK level.
 */
package com.pelraren.base.utils

import android.os.Build

object DeviceUtils {
    private const val PLATFORM_MARCONI_SPRITE = "atv_marconi_sprite"
    private const val WWAM02_WWAM02_DEVICE = "H0001"
    private const val PLATFORM_9612 = "xgimigalileo"
    private const val PLATFORM_950 = "xgimiapollo"

    @JvmStatic
    fun is9612Platform(): Boolean {
        return PLATFORM_9612 == SystemUtils.getProductDevice()
    }

    @JvmStatic
    fun is950Platform(): Boolean {
        return PLATFORM_950 == SystemUtils.getProductDevice()
    }

    @JvmStatic
    fun is950Sprite(): Boolean {
        // Matches a substring of the product name, whereas the other checks need an exact match.
        return SystemUtils.getProductName()
            .contains(PLATFORM_MARCONI_SPRITE)
    }

    @JvmStatic
    fun isWWAM02Device(): Boolean {
        val name: String = SystemUtils.getModelName()
        return WWAM02_WWAM02_DEVICE == name
    }

    @JvmStatic
    fun thanEqualAndroidO(): Boolean {
        // True on API 26 (Android O) and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    @JvmStatic
    fun isMstOld(): Boolean {
        return false
    }
}

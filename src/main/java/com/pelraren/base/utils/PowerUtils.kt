/*
 * Reads battery charge and charger state, choosing the source by API level. From Android O upward
 * it queries GmPowerManager directly. Below that it reads the MCU battery status array: element 0
 * gives adapter state and element 1 the charge, with fallbacks when the array is too short.
 */
package com.pelraren.base.utils

import android.os.Build
import com.pelraren.device.GmPowerManager
import com.pelraren.gmpf.api.PowerManager
import kotlin.jvm.JvmStatic

object PowerUtils {

    const val BATTERY_PERCENT_50 = 0.5

    const val BATTERY_PERCENT_30 = 0.3

    const val BATTERY_PERCENT_100 = 100.0

    @JvmStatic
    fun isUnderBatteryLevel(target : Double) : Boolean {
        PowerManager.getInstance().let {
            // Scales the level to a fraction before comparing. For example, a level of 25 checked
            // against BATTERY_PERCENT_30 gives 0.25 < 0.3, so the result is true.
            return (it.batteryLevel / BATTERY_PERCENT_100 < target)
        }
    }

    @JvmStatic
    fun getBatteryLevel() : Float {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return GmPowerManager.getPowerValue(100).toFloat()
        }else{
            val values = GmPowerManager.getMcuBatteryStatus()
            // A missing array, or one with fewer than two elements, reports full charge as 100.
            if ((values == null) || (values.size < 2)) {
                return 100.0f
            }else{
                return values[1].toInt().toFloat()
            }
        }

    }

    @JvmStatic
    fun isPowerAdapter() : Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return GmPowerManager.isAdapterConnected()
        }else{
            val values = GmPowerManager.getMcuBatteryStatus()
            // With no status element, the adapter is reported as not connected.
            return if (values == null || values.isEmpty()) {
                false
            }else{
                values[0].toInt() == 0
            }
        }
    }
}

// Stand-in for the TV's device platform SDK (power). Not the real SDK: a run or a test sets the
// battery level, the adapter and the MCU status as the TV would report them.
package com.pelraren.device

object GmPowerManager {
    @JvmField
    var batteryLevel = 100

    @JvmField
    var adapterConnected = true

    @JvmField
    var mcuBatteryStatus: ByteArray? = null

    @JvmStatic
    fun getPowerValue(defaultValue: Int): Int = batteryLevel

    @JvmStatic
    fun isAdapterConnected(): Boolean = adapterConnected

    @JvmStatic
    fun getMcuBatteryStatus(): ByteArray? = mcuBatteryStatus
}

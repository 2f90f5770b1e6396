// Stand-in for the TV's device platform SDK (device identity). Not the real SDK: a run or a test
// sets the serial number as the TV would report it.
package com.pelraren.device

object GmDeviceInfo {
    @JvmField
    var serialNumber: String? = null

    @JvmStatic
    fun getSerialNumber(defaultValue: String): String? = serialNumber ?: defaultValue
}

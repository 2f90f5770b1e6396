/*
 * Holds OTA upgrade state read from system settings and decides whether to offer an upgrade by
 * combining power, downloaded-file and firmware-version checks.
 */
package com.pelraren.base.upgrade

import com.pelraren.base.utils.KLog
import com.pelraren.base.utils.PowerUtils
import com.pelraren.base.utils.SystemUtils

import java.io.File

data class UpgradeData(
    val version: String,
    val downloadComplete: Boolean,
    val otaPath: String,
    val upgradeMethod: String,
) {
    fun isUpdate(): Boolean {
        val isAdapter = PowerUtils.isPowerAdapter()
        val batteryValue = PowerUtils.getBatteryLevel()
        // Either an adapter or a battery level of at least 50 is enough; for example, a level of
        // 40 passes only while on the adapter.
        val isSufficientPower: Boolean = isAdapter || batteryValue >= 50.0f
        val isHaveOta: Boolean =
            isSufficientPower && downloadComplete && otaPath.isNotEmpty() && File(otaPath).exists()
        val curProductVersion = SystemUtils.getFirmwareVersion()
        // Any difference from the running firmware counts, not only a higher version.
        val isUpdate = isHaveOta && curProductVersion != version
        KLog.d("isAdapter:$isAdapter batteryValue:$batteryValue checkUpdate otaVer:$version curVer:$curProductVersion isUpdate:$isUpdate")
        // An upgrade that is available is still hidden when the method is no_prompt.
        return isUpdate && upgradeMethod != NO_PROMPT
    }

    companion object {
        const val OTA_UPGRADE_DATA_NAME = "ota_upgrade_data"
        const val FORCE_UPDATE = "force_update"
        const val NO_FORCE_NOTICE = "no_force_notice"
        const val NO_PROMPT = "no_prompt"
    }

}

/*
 * Reads and writes upgrade values in Settings.System through the shared context. It parses the
 * stored OTA JSON into UpgradeData, compares dotted version strings and launches a separate
 * upgrade activity. The auto-update flag is stored as 1 or 0 under one key. Reading the flag falls
 * back to true when the setting is missing or cannot be read.
 */
package com.pelraren.base.upgrade

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.pelraren.base.ext.toObj
import com.pelraren.base.utils.KLog
import com.pelraren.base.utils.SystemUtils

object UpgradeUtils {

    private const val AUTO_UPDATE_STATE_KEY = "auto_update_state"

    @JvmStatic
    fun getUpgradeData(): UpgradeData {
        return getUpgradeJsonStr().toObj(UpgradeData::class.java) ?: UpgradeData("", false, "","")
    }

    @JvmStatic
    private fun getUpgradeJsonStr(): String {
        // A missing setting becomes an empty string before it is parsed.
        return Settings.System.getString(
            SystemUtils.getContext()?.contentResolver,
            UpgradeData.OTA_UPGRADE_DATA_NAME
        ) ?: ""
    }


    /**
     * Segments are compared as numbers, pairwise up to the shorter length. Example: local "1.2" and online
     * "1.2.3" gives true; "1.2" against "1.2.0" gives false. Beyond the shared length, only the
     * last online segment is checked. An empty or null input gives false.
     */
    @JvmStatic
    fun isNewVersion(localVersion: String?, onlineVersion: String?): Boolean {
        if (localVersion?.isNotEmpty() == true && onlineVersion?.isNotEmpty() == true) {
            // Each segment goes through toInt, so a segment that is not a number throws
            // NumberFormatException, and this method does not catch it.
            val localVArr = localVersion.split("\\.".toRegex()).toTypedArray()
            val onlineVArr = onlineVersion.split("\\.".toRegex()).toTypedArray()
            // The loop runs over the shorter segment count; for example, "1.2" against "1.2.3"
            // gives 2.
            val index = if ((localVArr.size < onlineVArr.size)) localVArr.size else onlineVArr.size
            for (i in 0 until index) {
                if (onlineVArr[i].toInt().compareTo(localVArr[i].toInt()) > 0) {
                    return true
                }
                if (onlineVArr[i].toInt().compareTo(localVArr[i].toInt()) < 0) {
                    return false
                }
            }
            if (onlineVArr.size > localVArr.size) {
                return if (onlineVArr[onlineVArr.size - 1].toInt() <= 0) {
                    false
                } else true
            }
        }
        return false
    }

    @JvmStatic
    fun isAutoUpdate(): Boolean {
        return try {
            // When the key is absent, getInt without a default throws SettingNotFoundException, so
            // an unset flag reads as enabled.
            1 == Settings.System.getInt(
                SystemUtils.getContext()?.contentResolver,
                AUTO_UPDATE_STATE_KEY
            )
        } catch (e: Exception) {
            e.printStackTrace()
            KLog.d("error:" + e.message)
            true
        }
    }

    @JvmStatic
    fun setAutoUpdate(isAuto: Boolean) {
        // Stores 1 or 0, the values isAutoUpdate compares against.
        Settings.System.putInt(
            SystemUtils.getContext()?.contentResolver, AUTO_UPDATE_STATE_KEY, if (isAuto) 1 else 0
        )
    }

    /**
     * 启动在线升级界面
     */
    @JvmStatic
    fun startUpgradeApp(context: Context) {
        KLog.d("===")
        try {
            val componentName = ComponentName(
                "com.pelraren.upgrade",
                "com.pelraren.upgrade.update.UpgradeMainActivity"
            )
            // ACTION_MAIN with an explicit component targets the activity in the other package. If
            // the package or activity is missing, the exception is caught and logged.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.component = componentName
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            KLog.e("error:" + e.message)
        }
    }



}

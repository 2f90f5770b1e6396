/*
 * Reads device identity strings, setup state and feature flags from system properties, secure
 * settings and the vendor feature helpers, and switches the AK trigger on or off. Most feature
 * checks are lazy properties, so each is read once per process and later changes are not seen. The
 * keystone flags need getContext, which finds the application through reflection and caches it in
 * saveContext. saveAndCloseKeyStoneAk stores the current AK state in shared preferences before
 * turning it off, and resetKeyStoneAk later restores it from there.
 */
package com.pelraren.base.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import org.joor.Reflect
import com.pelraren.device.GmDeviceInfo
import com.pelraren.device.GmDisplayManager
import com.pelraren.utils.GmFeatureSupportUtils
import com.pelraren.utils.GmProductUtils
import com.pelraren.video.MstPictureManager
import kotlin.jvm.JvmStatic

object SystemUtils {
    private const val USER_SETUP_COMPLETE = "user_setup_complete"
    private const val USER_SETUP_COMPLETE_START_STATE = 0
    private const val USER_SETUP_COMPLETE_OVER_STATE = 1
    private const val RO_PELRAREN_PRODUCT_NAME = "ro.pelraren.product.name"
    private const val RO_VENDOR_PELRAREN_PRODUCT_NAME = "ro.vendor.pelraren.product.name"
    private const val RO_BOOT_PELRAREN_MODELNAME = "ro.boot.pelraren.modelname"

    // F131 机型
    const val WWZL01_F131_Z6 = "F131"

    // S322机型
    const val WWPS02_S322_DEVICE = "S322"

    /**
     * Application context cached by getContext; once it is non-null it is never replaced.
     */
    private var saveContext: Context? = null

    @JvmStatic
    fun isUserSetupCompleteState(context: Context): Boolean {
        // A missing setting reads as 0, so only a stored value of 1 counts as complete.
        val isState = Settings.Secure.getInt(
            context.contentResolver,
            USER_SETUP_COMPLETE,
            USER_SETUP_COMPLETE_START_STATE
        ) == USER_SETUP_COMPLETE_OVER_STATE
        KLog.d("isState:$isState")
        return isState
    }

    /**
     * 兼容了Android9 之前不含大写字母的机型
     */
    @JvmStatic
    fun getProductName(): String {
        // The older property is read only when the vendor one returns an empty string; a null
        // result skips that fallback and the method returns an empty string.
        var name = GmProductUtils.getProp(RO_VENDOR_PELRAREN_PRODUCT_NAME)
        if (name != null && name.isEmpty()) {
            name = GmProductUtils.getProp(RO_PELRAREN_PRODUCT_NAME)
        }
        KLog.d("name:$name")
        return name ?: ""
    }

    @JvmStatic
    fun getModelName(): String {
        return GmProductUtils.getProp(RO_BOOT_PELRAREN_MODELNAME) ?: ""
    }

    /**
     * 与adb devices获取到的一致
     */
    @JvmStatic
    fun getProductDevice(): String {
        return Build.DEVICE
    }

    /**
     * 获取遥控器Tag
     */
    @JvmStatic
    fun getRemoteControlTag(): String {
        // The empty default gives devices without this property an empty string.
        return GmProductUtils.getProp("persist.vendor.pelraren.atvrc.version", "") ?: ""
    }

    /**
     * 获取序列号
     * 标品， 如果GmProductUtils获取SN 获取不到空值时则从 ro.serialno 中获取
     * 如果都为空则表示故障
     */
    @JvmStatic
    private fun getSN(): String {
        // An empty serial from the device info helper falls through to ro.serialno; if both are
        // empty the result is an empty string.
        var sn = GmDeviceInfo.getSerialNumber("") ?: ""
        if (TextUtils.isEmpty(sn)) {
            sn = GmProductUtils.getProp("ro.serialno") ?: ""
        }
        return sn
    }

    @JvmStatic
    fun getFirmwareVersion(): String {
        return Build.VERSION.INCREMENTAL
    }

    @JvmStatic
    fun isSupportHotDefocusing(): Boolean {
        // This is an exact, case-sensitive match on the boot model name, so "s322" does not match
        // "S322".
        val modelName: String = getModelName()
        //S322(s322,s332)支持热离焦
        //S333
        //F131
        //V622 支持热离焦v622
        //V523暂时支持
        return WWPS02_S322_DEVICE.equals(modelName) || "S333".equals(modelName) || "V523".equals(modelName) || "V622".equals(
            modelName
        ) || WWZL01_F131_Z6.equals(modelName)
    }

    @JvmStatic
    fun isFeatureSupportAmbientLight(): Boolean {
        return GmFeatureSupportUtils.isFeatureSupport("support_ambient_light", false)
    }

    /**
     * The value is cached on first read; isFeatureSupportAmbientLight queries again on every call.
     */
    @JvmStatic
    val isAmbientLight by lazy {
        isFeatureSupportAmbientLight()
    }

    @JvmStatic
    fun isFeatureLaserDevice(): Boolean {
        return GmFeatureSupportUtils.isFeatureSupport("support_laser_device", false)
    }

    @JvmStatic
    val isLaserDevice by lazy {
        isFeatureLaserDevice()
    }
    @JvmStatic
    val isOpticalZoom by lazy {
        java.lang.Boolean.parseBoolean(GmFeatureSupportUtils.getFeatureValue("support_optical_zoom", "false"))
    }

    @JvmStatic
    val isZoomDirectTriggerAf by lazy {
        // Defaults to true when the key is absent, unlike the zoom flags around it, which default
        // to false.
        java.lang.Boolean.parseBoolean(GmFeatureSupportUtils.getFeatureValue("zoom_direct_trigger_af", "true"))
    }

    @JvmStatic
    val isInfiniteZoom by lazy {
        java.lang.Boolean.parseBoolean(GmFeatureSupportUtils.getFeatureValue("stepless_zooming", "false"))
    }

    @JvmStatic
    val isConvenientOrKeyStone by lazy {
        // True only for keystone type 0.
        GmFeatureSupportUtils.getKeyStoneType(getContext()?.applicationContext!!) == 0
    }

    @JvmStatic
    val isTof by lazy {
        java.lang.Boolean.parseBoolean(GmFeatureSupportUtils.getFeatureValue("support_tof", "true"))
    }

    //垂直的自动梯形
    private const val VERTICAL_AUTOKEYSTONE = 4
    @JvmStatic
    val isVerticalAutoKeyStone by lazy {
        val applicationContext = getContext()?.applicationContext
        // Gives false rather than failing when no context can be found, and true only for type 4.
        applicationContext != null && GmFeatureSupportUtils.getKeyStoneType(applicationContext) == VERTICAL_AUTOKEYSTONE
    }

    const val AUTO_KEYSTONE_SWITCH = "auto_keystone_switch"
    fun resetKeyStoneAk() {
        // Exits early on vertical auto keystone devices or when temporarySwitchTrigger(0, true)
        // returns true. Otherwise it restores the saved AK switch, and a missing value counts as
        // on.
        if (isVerticalAutoKeyStone || GmDisplayManager.temporarySwitchTrigger(0, true)) {
            return
        }
        GmDisplayManager.setAccTriggerAK(SharedPreferencesUtils.getBoolean(AUTO_KEYSTONE_SWITCH, true))
    }

    fun saveAndCloseKeyStoneAk() {
        // Uses the same early exit with (2, false). The current AK state is stored before it is
        // set to false; without that order resetKeyStoneAk would restore off.
        if (isVerticalAutoKeyStone || GmDisplayManager.temporarySwitchTrigger(2, false)) {
            return
        }
        SharedPreferencesUtils.putBoolean(AUTO_KEYSTONE_SWITCH, GmDisplayManager.getAccTriggerAK())
        GmDisplayManager.setAccTriggerAK(false)
    }

    /**
     * 获取是否支持3dpdf防止梯形 注意，isFeatureTrapezoid3D()只是支持这个功能，
     * 而3dpdf防止梯形不支持又是另外一个功能，不要搞混了。
     */
    const val TRAPEZOID_SET_THREE_D = 1
    const val THREE_D_SET_TRAPEZOID = 2
    const val TRAPEZOID_THREE_D_NOT_MUTEX = 3


    @JvmStatic
    fun isFeatureTrapezoid3D(): Boolean {
        // A missing key defaults to 1. Only values 2 or 3 mean supported, so "3" gives true and
        // "1" gives false. A non-numeric value makes toInt throw NumberFormatException.
        val featureValue: String? = GmFeatureSupportUtils.getFeatureValue(
            "support_Trapezoid_3D", TRAPEZOID_SET_THREE_D.toString()
        )
        var value = TRAPEZOID_SET_THREE_D
        if (featureValue != null) {
            value = featureValue.toInt()
        }
        return (value == THREE_D_SET_TRAPEZOID) || ((value == TRAPEZOID_THREE_D_NOT_MUTEX))
    }

    /**
     * 是否支持ak校准
     */
    @JvmStatic
    fun isFeatureAkCalibration(): Boolean {
        return GmFeatureSupportUtils.isFeatureSupport("support_ak_calibration", false)
    }

    //游戏模式
    const val NOT_GAME_FLUENT = 3 //普通模式跟流畅模式
    const val GAME_HIGH_HFR = 2


    const val PICTURE_MODE_GAME_MODE = 4





    /**
     * 是否支持电池模块
     */
    @JvmStatic
    val isFeatureBattery: Boolean by lazy {
        GmFeatureSupportUtils.isFeatureSupport("support_battery", false)
    }

    @JvmStatic
    fun getContext(): Context? {
        try {
            // Tries ActivityThread.currentApplication first. If reflection throws, it falls back
            // to AppGlobals.getInitialApplication. If that also fails, it returns the cached
            // value, which may be null.
            if (saveContext == null) {
                saveContext =
                    Reflect.on("android.app.ActivityThread").call("currentApplication").get()
            }
            return saveContext
        } catch (e: Exception) {
            try {
                if (saveContext == null) {
                    saveContext = Reflect.on("android.app.AppGlobals").call("getInitialApplication")
                        .get()
                }
                return saveContext
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.e("error:${e.message}")
                return saveContext
            }
        }
    }

    @JvmStatic
    fun isGameKeystone(): Boolean {
        val gameModeOption: Int = GmDisplayManager.getGameModeOption()
        val mode = MstPictureManager.getInstance().pictureMode
        // True only in picture mode 4 with game option 2 or 3; for example, mode 4 with option 1
        // gives false.
        return mode == PICTURE_MODE_GAME_MODE && (gameModeOption == GAME_HIGH_HFR || gameModeOption == NOT_GAME_FLUENT)
    }
}

/*
 * Robolectric tests for the base utilities. These utilities read the device through static fakes:
 * product properties, a feature table, the display, power and picture managers, and TvHost's app.
 * Each test sets the fakes it needs, and tearDown puts them back, so tests can run in any order.
 * The assertions pin down fallbacks and thresholds, such as the product-name fallback, the numeric
 * version comparison and the 50 percent battery limit for upgrades.
 */
package com.pelraren.base

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.widget.ImageView
import com.pelraren.base.ext.setImageTint
import com.pelraren.base.ext.toJsonList
import com.pelraren.base.ext.toResString
import com.pelraren.base.upgrade.UpgradeData
import com.pelraren.base.upgrade.UpgradeUtils
import com.pelraren.base.utils.DeviceUtils
import com.pelraren.base.utils.IdentifierUtils
import com.pelraren.base.utils.KLog
import com.pelraren.base.utils.MutexReceiver
import com.pelraren.base.utils.PowerUtils
import com.pelraren.base.utils.SharedPreferencesUtils
import com.pelraren.base.utils.SystemUtils
import com.pelraren.base.utils.closeSafety
import com.pelraren.base.utils.connectAndClose
import com.pelraren.base.utils.getRawJson
import com.pelraren.device.GmDisplayManager
import com.pelraren.device.GmPowerManager
import com.pelraren.gmpf.api.PowerManager
import com.pelraren.utils.GmFeatureSupportUtils
import com.pelraren.utils.GmProductUtils
import com.pelraren.video.MstPictureManager
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.TvHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric supplies the Android framework, settings and broadcasts on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class BaseUtilsTest {
    /**
     * A getter, so the resolver is fetched from TvHost.app on each use instead of being kept from
     * when the test object was made.
     */
    private val resolver get() = TvHost.app.contentResolver

    /**
     * Returns every static fake to its default: keystone switch on, battery 100, adapter
     * connected, picture mode and game option 0. The upgrade test relies on these values at its
     * start.
     */
    @After
    fun tearDown() {
        GmProductUtils.props.clear()
        GmFeatureSupportUtils.features.clear()
        GmDisplayManager.accTriggerAK = true
        GmDisplayManager.gameModeOption = 0
        GmPowerManager.batteryLevel = 100
        GmPowerManager.adapterConnected = true
        PowerManager.getInstance().batteryLevel = 100
        MstPictureManager.getInstance().pictureMode = 0
        TvHost.reset()
    }

    @Test
    fun systemUtilsReadsTheDeviceWithTheProductNameFallback() {
        assertSame(TvHost.app, SystemUtils.getContext())

        // An empty vendor property falls back to the older ro.pelraren.product.name.
        GmProductUtils.props["ro.vendor.pelraren.product.name"] = ""
        GmProductUtils.props["ro.pelraren.product.name"] = "atv_marconi_sprite_x"
        assertEquals("atv_marconi_sprite_x", SystemUtils.getProductName())
        assertTrue(DeviceUtils.is950Sprite())
        GmProductUtils.props.remove("ro.vendor.pelraren.product.name")
        GmProductUtils.props["ro.pelraren.product.name"] = "mars_old"
        // Removing the vendor key checks the absent case after the empty one.
        assertEquals("an absent property reads as empty", "mars_old", SystemUtils.getProductName())

        GmProductUtils.props["ro.boot.pelraren.modelname"] = "H0001"
        assertTrue(DeviceUtils.isWWAM02Device())
        assertFalse(SystemUtils.isSupportHotDefocusing())
        // ShadowBuild changes Build.DEVICE and, below, Build.VERSION.INCREMENTAL for the platform
        // and firmware checks.
        ShadowBuild.setDevice("xgimigalileo")
        assertTrue(DeviceUtils.is9612Platform())
        assertEquals("", SystemUtils.getRemoteControlTag())
        ShadowBuild.setVersionIncremental("V1.2.3")
        assertEquals("V1.2.3", SystemUtils.getFirmwareVersion())

        // Reads false until the secure setting user_setup_complete is 1.
        assertFalse(SystemUtils.isUserSetupCompleteState(TvHost.app))
        Settings.Secure.putInt(resolver, "user_setup_complete", 1)
        assertTrue(SystemUtils.isUserSetupCompleteState(TvHost.app))
    }

    @Test
    fun featureFlagsComeFromTheFeatureTable() {
        // Flags read false while the table holds no value for their key.
        assertFalse(SystemUtils.isFeatureSupportAmbientLight())
        GmFeatureSupportUtils.features["support_ambient_light"] = "true"
        GmFeatureSupportUtils.features["support_ak_calibration"] = "true"
        assertTrue(SystemUtils.isFeatureSupportAmbientLight())
        assertTrue(SystemUtils.isFeatureAkCalibration())
        assertFalse(SystemUtils.isFeatureLaserDevice())

        assertFalse(SystemUtils.isFeatureTrapezoid3D())
        // A value of "3" rather than "true" is expected to turn the 3D trapezoid feature on.
        GmFeatureSupportUtils.features["support_Trapezoid_3D"] = "3"
        assertTrue(SystemUtils.isFeatureTrapezoid3D())

        // Becomes true once the picture mode is game mode and the game option is GAME_HIGH_HFR.
        assertFalse(SystemUtils.isGameKeystone())
        MstPictureManager.getInstance().pictureMode = SystemUtils.PICTURE_MODE_GAME_MODE
        GmDisplayManager.gameModeOption = SystemUtils.GAME_HIGH_HFR
        assertTrue(SystemUtils.isGameKeystone())
    }

    @Test
    fun theKeystoneSwitchIsSavedClosedAndRestored() {
        // saveAndCloseKeyStoneAk stores the switch's state (on) under AUTO_KEYSTONE_SWITCH and
        // turns the switch off; resetKeyStoneAk turns it back on.
        GmDisplayManager.accTriggerAK = true
        SystemUtils.saveAndCloseKeyStoneAk()
        assertFalse(GmDisplayManager.accTriggerAK)
        assertTrue(SharedPreferencesUtils.getBoolean(SystemUtils.AUTO_KEYSTONE_SWITCH))

        SystemUtils.resetKeyStoneAk()
        assertTrue(GmDisplayManager.accTriggerAK)

        // With temporarySwitchHandled set, the switch stays on; the flag is cleared at the end
        // because tearDown does not reset it.
        GmDisplayManager.temporarySwitchHandled = true
        SystemUtils.saveAndCloseKeyStoneAk()
        assertTrue("the platform switches it itself", GmDisplayManager.accTriggerAK)
        GmDisplayManager.temporarySwitchHandled = false
    }

    @Test
    fun isNewVersionComparesSegmentsAsNumbersThenTheExtraSegment() {
        assertTrue(UpgradeUtils.isNewVersion("1.2", "1.3"))
        assertFalse(UpgradeUtils.isNewVersion("1.3", "1.2"))
        // Segments compare as numbers: 9 is less than 10, and 10.0 is not older than 2.0.
        assertTrue(UpgradeUtils.isNewVersion("1.9", "1.10"))
        assertFalse(UpgradeUtils.isNewVersion("10.0", "2.0"))
        // With equal leading segments, an extra non-zero segment is newer, while a trailing .0 is
        // not.
        assertTrue(UpgradeUtils.isNewVersion("1.2", "1.2.3"))
        assertFalse(UpgradeUtils.isNewVersion("1.2", "1.2.0"))
        assertFalse(UpgradeUtils.isNewVersion("1.2", "1.2"))
        // An empty current version or a null new one does not count as newer.
        assertFalse(UpgradeUtils.isNewVersion("", "1.2"))
        assertFalse(UpgradeUtils.isNewVersion("1.2", null))
    }

    @Test
    fun upgradeDataIsReadFromSettingsAndIsUpdateFollowsItsRules() {
        // A real file, so the otaPath check finds it; the current firmware is V1.
        val ota = File(TvHost.app.filesDir, "ota.zip").apply { writeText("ota") }
        ShadowBuild.setVersionIncremental("V1")
        // Writes the OTA JSON into Settings.System; the defaults give a complete, forced update
        // whose file exists.
        fun data(version: String, complete: Boolean = true, path: String = ota.path, method: String = UpgradeData.FORCE_UPDATE) =
            Settings.System.putString(resolver, UpgradeData.OTA_UPGRADE_DATA_NAME,
                """{"version":"$version","downloadComplete":$complete,"otaPath":"$path","upgradeMethod":"$method"}""")

        // V2 against firmware V1, with the adapter connected and battery 100 from tearDown, counts
        // as an update.
        data("V2")
        assertEquals("V2", UpgradeUtils.getUpgradeData().version)
        assertTrue(UpgradeUtils.getUpgradeData().isUpdate())

        // Without the adapter, 40 percent blocks the update and 50 allows it, so the limit is 50
        // inclusive.
        GmPowerManager.adapterConnected = false
        GmPowerManager.batteryLevel = 40
        assertFalse("no adapter and under half battery", UpgradeUtils.getUpgradeData().isUpdate())
        GmPowerManager.batteryLevel = 50
        assertTrue(UpgradeUtils.getUpgradeData().isUpdate())

        // Each case below changes one field of the passing case and must give false.
        data("V1")
        assertFalse("same version", UpgradeUtils.getUpgradeData().isUpdate())
        data("V2", path = File(ota.parentFile, "missing.zip").path)
        assertFalse("missing file", UpgradeUtils.getUpgradeData().isUpdate())
        data("V2", complete = false)
        assertFalse("download not complete", UpgradeUtils.getUpgradeData().isUpdate())
        data("V2", method = UpgradeData.NO_PROMPT)
        assertFalse("no prompt", UpgradeUtils.getUpgradeData().isUpdate())
    }

    @Test
    fun autoUpdateIsOnUntilSetAndTheUpgradeScreenStarts() {
        // Auto update reads true before anything is stored.
        assertTrue(UpgradeUtils.isAutoUpdate())
        UpgradeUtils.setAutoUpdate(false)
        assertFalse(UpgradeUtils.isAutoUpdate())
        UpgradeUtils.setAutoUpdate(true)
        assertTrue(UpgradeUtils.isAutoUpdate())

        // setup() brings the activity to resumed; the shadow records the started intent instead of
        // launching it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpgradeUtils.startUpgradeApp(activity)
        assertEquals("com.pelraren.upgrade.update.UpgradeMainActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun powerUtilsReadTheBatteryAndTheAdapter() {
        // isUnderBatteryLevel reads PowerManager's level: 40 is under 50 but not under 30.
        PowerManager.getInstance().batteryLevel = 40
        assertTrue(PowerUtils.isUnderBatteryLevel(PowerUtils.BATTERY_PERCENT_50))
        assertFalse(PowerUtils.isUnderBatteryLevel(PowerUtils.BATTERY_PERCENT_30))
        // getBatteryLevel and isPowerAdapter read GmPowerManager instead, with the level as a
        // float.
        GmPowerManager.batteryLevel = 64
        assertEquals(64f, PowerUtils.getBatteryLevel())
        GmPowerManager.adapterConnected = false
        assertFalse(PowerUtils.isPowerAdapter())
    }

    @Test
    fun preferencesKeepValuesAndSkipEmptyOnes() {
        SharedPreferencesUtils.putString("k", "v")
        assertEquals("v", SharedPreferencesUtils.getString("k"))
        // An empty string does not overwrite the stored v.
        SharedPreferencesUtils.putString("k", "")
        assertEquals("v", SharedPreferencesUtils.getString("k"))
        // A null key with a null default reads as empty.
        assertEquals("", SharedPreferencesUtils.getString(null, null))
        SharedPreferencesUtils.putBoolean("b", true)
        assertTrue(SharedPreferencesUtils.getBoolean("b"))
        // name picks another preferences file, where "other" is missing, so the default d comes
        // back.
        assertEquals("d", SharedPreferencesUtils.getString("other", "d", name = "second"))
    }

    @Test
    fun resourceStreamAndJsonHelpers() {
        // Looks up a string resource by name: app_name gives its id, and an empty name gives -1.
        assertEquals(R.string.app_name, IdentifierUtils.getIdentifierString(TvHost.app, "app_name"))
        assertEquals(-1, IdentifierUtils.getIdentifierString(TvHost.app, ""))
        // No keystone config resource is expected, so the id is 0 or less.
        assertTrue(IdentifierUtils.getConfigRes("keystone") <= 0)
        // Resource id 0 gives no raw JSON.
        assertNull(0.getRawJson(TvHost.app))
        assertEquals("XTV Manager", R.string.app_name.toResString())

        val out = ByteArrayOutputStream()
        // connectAndClose copies the stream and returns the byte count, 5 for hello; a null input
        // gives -1.
        assertEquals(5, connectAndClose(ByteArrayInputStream("hello".toByteArray()), out))
        assertEquals("hello", out.toString())
        assertEquals(-1, connectAndClose(null, out))
        closeSafety(out)

        // Text that is not JSON gives an empty list rather than an exception.
        assertEquals(listOf(1, 2), "[1,2]".toJsonList<Int>())
        assertEquals(emptyList<Int>(), "not json".toJsonList<Int>())

        val image = ImageView(TvHost.app)
        // setImageTint takes a color resource id and sets that color as the image tint.
        image.setImageTint(android.R.color.white)
        assertEquals(Color.WHITE, image.imageTintList!!.defaultColor)
    }

    @Test
    fun mutexReceiverCallsBackOnCloseSystemDialogsUntilUnregistered() {
        var calls = 0
        // register returns the receiver that unregister needs.
        val receiver = MutexReceiver.register { calls++ }
        // Sends the close-dialogs broadcast with a home key reason; the callback should run once.
        TvHost.app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        TvHost.idleUntil { calls == 1 }

        MutexReceiver.unregister(receiver)
        // After unregister, a second broadcast must not call back; idleUntil { true } runs the
        // pending work once before the count is checked.
        TvHost.app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        TvHost.idleUntil { true }
        assertEquals(1, calls)
    }

    @Test
    fun kLogUsesTheGlobalTagAndNamesTheCaller() {
        // The message should start with "[(BaseUtilsTest.java:" and end with
        // "#kLogUsesTheGlobalTagAndNamesTheCaller] hello", under the tag set in init.
        KLog.init(true, "TagX")
        KLog.d("hello")
        val log = ShadowLog.getLogsForTag("TagX").last()
        assertTrue(log.msg, log.msg.startsWith("[(BaseUtilsTest.java:"))
        assertTrue(log.msg, log.msg.endsWith("#kLogUsesTheGlobalTagAndNamesTheCaller] hello"))

        // With logging off, e() writes nothing, so the last entry is still the one from d().
        KLog.init(false, "TagX")
        KLog.e("hidden")
        assertEquals(log, ShadowLog.getLogsForTag("TagX").last())
    }
}

/*
 * Robolectric tests of how store apps and local apps come together. The store object that
 * TvHost.storeTv returns records the decrypted params of each catalog request, and installApp and
 * download put packages and APK files in place. The tests then check three things: the launcher's
 * cards, the state that ApkUtil.checkApkFile gives each catalog app and the list that
 * AppsViewModel.appListData delivers. Store apps come first in catalog order with a bracketed
 * state, and the other local apps follow. tearDown resets TvHost after every test.
 */
package com.valvolio.xtvmanager.launcher

import androidx.lifecycle.Observer
import com.valvolio.xtvmanager.TvHost
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.model.AppState
import com.valvolio.xtvmanager.util.ApkUtil
import com.valvolio.xtvmanager.viewmodel.AppsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreCatalogTest {
    @After
    fun tearDown() = TvHost.reset()

    @Test
    fun storeAppsComeFirstWithTheirStatesThenTheOtherLocalApps() {
        val store = TvHost.storeTv()
        TvHost.installApp("com.pelraren.streambox", "Stream Box", versionCode = 5)
        TvHost.installApp("com.pelraren.musichall", "Music Hall", versionCode = 1)
        TvHost.installApp("com.example.radio", "Radio")

        val activity = TvHost.startLauncher()

        // Stream Box is installed at version 5 and Tube Kids not at all. Music Hall is installed
        // at version 1 and reads Update. Radio is local only, so it comes after every store app.
        assertEquals(
            listOf("Stream Box [installed]", "Tube Kids [Install]", "Music Hall [Update]", "Radio [installed]"),
            TvHost.cards(activity)
        )
        // single() fails if the launcher asked the store more than once. The page asked for is the
        // first three entries, which is why Weather, the fourth catalog entry seen in the last
        // test, has no card here.
        val params = store.requests.single()
        assertEquals(3, params.get("pageSize").asInt)
        assertEquals(1, params.get("currentPage").asInt)
    }

    @Test
    fun withTheStoreDownOnlyLocalAppsShow() {
        // Closing the store before the launcher starts leaves the catalog request unanswered. An
        // installed store app such as Stream Box then shows as a plain installed app.
        TvHost.storeTv().close()
        TvHost.installApp("com.pelraren.streambox", "Stream Box", versionCode = 5)
        TvHost.installApp("com.example.radio", "Radio")

        val activity = TvHost.startLauncher()

        assertEquals(listOf("Radio [installed]", "Stream Box [installed]"), TvHost.cards(activity).sorted())
    }

    @Test
    fun checkApkFileGivesEachStoreAppItsState() {
        TvHost.installApp("com.pelraren.streambox", "Stream Box", versionCode = 5)
        TvHost.installApp("com.pelraren.musichall", "Music Hall", versionCode = 1)
        TvHost.installApp("com.pelraren.weather", "Weather", versionCode = 1)
        // The file name is the last package segment, so com.pelraren.weather gives
        // .../files/weather.apk, the same name passed to TvHost.download below.
        fun app(pkg: String, version: Int) =
            AppInfo(packageName = pkg, versionCode = version, apkUrl = "http://store/files/${pkg.substringAfterLast('.')}.apk",
                appIcon = android.graphics.drawable.ColorDrawable(), appBanner = null)
        val apps = listOf(
            app("com.pelraren.streambox", 4), app("com.pelraren.musichall", 2), app("com.pelraren.tubekids", 1),
            app("com.pelraren.weather", 2), app("com.pelraren.other", 1)
        )
        val stale = TvHost.download("streambox.apk")
        TvHost.download("tubekids.apk")
        TvHost.download("weather.apk")

        val states = ApkUtil.checkApkFile(apps)!!.map { it.state }

        // Traced per app. streambox is installed at 5 against catalog 4 with an APK present,
        // giving INSTALLED. musichall is installed at 1 against 2 with no APK, giving NEED_UPDATE.
        // tubekids is not installed but its APK is present, giving DOWNLOADED. weather is
        // installed at 1 against 2 with its APK present, giving UPDATE_DOWNLOADED. other has
        // neither, giving UNINSTALL.
        assertEquals(
            listOf(AppState.INSTALLED, AppState.NEED_UPDATE, AppState.DOWNLOADED, AppState.UPDATE_DOWNLOADED, AppState.UNINSTALL),
            states
        )
        assertFalse("the APK of an installed app is deleted", stale.exists())
        // bannerFlag ends up set on every app, although each was built with a null banner.
        assertTrue(apps.all { it.bannerFlag })
    }

    @Test
    fun appListDataDeliversTheCatalogThroughRetrofit() {
        TvHost.storeTv()
        TvHost.installApp("com.pelraren.streambox", "Stream Box", versionCode = 5)
        var apps: List<AppInfo>? = null

        AppsViewModel().appListData.observeForever(Observer { apps = it })
        // The list is not delivered at once, so the test idles TvHost until the observer has
        // received one.
        TvHost.idleUntil { apps != null }

        // All four catalog entries arrive here, not a three-item page. Only Stream Box is
        // installed, so the other three read UNINSTALL.
        assertEquals(listOf("Stream Box", "Tube Kids", "Music Hall", "Weather"), apps!!.map { it.appName })
        assertEquals(listOf(AppState.INSTALLED, AppState.UNINSTALL, AppState.UNINSTALL, AppState.UNINSTALL), apps!!.map { it.state })
    }
}

package com.valvolio.xtvmanager

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.tv.TvContract
import android.os.Environment
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.android.providers.tv.TvProvider
import com.liulishuo.okdownload.OkDownload
import com.pelraren.base.utils.SystemUtils
import com.pelraren.downloader.DownloadConfig
import com.pelraren.store.StoreServer
import com.valvolio.xtvmanager.launcher.LauncherActivity
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.model.AppState
import com.valvolio.xtvmanager.network.NetworkManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * What the TV does for the launcher in the start and the tests: installs apps, runs the store and
 * the TV provider, and resets the process-wide state that a real process would lose between runs.
 */
object TvHost {
    const val INSTALL_SERVICE = "com.pelraren.simpservice"
    private var store: StoreServer? = null

    val app: XTVApp get() = RuntimeEnvironment.getApplication() as XTVApp

    fun installApp(packageName: String, label: String, versionCode: Int = 1, leanback: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            flags = 0
        }
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.versionCode = versionCode
            applicationInfo = appInfo
        })
        val main = ComponentName(packageName, "$packageName.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(if (leanback) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER)
        })
    }

    fun appInfo(packageName: String, label: String) =
        AppInfo(AppState.INSTALLED, label, packageName, appIcon = ColorDrawable(Color.BLUE), appBanner = null)

    /**
     * A pelraren TV with the install service, the store stand-in and the TV provider stand-in.
     */
    fun storeTv(): StoreServer {
        ShadowBuild.setBrand("pelraren")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = INSTALL_SERVICE
            applicationInfo = ApplicationInfo().apply { packageName = INSTALL_SERVICE }
        })
        tvProvider()
        return StoreServer().start().also {
            store = it
            NetworkManager.NEW_BASE_URL = it.baseUrl
            NetworkManager.BASE_URL = it.baseUrl
        }
    }

    fun tvProvider(): TvProvider = Robolectric.setupContentProvider(TvProvider::class.java, TvContract.AUTHORITY)

    /**
     * The Downloads folder of this test's storage, with room on its disk; DownloadConfig keeps the
     * one of the process's first test unless it is told.
     */
    val downloads: File
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply {
            mkdirs()
            ShadowStatFs.registerStats(this, 1 shl 20, 1 shl 19, 1 shl 19)
            DownloadConfig.defaultSavePath = path
        }

    /**
     * Puts a store file in Downloads as if it had been downloaded before.
     */
    fun download(name: String): File {
        return File(downloads, name).apply {
            writeBytes(StoreServer::class.java.getResourceAsStream("files/$name")!!.readBytes())
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /**
     * Runs the main looper until the value is there, for at most ten seconds.
     */
    fun <T> idleFor(value: () -> T?): T {
        var result: T? = null
        idleUntil { value().also { result = it } != null }
        return result!!
    }

    /**
     * A card as the screen shows it: its name, its state label (none for an installed app) and
     * whether it carries the home mark.
     */
    fun describeCard(card: View): String {
        val name = card.findViewById<TextView>(R.id.app_name_tv).text
        val state = card.findViewById<TextView>(R.id.state_tv)
        val home = card.findViewById<View>(R.id.add_home_iv).visibility == View.VISIBLE
        return "$name [" + (if (state.visibility == View.VISIBLE) state.text else "installed") +
            (if (home) ", on home screen" else "") + "]"
    }

    fun startLauncher(): LauncherActivity {
        downloads
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.load_layout).visibility == View.GONE }
        return activity
    }

    /**
     * The grid's cards as the screen shows them, in order.
     */
    fun cards(activity: LauncherActivity): List<String> {
        val grid = activity.findViewById<VerticalGridView>(R.id.launcher_gv)
        return (0 until grid.childCount).map { describeCard(grid.getChildAt(it)) }
    }

    fun card(activity: LauncherActivity, index: Int): View =
        activity.findViewById<VerticalGridView>(R.id.launcher_gv).getChildAt(index)

    /**
     * OK on the remote over a card: DPAD_CENTER down (held: a repeated down too) and up.
     */
    fun pressOk(activity: LauncherActivity, card: View, hold: Boolean = false) {
        card.findViewById<View>(R.id.app_root_layout).requestFocus()
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        if (hold) activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1))
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
    }

    fun reset() {
        store?.close()
        store = null
        downloads.listFiles()?.forEach { it.delete() }
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        SystemUtils::class.java.getDeclaredField("saveContext").apply { isAccessible = true }.set(null, null)
    }
}

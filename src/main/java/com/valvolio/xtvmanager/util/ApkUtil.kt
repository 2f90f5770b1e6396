/*
 * Reads installed packages from the package manager and turns them into AppInfo or ApkPackageInfo
 * entries. It also launches apps and matches server-side AppInfo entries against what is installed
 * and downloaded. checkApkFile first runs checkAppState so that each entry's state reflects the
 * installed version, then adjusts that state by whether the downloaded APK sits in the
 * downloader's save folder. The list builders and checkAppState take program ids from
 * ChannelDataUtil and build android.resource URIs pointing at the banner or, lacking one, the
 * icon. Most errors are printed and swallowed, leaving results null, partial or unchanged.
 */
package com.valvolio.xtvmanager.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import com.pelraren.base.utils.KLog
import com.pelraren.downloader.DownloadConfig
import com.valvolio.xtvmanager.XTVApp
import com.valvolio.xtvmanager.model.ApkPackageInfo
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.model.AppState
import java.io.File
import java.util.Locale

object ApkUtil {
    /**
     * Launches the package's default launch activity. When the package manager gives none, it
     * scans the ACTION_MAIN activities and starts the first one belonging to the package in a new
     * task. If nothing matches, nothing starts, and any exception from starting is printed and
     * dropped.
     */
    fun openApp(context: Context, info: AppInfo) {
        val manager = context.packageManager
        val intent = manager.getLaunchIntentForPackage(info.packageName)
        try {
            KLog.d("packName:${info.packageName} intent:$intent")
            if (intent == null) {
                val mainIntent = Intent(Intent.ACTION_MAIN)
                // The query intent has ACTION_MAIN and no category, so activities from every
                // package come back and are matched by package name below.
                val appList = manager.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES)
                KLog.d("size:${appList.size}")
                for (resolveInfo in appList) {
                    if (resolveInfo.activityInfo.packageName == info.packageName) {
                        KLog.d("name:${resolveInfo.activityInfo.name}")
                        mainIntent.setClassName(
                            info.packageName,
                            resolveInfo.activityInfo.name
                        )
                        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(mainIntent)
                        return
                    }
                }
            } else {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the PackageInfo of the calling app itself, or null when the lookup throws.
     */
    fun getPackageInfo(context: Context): PackageInfo? {
        var info: PackageInfo? = null
        try {
            info = context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return info
    }

    /**
     * Builds one INSTALLED entry per package kept by filterAppInfoPackage, in the package
     * manager's order. A nonzero banner resource wins over the icon for the URI and sets
     * bannerFlag. The banner drawable is loaded separately and stays null if loading throws.
     */
    fun getAppInfoList(): List<AppInfo> {
        val appList: MutableList<AppInfo> = ArrayList()
        val manager = XTVApp.instance().packageManager
        val packageList = manager.getInstalledPackages(0)
        for (pack in packageList) {
            if (filterAppInfoPackage(manager, pack)) {
                var appIconResId: Int
                var bannerFlag: Boolean
                if (pack.applicationInfo.banner == 0) {
                    appIconResId = pack.applicationInfo.icon
                    bannerFlag = false
                } else {
                    appIconResId = pack.applicationInfo.banner
                    bannerFlag = true
                }
                var appBanner: Drawable? = null
                try {
                    appBanner = pack.applicationInfo.loadBanner(manager)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val uri = Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(pack.packageName).appendPath(appIconResId.toString()).build()

                val app = AppInfo(
                    AppState.INSTALLED,
                    pack.applicationInfo.loadLabel(manager).toString(),
                    pack.packageName,
                    appIcon = pack.applicationInfo.loadIcon(manager),
                    appIconUri = uri,
                    appBanner = appBanner,
                    bannerFlag = bannerFlag,
                    programId = ChannelDataUtil.getProgramId(
                        XTVApp.instance(),
                        pack.packageName
                    )
                )
                // These two packages get bannerFlag false after construction, whatever banner they
                // declare. The log below prints the local bannerFlag, not this override.
                if (listOf("org.xbmc.kodi", "com.google.android.youtube.tvkids").contains(app.packageName)) {
                    app.bannerFlag = false
                }

                KLog.d("name:${app.appName} packageName:${app.packageName} className:${pack.applicationInfo.className} bannerFlag:$bannerFlag")
                appList.add(app)
            }
        }
        return appList
    }

    // Keeps launchable non-system apps other than this one.
    private fun filterAppInfoPackage(manager: PackageManager, pack: PackageInfo): Boolean {
        // FLAG_SYSTEM is a single bit, so the masked value is either 0 or the flag. Either a
        // standard or a leanback launch intent is enough, so TV-only apps also pass.
        return ((pack.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) <= 0) &&
                (pack.packageName != XTVApp.instance().packageName &&
                        (manager.getLaunchIntentForPackage(pack.packageName) != null ||
                                manager.getLeanbackLaunchIntentForPackage(pack.packageName) != null))
    }

    /**
     * Uses the same selection and banner-or-icon choice as getAppInfoList, but yields
     * ApkPackageInfo entries with no banner drawable or state. The URI is built by string
     * concatenation.
     */
    fun getAppList(): List<ApkPackageInfo> {
        val appList: MutableList<ApkPackageInfo> = ArrayList()
        val manager = XTVApp.instance().packageManager
        val packageList = manager.getInstalledPackages(0)
        for (info in packageList) {
            if (filterAppListPackage(manager, info)) {
                var appIconResId: Int
                var bannerFlag: Boolean
                if (info.applicationInfo.banner == 0) {
                    appIconResId = info.applicationInfo.icon
                    bannerFlag = false
                } else {
                    appIconResId = info.applicationInfo.banner
                    bannerFlag = true
                }
                var uri =
                    Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${info.packageName}${File.separator}${appIconResId}")

                val apk = ApkPackageInfo(
                    appName = info.applicationInfo.loadLabel(manager).toString(),
                    pkgName = info.packageName,
                    appIcon = info.applicationInfo.loadIcon(manager),
                    appIconUri = uri,
                    bannerFlag = bannerFlag,
                    programId = ChannelDataUtil.getProgramId(
                        XTVApp.instance(),
                        info.packageName
                    )
                )
                appList.add(apk)
            }
        }
        return appList
    }

    // Keeps launchable non-system apps other than this one.
    private fun filterAppListPackage(manager: PackageManager, pack: PackageInfo): Boolean {
        // Same rule as filterAppInfoPackage, written out separately, so changing one does not
        // change the other.
        return ((pack.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) <= 0) &&
                (pack.packageName != XTVApp.instance().packageName &&
                        (manager.getLaunchIntentForPackage(pack.packageName) != null ||
                                manager.getLeanbackLaunchIntentForPackage(pack.packageName) != null))
    }

    /**
     * Fetches one PackageManager for all entries and updates each AppInfo in place.
     */
    fun checkAppState(appList: List<AppInfo>) {
        val packageManager = XTVApp.instance().packageManager
        for (app in appList) {
            checkAppState(packageManager, app)
        }
    }

    /**
     * Compares the server's versionCode with the installed one. For example, 12 against an
     * installed 10 gives NEED_UPDATE, while 10 or lower gives INSTALLED. A missing package gives
     * UNINSTALL and leaves programId and appIconUri as they were. Only NameNotFoundException is
     * caught, so other errors reach the caller.
     */
    fun checkAppState(
        packageManager: PackageManager = XTVApp.instance().packageManager,
        app: AppInfo
    ) {
        try {
            val pack: PackageInfo = packageManager.getPackageInfo(app.packageName, 0)
            val code = pack.versionCode
            if (app.versionCode > code) {
                app.state = AppState.NEED_UPDATE
            } else {
                app.state = AppState.INSTALLED
            }
            app.programId = ChannelDataUtil.getProgramId(
                XTVApp.instance(),
                app.packageName
            )

            var appIconResId: Int
            if (pack.applicationInfo.banner == 0) {
                appIconResId = pack.applicationInfo.icon
            } else {
                appIconResId = pack.applicationInfo.banner
            }
            // bannerFlag becomes true here even when the URI points at the icon because no banner
            // is declared.
            app.bannerFlag = true
            val uri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + pack.packageName +
                        File.separator + appIconResId
            )
            app.appIconUri = uri

            KLog.d("app.version_code:${app.versionCode} apkVersionCode:$code state:${app.state} programId:${app.programId} iconUri:$uri")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            app.state = AppState.UNINSTALL
            KLog.d("error:${e.message} state:${app.state}")
        }
    }

    /**
     * Returns null for null input, otherwise the same list with its entries changed in place. The
     * state from checkAppState is combined with whether a regular file exists in
     * DownloadConfig.defaultSavePath, named after the last path segment of apkUrl. Without such a
     * file the state stays as checkAppState set it.
     */
    fun checkApkFile(appList: List<AppInfo>?): List<AppInfo>? {
        if (appList == null) return null
        checkAppState(appList)
        for (app in appList) {
            if (app.packageName != "com.netflix.ascetic") {
                app.bannerFlag = true
            }
            // For an apkUrl ending in dl/app.apk the name is app.apk; an apkUrl without '/' is
            // used whole.
            var name = app.apkUrl.substringAfterLast('/')
            var file = File(DownloadConfig.defaultSavePath + "/" + name)
            KLog.d("pckName:${app.packageName} state:${app.state} absolutePath:${file.absolutePath} exists:${file.exists()} isDirectory:${file.isDirectory} programId:${app.programId}")
            if (file.exists() && !file.isDirectory) {
                when (app.state) {
                    AppState.NEED_UPDATE -> {
                        app.state = AppState.UPDATE_DOWNLOADED
                    }

                    AppState.UNINSTALL -> {
                        app.state = AppState.DOWNLOADED
                    }

                    // The installed app is already current, so the leftover download is deleted
                    // and the state stays INSTALLED.
                    AppState.INSTALLED -> {
                        try {
                            KLog.d("delete:${file.delete()}")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            KLog.e("error:${e.message}")
                        }
                    }

                    else -> {
                        app.state = AppState.UNINSTALL
                    }
                }
            }
        }
        return appList
    }

    fun isPelrarenBrand(): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device language, so this is a fixed
        // case-insensitive match.
        return Build.BRAND.lowercase(Locale.ROOT).run {
            KLog.d("brand:$this")
            this == "pelraren"
        }
    }

    /**
     * True only if com.pelraren.simpservice is installed with a non-empty package name. A lookup
     * failure gives false.
     */
    fun isInstallAppService(): Boolean {
        try {
            val info =
                XTVApp.instance().packageManager.getPackageInfo("com.pelraren.simpservice", 0)
            if (info != null && info.packageName.isNotEmpty()) {
                KLog.d("isInstallAppService true")
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            KLog.e("error:${e.message}")
        }
        KLog.d("isInstallAppService false")
        return false
    }
}

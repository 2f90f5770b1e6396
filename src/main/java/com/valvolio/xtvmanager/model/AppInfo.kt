/*
 * Describes one app entry with a mutable install state that starts at UNINSTALL, plus its download
 * URL, MD5, version code, icon, optional banner and program id.
 */
package com.valvolio.xtvmanager.model

import android.graphics.drawable.Drawable
import android.net.Uri

data class AppInfo (
    var state: AppState = AppState.UNINSTALL,
    val appName: String = "",
    val packageName: String = "",
    val iconPic: String = "",
    val apkMd5: String = "",
    val apkUrl: String = "",
    val versionCode: Int = 0,
    var appIcon: Drawable,
    var appIconUri: Uri = Uri.EMPTY,
    var appBanner: Drawable?,
    var bannerFlag: Boolean = true,
    var programId: Long = -1L
)

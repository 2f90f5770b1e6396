/*
 * Pairs an app's label, package name and icon; programId stays -1 until set.
 */
package com.valvolio.xtvmanager.model

import android.graphics.drawable.Drawable
import android.net.Uri

data class ApkPackageInfo(
    val appName: String,
    val pkgName: String,
    val appIcon: Drawable,
    val appIconUri: Uri = Uri.EMPTY,
    val bannerFlag: Boolean = true,
    var programId: Long = -1L
)

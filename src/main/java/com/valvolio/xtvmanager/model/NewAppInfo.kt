/*
 * Carries an app's display details and APK download data, all as non-null strings, the version
 * code too.
 */
package com.valvolio.xtvmanager.model

data class NewAppInfo(
    val appName: String,
    val packageName: String,
    val iconPic: String,
    val bgColor: String,
    val appDesc: String,
    val apkMd5: String,
    val apkUrl: String,
    val versionCode: String
) {
    /**
     * Puts each value in single quotes, so empty or padded values stay visible in the output.
     */
    override fun toString(): String {
        return "NewAppInfo(appName='$appName', packageName='$packageName', iconPic='$iconPic', " +
            "bgColor='$bgColor', appDesc='$appDesc', apkMd5='$apkMd5', apkUrl='$apkUrl', " +
            "versionCode='$versionCode')"
    }
}

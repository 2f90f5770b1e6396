// Stand-in for the TV's system installer library (Android 8 path of ApkUtils). Not the real
// library: it checks that the file is an APK the package manager can read and reports that
// package, or a failure code.
package com.pelraren.xutil.xlib

import android.content.Context

class ApplicationManager(private val context: Context) {
    interface OnInstalledPackaged {
        fun packageInstalled(packageName: String?, returnCode: Int)
    }

    fun installPackage(path: String, callback: OnInstalledPackaged) {
        val info = context.packageManager.getPackageArchiveInfo(path, 0)
        if (info == null) {
            callback.packageInstalled(null, INSTALL_FAILED_INVALID_APK)
        } else {
            callback.packageInstalled(info.packageName, INSTALL_SUCCEEDED)
        }
    }

    companion object {
        const val INSTALL_SUCCEEDED = 1
        const val INSTALL_FAILED_INVALID_APK = -2

        @JvmStatic
        fun getInstallFailedMsg(returnCode: Int): String = when (returnCode) {
            INSTALL_FAILED_INVALID_APK -> "INSTALL_FAILED_INVALID_APK"
            else -> "INSTALL_FAILED_UNKNOWN($returnCode)"
        }
    }
}

/*
 * Saves an app's banner, or its icon when no banner drawable is set, as a PNG in the app's
 * external files folder and returns a URI for it from FileHelper. An existing file is reused
 * rather than redrawn.
 */
package com.valvolio.xtvmanager.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import com.valvolio.xtvmanager.XTVApp
import com.valvolio.xtvmanager.model.AppInfo
import java.io.File
import java.io.FileOutputStream

object AppIconHelper {

    private const val TAG = "AppIconHelper"

    fun getAppIconUri(context: Context, appInfo: AppInfo): Uri? {
        try {
            val cacheRoot = XTVApp.instance().getExternalFilesDir("")?.absolutePath
            // The file name joins package name and versionCode, so com.example at version 5 gives
            // com.example5_icon.png and a new version writes a new file.
            val filePath = cacheRoot + File.separator + "${appInfo.packageName}${appInfo.versionCode}_icon.png"
            val file = File(filePath)
            if (file.exists()) {
                return FileHelper.getFileUri(context, file)
            } else {
                val image = (appInfo.appBanner ?: appInfo.appIcon).toBitmap()
                val fos = FileOutputStream(file)
                // PNG is lossless, so the quality value 90 has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 90, fos)
                fos.flush()
                fos.close()
                return FileHelper.getFileUri(context, file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}

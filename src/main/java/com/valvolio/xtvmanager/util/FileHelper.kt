/*
 * Writes images to disk as PNG files and turns a File into a Uri that other apps can open. Both
 * drawableToFile overloads replace any existing file at the path and compress at quality 100. They
 * report an IOException only by printing its stack trace. getFileUri chooses between a
 * FileProvider content URI and a plain file URI by API level.
 */
package com.valvolio.xtvmanager.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 文件操作工具类
 */
object FileHelper {

    /**
     * Root of external storage, read once when the object is first accessed.
     */
    val cache: File = Environment.getExternalStorageDirectory()

    fun drawableToFile(drawable: Drawable, filePath: String) {
        try {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            val fos = FileOutputStream(file)
            // Only a BitmapDrawable gets past this cast; any other Drawable throws
            // ClassCastException, which the IOException catch does not handle.
            val image = (drawable as BitmapDrawable).bitmap
            image.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun drawableToFile(bitmap: Bitmap, filePath: String) {
        try {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            val fos = FileOutputStream(file)

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    fun getFileUri(context: Context, file: File): Uri {
        val imageUri: Uri
        // Android N 及以上使用 FileProvider，之前使用 file:// Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = GenericFileProvider.getUriForFile(context, "com.valvolio.xtvmanager", file)
        } else {
            imageUri = Uri.fromFile(file)
        }
        return imageUri
    }

}

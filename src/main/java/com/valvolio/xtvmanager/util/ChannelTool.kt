/*
 * Publishes the app as a preview channel on the Android TV home screen and manages the app tiles
 * inside it through the TV provider. addChannel inserts the channel, stores its logo and requests
 * that it be browsable. It returns the row id that callers pass to addProgram. Each addProgram
 * overload inserts one clip program whose intent URI is BASE_URI plus a package name, and returns
 * the program row id. deleteProgram and queryProgram act on that program row id.
 */
package com.valvolio.xtvmanager.util

import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat

import com.pelraren.base.utils.KLog
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.launcher.LauncherActivity
import com.valvolio.xtvmanager.model.ApkPackageInfo
import com.valvolio.xtvmanager.model.AppInfo

/**
 * 桌面频道
 */
object ChannelTool {

    private const val APPS_LAUNCH_HOST = "com.google.android.xtvchannels"

    private const val SCHEME = "xtvchannels"

    private val BASE_URI = Uri.parse("$SCHEME://$APPS_LAUNCH_HOST")


    var channelId = -1L

    fun addChannel(context: Context): Long {
        val inputId: String = createInputId(context)
        val channelBuilder = Channel.Builder()
            .setDisplayName(getString(R.string.app_name) + " Channel")
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setInputId(inputId)
            .setInternalProviderId("0")
            .setAppLinkIntent(mainChannelIntent(context))
        // The returned URI ends in the new channel row id, which parseId extracts below.
        val uri = context.contentResolver.insert(
            TvContractCompat.Channels.CONTENT_URI,
            channelBuilder.build().toContentValues()
        )
        // A null or empty insert result makes this return 0 instead of throwing, so callers must
        // treat 0 as no channel.
        return if (null != uri && uri != Uri.EMPTY) {
            val newChannelId = ContentUris.parseId(uri)
            ChannelLogoUtils.storeChannelLogo(
                context,
                newChannelId,
                BitmapFactory.decodeResource(
                    context.resources,
                    R.mipmap.icon_desktop_manger
                )
            )
            // The logo is stored before this request, so it is already in place when the system
            // asks to show the channel.
            TvContractCompat.requestChannelBrowsable(context, newChannelId)
            newChannelId
        } else {
            0
        }
    }

    //banner 应用以及 org.xbmc.kodi 和 com.google.android.youtube.tvkids 使用 16:9 海报，其余为 1:1
    fun addProgram(context: Context, info: AppInfo, channelId: Long): Long {
        // Banner apps and the two listed packages get 16:9 posters and all others 1:1; for
        // example, package org.xbmc.kodi with bannerFlag false still gets 16:9.
        val aspectRatio =
            if (info.bannerFlag || listOf(
                    "org.xbmc.kodi",
                    "com.google.android.youtube.tvkids"
                ).contains(info.packageName)
            ) {
                TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9
            } else {
                TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1
            }
        val uri =
            Uri.withAppendedPath(BASE_URI, info.packageName).buildUpon().build()

        //TV Launcher 中可以显示的APP信息，AppIcon、AppTitle、AppIntentUri
        val appIconUri = AppIconHelper.getAppIconUri(context,info) ?: info.appIconUri
        // The home screen launcher reads the poster from its own process, so this URI gets read,
        // write and persistable grants for that package.
        context.grantUriPermission("com.google.android.tvlauncher", appIconUri,Intent.FLAG_GRANT_READ_URI_PERMISSION
            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // The internal provider id is BASE_URI, a space, then the package name, which tags each
        // app's program.
        val builder = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setTitle(info.appName)
            .setPosterArtUri(appIconUri)
            .setIntentUri(uri)
            .setPosterArtAspectRatio(aspectRatio)
            .setInternalProviderId("$BASE_URI ${info.packageName}")
            .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
        val programUri = context.contentResolver.insert(
            TvContractCompat.PreviewPrograms.CONTENT_URI,
            builder.build().toContentValues()
        )
        // If the insert returns null, the !! throws NullPointerException; otherwise the row id is
        // returned for later deleteProgram or queryProgram calls.
        return ContentUris.parseId(programUri!!)
    }


    /**
     * Works like the AppInfo overload, except the aspect ratio depends only on bannerFlag and the
     * icon URI is used as given, with no permission grant.
     */
    fun addProgram(context: Context, info: ApkPackageInfo, channelId: Long): Long {
        val aspectRatio = if (info.bannerFlag) {
            TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9
        } else {
            TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1
        }
        //TV Launcher 中可以显示的APP信息，AppIcon、AppTitle、AppIntentUri
        val builder = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setTitle(info.appName)
            .setPosterArtUri(info.appIconUri)
            .setIntentUri(Uri.withAppendedPath(BASE_URI, info.pkgName).buildUpon().build())
            .setPosterArtAspectRatio(aspectRatio)
            .setInternalProviderId("$BASE_URI ${info.pkgName}")
            .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
        val programUri = context.contentResolver.insert(
            TvContractCompat.PreviewPrograms.CONTENT_URI,
            builder.build().toContentValues()
        )
        return ContentUris.parseId(programUri!!)
    }

    fun deleteProgram(context: Context, programId: Long) {
        KLog.d("programId:$programId")
        // The program row is addressed by id alone, so an unknown id leaves the provider with
        // nothing to delete.
        val programsUri =TvContractCompat.buildPreviewProgramUri(programId)
        context.contentResolver.delete(programsUri,null,null)
    }

    fun queryProgram(context: Context, programId:Long):Boolean{
        val programsUri =TvContractCompat.buildPreviewProgramUri(programId)
        val cursor = context.contentResolver.query(programsUri,null,null,null,null)
        KLog.d("programId:$programId uri:$programsUri bool:${cursor != null && cursor.moveToFirst()}")
        // Returns true only when the row exists and its browsable flag is set, so a missing or
        // non-browsable row gives false; the cursor is closed on both paths.
        if(cursor!=null && cursor.moveToFirst()){
           val existingProgram = PreviewProgram.fromCursor(cursor)
            KLog.d("isLive:${existingProgram.isLive} isBrowsable:${existingProgram.isBrowsable} existingProgram:$existingProgram")
            if(existingProgram.isBrowsable()){
                cursor.close()
                return true
            }
        }
        cursor?.close()
        return false
    }

    private fun createInputId(context: Context): String {
        // The input id is built from the LauncherActivity component, which ties the channel to
        // this app.
        val component = ComponentName(context, LauncherActivity::class.java.name)
        return TvContractCompat.buildInputId(component)
    }

    private fun mainChannelIntent(context: Context): Intent {
        val intent = Intent(context, LauncherActivity::class.java)
        // NEW_TASK is needed because the launcher starts this activity from outside the app's
        // task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }
}

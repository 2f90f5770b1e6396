/*
 * Keeps the TV channel id and per-package program ids in one private SharedPreferences file, with
 * -1 meaning none. Reads check stored values against the TV provider and clear stale ones, so
 * getChannelId and getProgramId may delete or write as a side effect.
 */
package com.valvolio.xtvmanager.util

import android.content.Context
import android.content.SharedPreferences
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.TvContractCompat

object ChannelDataUtil {
    private const val SP_KEY = "com.pelraren.atvchannel.data"
    private const val KEY_CHANNEL_EXISTS = "KEY_CHANNEL_EXISTS"

    fun setChannelId(context: Context, channelId: Long) {
        getSp(context)?.edit()?.putLong(KEY_CHANNEL_EXISTS, channelId)?.apply()
    }

    fun getChannelId(context: Context): Long {
        // Only the first row of the channel query is examined. A stored id is returned as is, even
        // when the provider has no channel.
        val channelId = getSp(context)?.getLong(KEY_CHANNEL_EXISTS, -1L) ?: -1L
        val cursor = context.contentResolver.query(
            TvContractCompat.Channels.CONTENT_URI,
            arrayOf(TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_DISPLAY_NAME), null,
            null, null
        )
        val realChannelId =
            if (cursor != null && cursor.moveToFirst()) Channel.fromCursor(cursor).id else -1L
        cursor?.close()

        // A channel exists in the provider but none is stored locally: remove the stale one.
        if (realChannelId != -1L && channelId == -1L) {
            context.contentResolver.delete(
                TvContractCompat.buildChannelUri(realChannelId),
                null,
                null
            )
            return -1L
        }
        return channelId
    }

    fun setProgramId(context: Context, packageName: String, programId: Long) {
        // Program ids are keyed by package name, in the same file as the channel id.
        getSp(context)?.edit()?.putLong(packageName, programId)?.apply()
    }

    /**
     * A stored id that ChannelTool.queryProgram does not confirm is overwritten with -1, so later
     * calls skip the query.
     */
    fun getProgramId(context: Context, packageName: String): Long {
        val programId = getSp(context)?.getLong(packageName, -1L) ?: -1L
        if (programId != -1L) {
            if (ChannelTool.queryProgram(context, programId)) {
                return programId
            } else {
                setProgramId(context, packageName, -1L)
                return -1L
            }
        } else {
            return programId
        }
    }

    private fun getSp(context: Context): SharedPreferences? {
        return context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE)
    }
}

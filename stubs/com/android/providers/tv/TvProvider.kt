// Stand-in for Android TV's TvProvider (authority android.media.tv): channels and preview programs
// in SQLite, by the TvContract URIs, and channel logos through openFile. Not the TV's provider; the
// start and the tests register it as the TV would.
package com.android.providers.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Every caller reads and changes every row here. The platform's TvProvider records a package_name
 * for each channel and program and limits a third-party app to its own rows.
 */
class TvProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, "tv.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE $CHANNELS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "display_name TEXT, type TEXT, input_id TEXT, internal_provider_id TEXT, " +
                        "app_link_intent_uri TEXT, browsable INTEGER NOT NULL DEFAULT 0)"
                )
                db.execSQL(
                    "CREATE TABLE $PROGRAMS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "channel_id INTEGER, title TEXT, poster_art_uri TEXT, intent_uri TEXT, " +
                        "poster_art_aspect_ratio INTEGER, internal_provider_id TEXT, type INTEGER, " +
                        "live INTEGER NOT NULL DEFAULT 0, browsable INTEGER NOT NULL DEFAULT 1)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return helper.readableDatabase.query(table, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = when (MATCHER.match(uri)) {
            CHANNEL -> CHANNELS
            PROGRAM -> PROGRAMS
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        val id = helper.writableDatabase.insert(table, null, values)
        return if (id == -1L) null else ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        if (MATCHER.match(uri) == CHANNEL_ID) {
            helper.writableDatabase.delete(PROGRAMS, "channel_id = ?", arrayOf(uri.lastPathSegment))
            logo(ContentUris.parseId(uri)).delete()
        }
        return helper.writableDatabase.delete(table, where, args)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return helper.writableDatabase.update(table, values, where, args)
    }

    override fun getType(uri: Uri): String? = when (MATCHER.match(uri)) {
        CHANNEL -> TvContract.Channels.CONTENT_TYPE
        CHANNEL_ID -> TvContract.Channels.CONTENT_ITEM_TYPE
        PROGRAM -> TvContract.PreviewPrograms.CONTENT_TYPE
        PROGRAM_ID -> TvContract.PreviewPrograms.CONTENT_ITEM_TYPE
        else -> null
    }

    /**
     * Only the logo of an existing channel can be opened.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        if (MATCHER.match(uri) != CHANNEL_LOGO) throw IllegalArgumentException("Unknown URI $uri")
        val channelId = uri.pathSegments[1].toLong()
        helper.readableDatabase.query(CHANNELS, null, "_id = ?", arrayOf(channelId.toString()), null, null, null).use {
            if (!it.moveToFirst()) throw java.io.FileNotFoundException("No channel $channelId")
        }
        val file = logo(channelId)
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun logo(channelId: Long) = File(context!!.filesDir, "tv-logos/$channelId.png")

    /**
     * The table, and for a row URI the selection narrowed to that row.
     */
    private fun target(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Triple<String, String?, Array<out String>?> {
        val match = MATCHER.match(uri)
        val table = when (match) {
            CHANNEL, CHANNEL_ID -> CHANNELS
            PROGRAM, PROGRAM_ID -> PROGRAMS
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        if (match != CHANNEL_ID && match != PROGRAM_ID) return Triple(table, selection, selectionArgs)
        val where = if (selection.isNullOrEmpty()) "_id = ?" else "_id = ? AND ($selection)"
        return Triple(table, where, arrayOf(uri.lastPathSegment!!) + (selectionArgs ?: emptyArray()))
    }

    companion object {
        private const val CHANNELS = "channels"
        private const val PROGRAMS = "preview_programs"
        private const val CHANNEL = 1
        private const val CHANNEL_ID = 2
        private const val CHANNEL_LOGO = 3
        private const val PROGRAM = 4
        private const val PROGRAM_ID = 5
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(TvContract.AUTHORITY, "channel", CHANNEL)
            addURI(TvContract.AUTHORITY, "channel/#", CHANNEL_ID)
            addURI(TvContract.AUTHORITY, "channel/#/logo", CHANNEL_LOGO)
            addURI(TvContract.AUTHORITY, "preview_program", PROGRAM)
            addURI(TvContract.AUTHORITY, "preview_program/#", PROGRAM_ID)
        }
    }
}

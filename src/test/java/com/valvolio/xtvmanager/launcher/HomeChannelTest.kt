/*
 * Covers the home-screen preview channel: creating it in the TV provider when the launcher starts,
 * adding or removing an app's preview program by long OK or by the settings menu, ChannelActivity
 * handling a program URI, and closing cursors in lookups. Most tests set up the TV provider
 * through TvHost and read its rows back with rows(). OneRowTvProvider replaces it where a test
 * needs a fixed answer to every query and no inserts. ChannelDataUtil holds the stored channel and
 * program ids, and -1 means no program is stored for a package.
 */
package com.valvolio.xtvmanager.launcher

import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.valvolio.xtvmanager.ChannelActivity
import com.valvolio.xtvmanager.ChannelRemoveReceiver
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.TvHost
import com.valvolio.xtvmanager.util.ChannelDataUtil
import com.valvolio.xtvmanager.util.ChannelTool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * A TV provider with one row for any query (program 8 not browsable) that keeps each cursor it
 * hands out, and takes no new rows.
 */
class OneRowTvProvider : ContentProvider() {
    /**
     * Every cursor that query hands out is kept, so a test can check afterwards that the caller
     * closed it.
     */
    val cursors = mutableListOf<Cursor>()

    /**
     * The row's _id is the URI's last path segment, and browsable is 0 only for "8"; for example,
     * a query of preview program 7 returns the row (7, 1).
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf("_id", "browsable")).apply { addRow(arrayOf(uri.lastPathSegment, if (uri.lastPathSegment == "8") 0 else 1)); cursors.add(this) }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Returning null means no channel or program can be added through this provider.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class HomeChannelTest {
    private val resolver get() = TvHost.app.contentResolver

    @After
    fun tearDown() = TvHost.reset()

    /**
     * Reads the given columns of every row as strings until moveToNext returns false; use closes
     * the cursor, and a null cursor makes the call throw.
     */
    private fun rows(uri: Uri, vararg columns: String): List<List<String?>> =
        resolver.query(uri, arrayOf(*columns), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList()
        }

    /**
     * The launcher's task as the system lists it, to see ChannelActivity close it.
     */
    private fun appTask(): ActivityManager.AppTask {
        // Registers one shadow task as the only app task, so a test can see finishAndRemoveTask
        // being called on it.
        val task = ShadowAppTask.newInstance()
        val activityManager = TvHost.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setAppTasks(listOf(task))
        return task
    }

    /**
     * Columns in order: id, title, intent URI and channel id.
     */
    private fun programs() = rows(TvContract.PreviewPrograms.CONTENT_URI, "_id", "title", "intent_uri", "channel_id")

    @Test
    fun theChannelIsCreatedOnceAndKeptForTheNextStart() {
        TvHost.tvProvider()
        TvHost.startLauncher()
        val channels = rows(TvContract.Channels.CONTENT_URI, "_id", "display_name", "type")
        val id = channels.single()[0]!!.toLong()

        // The first start creates exactly one preview channel with this name.
        assertEquals(listOf("XTV Manager Channel", TvContract.Channels.TYPE_PREVIEW), channels.single().drop(1))
        assertEquals(id, ChannelDataUtil.getChannelId(TvHost.app))
        // Reading one byte shows that a logo was stored for the channel.
        assertNotNull(resolver.openInputStream(TvContract.buildChannelLogoUri(id))!!.use { it.read() })

        TvHost.startLauncher()
        // The second start reuses the stored id and adds no channel, and ChannelTool.channelId
        // holds that id.
        assertEquals(channels, rows(TvContract.Channels.CONTENT_URI, "_id", "display_name", "type"))
        assertEquals(id, ChannelTool.channelId)
    }

    @Test
    fun aChannelWithNoStoredIdIsReplaced() {
        TvHost.tvProvider()
        // This channel exists in the provider, but its id is never stored, so on start the
        // launcher must replace it with a new one; the test expects one channel with a different
        // id.
        val stale = ChannelTool.addChannel(TvHost.app)

        TvHost.startLauncher()

        val ids = rows(TvContract.Channels.CONTENT_URI, "_id").map { it[0]!!.toLong() }
        assertEquals(1, ids.size)
        assertNotEquals(stale, ids.single())
    }

    @Test
    fun aLongOkAddsTheAppToTheHomeScreenAndASecondRemovesIt() {
        TvHost.tvProvider()
        TvHost.installApp("com.example.movies", "Movies", leanback = true)
        val activity = TvHost.startLauncher()
        val mark = TvHost.card(activity, 0).findViewById<View>(R.id.add_home_iv)

        // hold adds a repeated down event, which the launcher treats as a long press and answers
        // with HomeScreenWindow.
        TvHost.pressOk(activity, TvHost.card(activity, 0), hold = true)
        val add = ShadowDialog.getLatestDialog() as HomeScreenWindow
        assertEquals(activity.getString(R.string.display_home_screen_menu_title), add.findViewById<TextView>(R.id.home_menu_title_tv).text)
        add.findViewById<View>(R.id.screen_root_layout).performClick()
        TvHost.idleUntil { mark.visibility == View.VISIBLE }

        val program = programs().single()
        // The program's intent URI is the xtvchannels scheme and host followed by the package
        // name, the form that ChannelActivity takes later in this file.
        assertEquals(listOf("Movies", "xtvchannels://com.google.android.xtvchannels/com.example.movies", ChannelTool.channelId.toString()), program.drop(1))
        // The program id is stored per package, so removal can find the row again.
        assertEquals(program[0]!!.toLong(), ChannelDataUtil.getProgramId(activity, "com.example.movies"))

        TvHost.pressOk(activity, TvHost.card(activity, 0), hold = true)
        val remove = ShadowDialog.getLatestDialog() as HomeScreenWindow
        assertEquals(activity.getString(R.string.remove_home_screen_menu_title), remove.findViewById<TextView>(R.id.home_menu_title_tv).text)
        remove.findViewById<View>(R.id.screen_root_layout).performClick()
        TvHost.idleUntil { mark.visibility == View.GONE }

        assertEquals(emptyList<Any>(), programs())
        // Removal deletes the row and sets the stored id back to -1.
        assertEquals(-1L, ChannelDataUtil.getProgramId(activity, "com.example.movies"))
    }

    @Test
    fun theMenuBesideACardNearTheBottomFlipsAboveItAndAFailedAddLeavesTheAppAsItWas() {
        val errors = mutableListOf<Throwable>()
        // Collects RxJava errors that would otherwise go to the default handler; the test expects
        // none, because the failure should be handled and logged.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        TvHost.installApp("com.example.movies", "Movies", leanback = true)
        val activity = TvHost.startLauncher()
        val card = TvHost.card(activity, 0).findViewById<View>(R.id.app_root_layout)
        val location = IntArray(2).also { card.getLocationInWindow(it) }
        // The scaled card ends 10 px above the bottom band: only the menu's own height reaches it.
        card.translationY = 1080 - 100 - 10 - card.measuredHeight * 1.24f - location[1]
        card.getLocationInWindow(location)

        TvHost.pressOk(activity, TvHost.card(activity, 0), hold = true)
        val window = ShadowDialog.getLatestDialog() as HomeScreenWindow
        val menu = window.findViewById<View>(R.id.screen_menu_layout)
        // Near the bottom the menu is placed above the card, so its top margin is less than the
        // card's top.
        assertTrue((menu.layoutParams as FrameLayout.LayoutParams).topMargin < location[1])

        // The TV provider takes no program: adding it fails on the IO thread.
        Robolectric.setupContentProvider(OneRowTvProvider::class.java, TvContract.AUTHORITY)
        window.findViewById<View>(R.id.screen_root_layout).performClick()
        try {
            // Waits for either an Rx error or a log containing "error:"; finally restores
            // RxJavaPlugins even if the wait times out.
            TvHost.idleUntil { errors.isNotEmpty() || ShadowLog.getLogs().any { it.msg.contains("error:") } }
        } finally {
            RxJavaPlugins.reset()
        }
        assertEquals(emptyList<Throwable>(), errors)
        // After the failed add the card's home mark stays hidden.
        assertEquals(View.GONE, TvHost.card(activity, 0).findViewById<View>(R.id.add_home_iv).visibility)
    }

    @Test
    fun channelAndProgramLookupsCloseTheirCursors() {
        val provider = Robolectric.setupContentProvider(OneRowTvProvider::class.java, TvContract.AUTHORITY)
        // getChannelId and the two queryProgram calls make three queries, so three cursors must be
        // recorded and all of them closed.
        ChannelDataUtil.setChannelId(TvHost.app, 7)

        assertEquals(7L, ChannelDataUtil.getChannelId(TvHost.app))
        assertTrue(ChannelTool.queryProgram(TvHost.app, 7))
        // Program 8 has browsable 0 in OneRowTvProvider, so queryProgram returns false for it.
        assertFalse(ChannelTool.queryProgram(TvHost.app, 8))
        assertEquals(listOf(true, true, true), provider.cursors.map { it.isClosed })
    }

    @Test
    fun theSettingsSwitchAddsAndRemovesTheProgramAndTheGridFollows() {
        TvHost.tvProvider()
        TvHost.installApp("com.example.movies", "Movies", leanback = true)
        val activity = TvHost.startLauncher()
        val mark = TvHost.card(activity, 0).findViewById<View>(R.id.add_home_iv)

        activity.findViewById<View>(R.id.set_iv).performClick()
        val menu = ShadowDialog.getLatestDialog() as SettingMenu
        // The menu's grid fills after looper work, so the test waits for the single Movies row.
        TvHost.idleUntil { menu.findViewById<VerticalGridView>(R.id.display_gv).childCount == 1 }
        val row = menu.findViewById<VerticalGridView>(R.id.display_gv).getChildAt(0)
        assertEquals("Movies", row.findViewById<TextView>(R.id.menu_name_tv).text)

        // Each click on the row flips its switch and adds or removes the program, and the grid's
        // home mark follows.
        row.performClick()
        TvHost.idleUntil { mark.visibility == View.VISIBLE }
        assertTrue(row.findViewById<Switch>(R.id.menu_switch).isChecked)
        assertEquals("Movies", programs().single()[1])

        row.performClick()
        TvHost.idleUntil { mark.visibility == View.GONE }
        assertEquals(emptyList<Any>(), programs())
    }

    @Test
    fun channelActivityOpensTheAppOrDropsTheProgramOfAMissingOne() {
        TvHost.tvProvider()
        TvHost.installApp("com.example.movies", "Movies")
        // A program URI for an installed package opens that package.
        val open = Robolectric.buildActivity(ChannelActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("xtvchannels://com.google.android.xtvchannels/com.example.movies"))).setup().get()
        assertEquals("com.example.movies", shadowOf(open).nextStartedActivity.`package`)

        val channelId = ChannelTool.addChannel(TvHost.app)
        // Gone is never installed, but its program row and stored id exist, so ChannelActivity
        // must treat it as missing.
        val programId = ChannelTool.addProgram(TvHost.app, TvHost.appInfo("com.example.gone", "Gone"), channelId)
        ChannelDataUtil.setProgramId(TvHost.app, "com.example.gone", programId)
        val task = appTask()

        Robolectric.buildActivity(ChannelActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("xtvchannels://com.google.android.xtvchannels/com.example.gone"))).setup()

        assertEquals(emptyList<Any>(), programs())
        assertEquals(-1L, ChannelDataUtil.getProgramId(TvHost.app, "com.example.gone"))
        // For a missing app the program row and stored id are removed and the launcher's task is
        // finished and removed.
        assertTrue(shadowOf(task).isFinishedAndRemoved)
    }

    @Test
    fun channelActivityWithNoDataOnlyCloses() {
        val task = appTask()

        // With no data URI the activity only closes the task and starts nothing.
        val activity = Robolectric.buildActivity(ChannelActivity::class.java, Intent(Intent.ACTION_VIEW)).setup().get()

        assertTrue(shadowOf(task).isFinishedAndRemoved)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun channelRemoveReceiverLogsTheUri() {
        val uri = TvContract.buildPreviewProgramUri(7)
        // The component is set explicitly so the broadcast reaches ChannelRemoveReceiver, which is
        // expected to log a message ending in "data:" and the URI.
        TvHost.app.sendBroadcast(Intent(TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED, uri)
            .setComponent(ComponentName(TvHost.app, ChannelRemoveReceiver::class.java)))
        TvHost.idleUntil { ShadowLog.getLogs().any { it.msg.endsWith("data:$uri") } }
    }
}

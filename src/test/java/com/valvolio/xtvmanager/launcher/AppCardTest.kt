/*
 * Runs the launcher grid end to end: each test starts LauncherActivity through TvHost, often on a
 * store TV backed by the local store server, then presses OK on a card. It checks the activity or
 * service that was started, the toasts, and the cards as TvHost.describeCard renders them.
 * Downloads go to the test's Downloads folder, and tearDown closes the server and empties that
 * folder. On the store TV the grid order is Stream Box, Tube Kids, Music Hall, so card 1 is Tube
 * Kids and card 2 is Music Hall.
 */
package com.valvolio.xtvmanager.launcher

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.TvHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppCardTest {
    @After
    fun tearDown() = TvHost.reset()

    /**
     * With one installed app it sits at card 0; OK must start that package and must not mark the
     * launcher as killed.
     */
    @Test
    fun okOnAnInstalledCardOpensTheAppAndKeepsTheLauncherAlive() {
        TvHost.installApp("com.example.radio", "Radio")
        val activity = TvHost.startLauncher()

        TvHost.pressOk(activity, TvHost.card(activity, 0))

        assertEquals("com.example.radio", shadowOf(activity).nextStartedActivity.`package`)
        assertFalse(activity.isKill)
    }

    @Test
    fun okOnAStoreCardDownloadsChecksAndHandsTheApkToTheInstallService() {
        TvHost.storeTv()
        // Version 1 is below the store's version (version 2 already shows as installed), so card 2
        // offers an update and OK starts a download.
        TvHost.installApp("com.pelraren.musichall", "Music Hall", versionCode = 1)
        val activity = TvHost.startLauncher()

        TvHost.pressOk(activity, TvHost.card(activity, 2))
        // The install intent comes only after the download and its check finish off the main
        // thread, so the test idles for it.
        val install = TvHost.idleFor { shadowOf(activity).nextStartedService }

        assertEquals("com.pelraren.intent.action.INSTALL_APP", install.action)
        assertEquals("com.pelraren.simpservice.install.SimpService", install.component!!.className)
        assertEquals(File(TvHost.downloads, "musichall.apk").path, install.getStringExtra("param"))
        // While the install service works, the card's name line shows the installing text and the
        // download layout stays visible.
        assertEquals(activity.getString(R.string.installing), TvHost.card(activity, 2).findViewById<TextView>(R.id.app_name_tv).text)
        assertEquals(View.VISIBLE, TvHost.card(activity, 2).findViewById<View>(R.id.down_layout).visibility)

        // The install service installs it and says so.
        TvHost.installApp("com.pelraren.musichall", "Music Hall", versionCode = 2)
        // The package broadcast after installing version 2 is what makes the launcher reread the
        // app and mark the card installed.
        activity.sendBroadcast(Intent("pelraren.intent.action.INSTALL_APP").putExtra("package", "com.pelraren.musichall"))
        TvHost.idleUntil { TvHost.cards(activity).contains("Music Hall [installed]") }
    }

    @Test
    fun aCardRecycledForAnotherAppDuringADownloadShowsAndOpensThatApp() {
        TvHost.storeTv()
        TvHost.installApp("com.pelraren.musichall", "Music Hall", versionCode = 1)
        val activity = TvHost.startLauncher()
        val card = TvHost.card(activity, 2)
        TvHost.pressOk(activity, card)

        // The grid binds the card to Tube Kids while Music Hall downloads; OK starts that download.
        val grid = activity.findViewById<VerticalGridView>(R.id.launcher_gv)
        (grid.adapter as AppAdapter).bindViewHolder(grid.getChildViewHolder(card) as AppAdapter.AppViewHolder, 1)
        TvHost.pressOk(activity, card)

        val install = TvHost.idleFor { shadowOf(activity).nextStartedService }
        // Music Hall's install still names its own file, although the card now shows another app.
        assertEquals(File(TvHost.downloads, "musichall.apk").path, install.getStringExtra("param"))
        TvHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The Tube Kids download ends in the same download_error as in
        // aWrongMd5DeletesTheFileAndPutsTheCardBack, and the card goes back to Tube Kids' Install
        // state.
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast())
        assertEquals("Tube Kids [Install]", TvHost.describeCard(card))
    }

    @Test
    fun aWrongMd5DeletesTheFileAndPutsTheCardBack() {
        TvHost.storeTv()
        val activity = TvHost.startLauncher()

        // Card 1 is Tube Kids, whose store file is expected to fail its check: the file is
        // deleted, an error is shown, and no install service is started.
        TvHost.pressOk(activity, TvHost.card(activity, 1))
        TvHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast())
        assertFalse(File(TvHost.downloads, "tubekids.apk").exists())
        assertTrue(TvHost.cards(activity).contains("Tube Kids [Install]"))
        assertEquals(null, shadowOf(activity).nextStartedService)
    }

    @Test
    fun okOnADownloadedCardInstallsTheFileThatIsThere() {
        TvHost.storeTv()
        // The file is in place before the launcher starts, so OK installs it at once; the
        // assertion runs without idling.
        val apk = TvHost.download("musichall.apk")
        val activity = TvHost.startLauncher()

        TvHost.pressOk(activity, TvHost.card(activity, 2))

        assertEquals(apk.path, shadowOf(activity).nextStartedService.getStringExtra("param"))
    }

    @Test
    fun aFailedDownloadToastsWhy() {
        val store = TvHost.storeTv()
        val activity = TvHost.startLauncher()
        // Registering zero free and available blocks makes the download fail for lack of space.
        ShadowStatFs.registerStats(TvHost.downloads, 100, 0, 0)

        TvHost.pressOk(activity, TvHost.card(activity, 1))
        TvHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.download_noSpace), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        ShadowStatFs.reset()
        // With space restored but the server closed, the download request itself fails and gives
        // the generic download_error.
        store.close()
        TvHost.pressOk(activity, TvHost.card(activity, 1))
        TvHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the launcher toasts download_noNetwork instead of trying the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        TvHost.pressOk(activity, TvHost.card(activity, 1))
        TvHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.download_noNetwork), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theInstalledBroadcastRefreshesTheCard() {
        TvHost.storeTv()
        TvHost.installApp("com.pelraren.musichall", "Music Hall", versionCode = 2)
        TvHost.installApp("com.pelraren.streambox", "Stream Box", versionCode = 5)
        val activity = TvHost.startLauncher()
        assertEquals(listOf("Stream Box [installed]", "Tube Kids [Install]", "Music Hall [installed]"), TvHost.cards(activity))

        // Downgrading Music Hall to version 1 and deleting Stream Box, then broadcasting both
        // packages, moves their cards to Update and Install.
        TvHost.installApp("com.pelraren.musichall", "Music Hall", versionCode = 1)
        shadowOf(activity.packageManager).deletePackage("com.pelraren.streambox")
        for (pkg in listOf("com.pelraren.musichall", "com.pelraren.streambox")) {
            activity.sendBroadcast(Intent("pelraren.intent.action.INSTALL_APP").putExtra("package", pkg))
        }

        TvHost.idleUntil {
            TvHost.cards(activity) == listOf("Stream Box [Install]", "Tube Kids [Install]", "Music Hall [Update]")
        }
    }

    @Test
    fun theHomeOrRecentAppsKeyClosesTheLauncher() {
        val activity = TvHost.startLauncher()

        // Only the homekey reason finishes the launcher, so the voiceinteraction broadcast leaves
        // it open.
        activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "voiceinteraction"))
        TvHost.idleUntil { true }
        assertFalse(activity.isFinishing)

        activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        TvHost.idleUntil { activity.isFinishing }
    }
}

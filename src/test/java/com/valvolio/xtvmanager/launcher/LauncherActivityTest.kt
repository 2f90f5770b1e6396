/*
 * Robolectric tests that install apps through TvHost, start the launcher and check what it shows:
 * the app cards, the hidden load layout, the clock in 12- or 24-hour form, the card width on a
 * 960x540 mdpi landscape screen, a single downloader instance and log output under the
 * DesktopLauncher tag. tearDown runs TvHost.reset after every test, so apps and state from one
 * test do not carry into the next.
 */
package com.valvolio.xtvmanager.launcher

import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.liulishuo.okdownload.OkDownload
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.TvHost
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    @After
    fun tearDown() = TvHost.reset()

    @Test
    fun homeScreenShowsInstalledAppsButNotTheLauncher() {
        TvHost.installApp("com.example.movies", "Movies", leanback = true)
        TvHost.installApp("com.example.music", "Music")

        val activity = TvHost.startLauncher()

        // The cards are sorted before comparing, so the launcher's own ordering is not asserted.
        // Only the two installed apps are expected, with no card for the launcher itself.
        assertEquals(listOf("Movies [installed]", "Music [installed]"), TvHost.cards(activity).sorted())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.load_layout).visibility)
    }

    /**
     * The clock's text for the current minute, or the one before when the minute just turned.
     */
    private fun clockTexts(twentyFourHour: Boolean) = listOf(LocalTime.now(), LocalTime.now().minusMinutes(1)).map {
        // Maps to the 12-hour face: hours 0 and 12 both read 12 and hour 13 reads 1, so 00:05
        // gives "12:05" and 13:40 gives "01:40".
        val hour = if (twentyFourHour) it.hour else (it.hour % 12).let { h -> if (h == 0) 12 else h }
        "%02d:%02d".format(hour, it.minute)
    }

    @Test
    fun theClockFollowsThe12Or24HourSetting() {
        Settings.System.putString(TvHost.app.contentResolver, Settings.System.TIME_12_24, "12")
        val activity = TvHost.startLauncher()
        val clock = activity.findViewById<TextView>(R.id.time_tv)
        assertTrue(clock.text.toString(), clock.text.toString() in clockTexts(false))

        Settings.System.putString(TvHost.app.contentResolver, Settings.System.TIME_12_24, "24")
        // Runs the main looper's work queued over the next 60 seconds, giving the clock a chance
        // to redraw with the new setting before it is read again. clockTexts also accepts the
        // previous minute in case the minute turns meanwhile.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertTrue(clock.text.toString(), clock.text.toString() in clockTexts(true))
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    fun theAppStartSetsLoggingScalingAndTheDownloader() {
        TvHost.installApp("com.example.music", "Music")

        val activity = TvHost.startLauncher()

        // At mdpi one dp is one pixel, so 130 is the card width in both units on this screen; a
        // change to scaling or card size shows up here.
        assertEquals(130, TvHost.card(activity, 0).layoutParams.width)
        // Both calls must return the same object, so the downloader is one shared instance.
        assertSame(OkDownload.with(), OkDownload.with())
        assertTrue(ShadowLog.getLogsForTag("DesktopLauncher").isNotEmpty())
    }
}

package com.valvolio.xtvmanager.launcher

import android.view.View
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.TvHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    @After
    fun tearDown() = TvHost.reset()

    @Test
    fun homeScreenShowsInstalledAppsButNotTheLauncher() {
        TvHost.installApp("com.example.movies", "Movies", leanback = true)
        TvHost.installApp("com.example.music", "Music")

        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        val grid = activity.findViewById<VerticalGridView>(R.id.launcher_gv)
        val names = (0 until grid.childCount).map {
            grid.getChildAt(it).findViewById<TextView>(R.id.app_name_tv).text.toString()
        }
        assertEquals(listOf("Movies", "Music"), names.sorted())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.load_layout).visibility)
        assert(activity.findViewById<TextView>(R.id.time_tv).text.matches(Regex("\\d\\d:\\d\\d")))
    }
}

package com.valvolio.xtvmanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.tv.TvContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.valvolio.xtvmanager.launcher.LauncherActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: plays the TV's part (apps, brand, install service, store, TV provider), lets the host
 * create XTVApp and start LauncherActivity, then prints the home screen and saves a screenshot of it
 * to target/home-screen.png. Run by `mvn -B test -Dtest=StartLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    @After
    fun tearDown() = TvHost.reset()

    @Test
    fun start() {
        TvHost.storeTv()
        TvHost.installApp("com.example.movies", "Movies", leanback = true)
        TvHost.installApp("com.example.radio", "Radio")
        TvHost.installApp("com.pelraren.streambox", "Stream Box", versionCode = 5)
        TvHost.installApp("com.pelraren.musichall", "Music Hall", versionCode = 1)
        TvHost.download("tubekids.apk")

        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        TvHost.idleUntil { activity.findViewById<View>(R.id.load_layout).visibility == View.GONE }

        val grid = activity.findViewById<VerticalGridView>(R.id.launcher_gv)
        println("Home screen (${grid.childCount} cards), clock ${activity.findViewById<TextView>(R.id.time_tv).text}")
        for (i in 0 until grid.childCount) println("  " + TvHost.describeCard(grid.getChildAt(i)))
        TvHost.app.contentResolver.query(TvContract.Channels.CONTENT_URI, null, null, null, null)!!.use {
            while (it.moveToNext()) println("Home-screen channel ${it.getLong(it.getColumnIndexOrThrow("_id"))}: " +
                it.getString(it.getColumnIndexOrThrow(TvContract.Channels.COLUMN_DISPLAY_NAME)))
        }

        // Each card's image loads on its own: wait until every one is in before drawing the screen.
        TvHost.idleUntil { (0 until grid.childCount).all { grid.getChildAt(it).findViewById<ImageView>(R.id.icon_iv).drawable != null } }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/home-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}

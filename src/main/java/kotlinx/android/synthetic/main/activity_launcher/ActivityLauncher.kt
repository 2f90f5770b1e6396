package kotlinx.android.synthetic.main.activity_launcher

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.VerticalGridView

import com.valvolio.xtvmanager.R

/**
 * The view accessors that the Kotlin Android Extensions plugin generates for activity_launcher.
 */
val Activity.launcher_gv: VerticalGridView get() = findViewById(R.id.launcher_gv)

val Activity.load_layout: View? get() = findViewById(R.id.load_layout)

val Activity.time_tv: TextView get() = findViewById(R.id.time_tv)

val Activity.set_iv: ImageView get() = findViewById(R.id.set_iv)

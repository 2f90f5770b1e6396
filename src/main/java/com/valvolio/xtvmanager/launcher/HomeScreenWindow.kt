/*
 * Full-screen translucent dialog that shows an add or remove home-screen menu beside an app card.
 * show(holder, info) reads the card's position, passes its scaled bounds to ScreenBgLayout, and
 * places the menu below the card, or above it and shifted left near screen edges. A click adds or
 * deletes a channel program on an IO thread, then on the main thread stores the id, updates info
 * and the holder, and closes the dialog.
 */
package com.valvolio.xtvmanager.launcher

import android.app.Dialog
import android.content.Context
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelraren.autoutils.AutoAdaptation
import com.pelraren.base.utils.KLog
import com.pelraren.base.utils.ScreenUtils
import com.valvolio.xtvmanager.R
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.util.ChannelDataUtil
import com.valvolio.xtvmanager.util.ChannelTool

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlin.math.abs

class HomeScreenWindow(context: Context) : Dialog(context, R.style.NewDialogTranslucentStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_screen_window_layout)
        // The window is stretched to the full screen size, so the root layout covers the whole
        // screen.
        window?.let {
            val params = it.attributes
            params.width = ScreenUtils.getScreenWidth(context)
            params.height = ScreenUtils.getScreenHeight(context)
            onWindowAttributesChanged(params)
            AutoAdaptation.auto(it.decorView)
        }
    }

    fun show(holder: AppAdapter.AppViewHolder, info: AppInfo) {
        val cardView = holder.itemView.findViewById<CardView>(R.id.app_root_layout)
        val location = IntArray(2)
        // Window coordinates drive the layout below; the on-screen position is only logged.
        cardView.getLocationInWindow(location)
        val locationOnScreen = IntArray(2)
        cardView.getLocationOnScreen(locationOnScreen)
        KLog.d("location[0]=${location[0]} location[1]==${location[1]} locationOnScreen[0]=${locationOnScreen[0]} locationOnScreen[1]=${locationOnScreen[1]} width:${cardView.measuredWidth} height:${cardView.measuredHeight}")
        // The dialog is shown before any findViewById because the first show runs onCreate, which
        // sets the content view.
        show()
        // Bounds of the card scaled by AppAdapter.SCALE. For example, a 200x100 card gives a 248x124 rect.
        val viewWidth = cardView.measuredWidth * AppAdapter.SCALE
        val viewHeight = cardView.measuredHeight * AppAdapter.SCALE
        val left = location[0].toFloat()
        val top = location[1].toFloat()
        val right = left + viewWidth
        val bottom = top + viewHeight

        findViewById<ScreenBgLayout>(R.id.screen_root_layout).setLocation(RectF(left, top, right, bottom))
        val bgParams = findViewById<ConstraintLayout>(R.id.screen_menu_layout).layoutParams as FrameLayout.LayoutParams
        bgParams.leftMargin = left.toInt()
        val padding = AutoAdaptation.getDisplayHeightValue(10)
        // By default the menu sits directly under the scaled card, plus padding.
        bgParams.topMargin = (top.toInt() + viewHeight.toInt() + padding)
        // If the menu would end within 100 px of the screen bottom, it flips above the card and
        // uses the top background. The menu is measured first: it is not laid out yet.
        findViewById<ConstraintLayout>(R.id.screen_menu_layout)
            .measure(View.MeasureSpec.makeMeasureSpec(bgParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        if (bottom + findViewById<ConstraintLayout>(R.id.screen_menu_layout).measuredHeight >= ScreenUtils.getScreenHeight(context) - 100) {
            // The flipped position subtracts both the scaled card height and the menu height from
            // top: top 500, a card 100 high scaled to 124, and a menu 200 high give 176.
            bgParams.topMargin = (top - cardView.measuredHeight * AppAdapter.SCALE - findViewById<ConstraintLayout>(
            R.id.screen_menu_layout).measuredHeight).toInt()
            findViewById<ConstraintLayout>(R.id.screen_menu_layout)
                .setBackgroundResource(R.drawable.ic_screen_menu_top_bg)
            // Near both the bottom and the right edge, the top-right background is used and the
            // menu is shifted left the same way as in the right-edge-only case.
            if (right + findViewById<ConstraintLayout>(R.id.screen_menu_layout).measuredWidth >= ScreenUtils.getScreenWidth(context) - 100) {
                findViewById<ConstraintLayout>(R.id.screen_menu_layout)
                    .setBackgroundResource(R.drawable.ic_screen_menu_top_right_bg)
                bgParams.leftMargin = ((left - abs(findViewById<ConstraintLayout>(R.id.screen_menu_layout).measuredWidth - cardView.measuredWidth * AppAdapter.SCALE) / 2)).toInt() + padding
            }
        } else if (right + findViewById<ConstraintLayout>(R.id.screen_menu_layout).measuredWidth >= ScreenUtils.getScreenWidth(context) - 100) {
            // Near the right edge only, the menu stays below the card and moves left by half the
            // width difference: left 1500, a menu 400 wide, and a card 200 wide scaled to 248 give
            // 1500 - 76 = 1424, plus padding.
            bgParams.leftMargin = ((left - abs(findViewById<ConstraintLayout>(R.id.screen_menu_layout).measuredWidth - cardView.measuredWidth * AppAdapter.SCALE) / 2)).toInt() + padding
            findViewById<ConstraintLayout>(R.id.screen_menu_layout)
                .setBackgroundResource(R.drawable.ic_screen_menu_right_bg)
        }
        // Reassigning layoutParams makes the changed margins take effect.
        findViewById<ConstraintLayout>(R.id.screen_menu_layout).layoutParams = bgParams

        // A programId of -1 marks an app with no home-screen program, so the menu offers adding;
        // any other id offers removal.
        if (info.programId != -1L) {
            findViewById<ImageView>(R.id.home_menu_icon_tv).setImageResource(R.drawable.ic_home_screen_remove)
            findViewById<TextView>(R.id.home_menu_title_tv).setText(R.string.remove_home_screen_menu_title)
            findViewById<TextView>(R.id.home_menu_desc_tv).text = context.getString(R.string.remove_home_screen_menu_desc, context.getString(R.string.app_name))
        } else {
            findViewById<ImageView>(R.id.home_menu_icon_tv).setImageResource(R.drawable.ic_home_screen_add)
            findViewById<TextView>(R.id.home_menu_title_tv).setText(R.string.display_home_screen_menu_title)
            findViewById<TextView>(R.id.home_menu_desc_tv).text = context.getString(R.string.display_home_screen_menu_desc, context.getString(R.string.app_name))
        }

        findViewById<ScreenBgLayout>(R.id.screen_root_layout).setOnClickListener {

            // Emits the new program id after adding, or -1 after deleting; subscribeOn(io) keeps
            // the channel calls off the main thread, and results arrive on the main thread.
            Observable.create<Long> {
                if (info.programId == -1L) {
                    val programId = ChannelTool.addProgram(context, info, ChannelTool.channelId)
                    it.onNext(programId)
                } else {
                    ChannelTool.deleteProgram(context,  info.programId)
                    it.onNext(-1L)
                }
            }
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe({
                    // The id is saved per package and copied into info, so the next show for this
                    // card offers the opposite action; the holder then refreshes its icon and the
                    // dialog cancels. On error only a log line is written and the dialog stays
                    // open.
                    ChannelDataUtil.setProgramId(context, info.packageName, it)
                    info.programId = it
                    holder.updateHomeIcon(info)
                    cancel()
                }, { KLog.e("error:${it.message}") })
        }
    }
}

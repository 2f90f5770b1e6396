/*
 * Turns a ViewPager into a vertical pager: touch coordinates are swapped so that vertical drags
 * look horizontal to the base class, and the transformer cancels the horizontal slide and moves
 * and fades pages vertically instead. Key events never page.
 */
package com.valvolio.xtvmanager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

class MainViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewPager(context, attrs) {

    init {
        setPageTransformer(true, MainTransformer())
    }

    class MainTransformer : ViewPager.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            // Position 0.25 gives alpha 0.75, a shift of a quarter width left and a quarter height
            // down. Position -0.5 gives alpha 0.5 and an offset of -0.5.
            page.alpha = if (0 <= position && position <= 1) 1 - position else position + 1
            // Offsets the pager's own horizontal placement so the page stays in the same column.
            page.translationX = page.width * -position
            page.translationY = page.height * position
        }

    }

    // fake horizontal motion event
    private fun swapEvent(event: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()
        // Scales y onto the width range and x onto the height range, changing the event in place.
        // On a 1000x2000 view, point (100, 500) becomes (250, 200).
        event.setLocation(event.y / height * width, event.x / width * height)
        return event
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        // 不响应按键
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val result = super.onInterceptTouchEvent(swapEvent(ev))
        // The mapping is its own inverse, so a second swap restores (250, 200) to (100, 500)
        // before children see the event.
        swapEvent(ev)
        return result
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return super.onTouchEvent(swapEvent(ev))
    }

}

/*
 * setProgress clamps the value and asks for a redraw. onDraw then paints a grey full ring, with a
 * white arc over it for the progress. Both use a stroke one tenth of the view's width.
 */
package com.valvolio.xtvmanager.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills clockwise from the top with the download percentage (0..100).
 */
class CircleProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Stroke style draws rings rather than filled wedges.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val oval = RectF()
    private var percent = 0

    fun setProgress(progress: Int) {
        // For example, 150 becomes 100 and -5 becomes 0.
        percent = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Follows the current width, so the ring scales with the view; a 200 px view gets a 20 px
        // stroke.
        paint.strokeWidth = width / 10f
        // Insetting by half the stroke keeps the ring's outer edge inside the view's bounds
        // instead of clipped.
        val inset = paint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        paint.color = Color.GRAY
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.color = Color.WHITE
        // Starts at -90 degrees and sweeps 3.6 degrees per percent, so 25 sweeps 90 and 100 the
        // full 360.
        canvas.drawArc(oval, -90f, percent * 3.6f, false, paint)
    }
}

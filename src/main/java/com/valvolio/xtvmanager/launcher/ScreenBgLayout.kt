/*
 * Draws a translucent dark overlay across the whole layout with a rounded-rectangle hole at the
 * area given to setLocation. onDraw fills an offscreen layer and then erases the hole with the
 * CLEAR transfer mode, so only that layer is cut and the overlay never erases pixels outside it.
 */
package com.valvolio.xtvmanager.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

import com.pelraren.autoutils.AutoAdaptation
import com.valvolio.xtvmanager.R

class ScreenBgLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Starts empty, so no hole is cut until setLocation is called.
     */
    private val leakageRect = RectF()
    private var radius = 0f

    init {
        paint.color = resources.getColor(R.color.black_alpha_45)
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // FrameLayout skips onDraw by default; without this the overlay would never be painted.
        setWillNotDraw(false)

        // Computed once at construction, so the corner size does not follow later resource
        // changes.
        radius = AutoAdaptation.getDisplayWidthValue(resources.getDimension(R.dimen.radius).toInt()).toFloat()
    }

    /**
     * Copies the values, so later changes to the caller's RectF have no effect until this is
     * called again.
     */
    fun setLocation(rect: RectF) {
        leakageRect.set(rect)
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The offscreen layer confines CLEAR to the dimmed fill drawn next instead of the whole
        // canvas.
        val sc = canvas?.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null, Canvas.ALL_SAVE_FLAG)
        canvas?.drawColor(resources.getColor(R.color.black_alpha_75))
        // Clear a rounded hole in the dimmed layer over the highlighted area
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas?.drawRoundRect(leakageRect, radius, radius, paint)
        paint.xfermode = null

        if (sc != null) {
            // Restoring composites the layer, with its hole, onto the view.
            canvas?.restoreToCount(sc)
        }
    }
}

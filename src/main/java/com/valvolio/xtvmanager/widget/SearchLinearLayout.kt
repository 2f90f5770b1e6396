/*
 * Lets one listener replace the view that focus would move to next: the default target is computed
 * first and then offered to the listener.
 */
package com.valvolio.xtvmanager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class SearchLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private var mOnFocusSearchListener: OnFocusSearchListener? = null

    interface OnFocusSearchListener {
        fun onFocusSearch(focused: View?, nextFocused: View?, direction: Int): View?
    }

    /**
     * A later call replaces the earlier listener.
     */
    fun setOnFocusSearchListener(cb: OnFocusSearchListener) {
        this.mOnFocusSearchListener = cb
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        val nextFocused = super.focusSearch(focused, direction)
        // With no listener, or a null result, the default target is kept.
        return mOnFocusSearchListener?.onFocusSearch(focused, nextFocused, direction)
            ?: nextFocused
    }
}

/*
 * Extensions that resolve string resource ids through the shared context and tint image views with
 * a color resource.
 */
package com.pelraren.base.ext

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.widget.ImageView

import com.pelraren.base.utils.SystemUtils

fun Int.toResString(): String {
    // An empty string stands in when no context is available.
    return SystemUtils.getContext()?.getString(this) ?: ""
}

fun ImageView.setImageTint(color: Int) {
    imageTintList = ColorStateList.valueOf(context.getColor(color))
    imageTintMode = PorterDuff.Mode.SRC_IN
}

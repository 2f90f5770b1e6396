/*
 * Top-level shortcuts that read strings and drawables through the app-wide XTVApp instance, so
 * callers need no Context.
 */
package com.valvolio.xtvmanager.util

import android.graphics.drawable.Drawable

import com.valvolio.xtvmanager.XTVApp

fun getString(id:Int): String = XTVApp.instance().getString(id)

fun getDrawable(id:Int): Drawable? = XTVApp.instance().getDrawable(id)

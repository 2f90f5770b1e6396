/*
 * Holds the log tag shared by the app's Log calls.
 */
package com.valvolio.xtvmanager.util

object Constant {

    const val TAG = "DesktopLauncher"

}

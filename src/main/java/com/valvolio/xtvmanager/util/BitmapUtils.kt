/*
 * Declares an empty singleton object with no members.
 */
package com.valvolio.xtvmanager.util

object BitmapUtils

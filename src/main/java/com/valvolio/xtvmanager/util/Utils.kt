/*
 * Formats a millisecond timestamp as hours and minutes in the default time zone.
 */
package com.valvolio.xtvmanager.util

import java.text.SimpleDateFormat
import java.util.Date

object Utils {
    fun timeStamp2DateStr(timeStamp: Long, is24HourFormat: Boolean = true): String {
        val date = Date(timeStamp)
        // The 12-hour pattern has no AM/PM marker; in a UTC zone, timestamp 0 gives 00:00 in
        // 24-hour form and 12:00 otherwise.
        return SimpleDateFormat(if (is24HourFormat) "HH:mm" else "hh:mm").format(date)
    }
}

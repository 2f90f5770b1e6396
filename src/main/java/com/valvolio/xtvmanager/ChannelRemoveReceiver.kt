/*
 * Receives a broadcast and only logs its data URI, changing no state.
 */
package com.valvolio.xtvmanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelraren.base.utils.KLog

class ChannelRemoveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        KLog.d("data:${intent?.data}")
    }
}

/*
 * Runs a callback whenever the system broadcasts that system dialogs are closing. The companion's
 * register builds a receiver, registers it on the context from SystemUtils and returns it. The
 * caller must keep that instance and later pass it to unregister. onReceive logs the from and
 * reason extras, then invokes the callback.
 */
package com.pelraren.base.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class MutexReceiver(private val callback:()->Unit):BroadcastReceiver(){
    companion object {
        private const val SYSTEM_DIALOG_REASON_KEY = "reason"
        @Suppress("DEPRECATION")
        private const val  SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"
        private const val  SYSTEM_DIALOG_FROM_KEY = "from"
        /**
         * Created once and shared by every receiver this companion registers.
         */
        private val intentFilter by lazy {
            IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        }

        fun register(callback:()->Unit):MutexReceiver{
            KLog.d("MutexReceiver register")
            return MutexReceiver(callback).apply {
                // If getContext() yields null, nothing is registered, yet the instance is still
                // returned.
                SystemUtils.getContext()?.registerReceiver(this,intentFilter)
            }
        }

        fun unregister(mutexReceiver: MutexReceiver){
            KLog.d("MutexReceiver unregister")
            SystemUtils.getContext()?.unregisterReceiver(mutexReceiver)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        KLog.d("MutexReceiver onReceive action:$action from:${intent?.getStringExtra(
            SYSTEM_DIALOG_FROM_KEY)} reason;${intent?.getStringExtra(
            SYSTEM_DIALOG_REASON_KEY)}")
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
            callback()
        }
    }
}

fun main() {
}

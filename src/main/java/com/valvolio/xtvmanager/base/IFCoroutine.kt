/*
 * Suspend helpers that run a block on the IO or Main dispatcher through withContext and resume the
 * caller once it finishes; the block's result is dropped.
 */
package com.valvolio.xtvmanager.base

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface IFCoroutine {
    suspend fun <T> io(block: suspend CoroutineScope.() -> T) {
        withContext(Dispatchers.IO) {
            block.invoke(this)
        }
    }

    suspend fun <T> main(block: suspend CoroutineScope.() -> T) {
        withContext(Dispatchers.Main) {
            block.invoke(this)
        }
    }
}

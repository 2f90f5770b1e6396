/*
 * Base view model offering helpers that launch coroutines in viewModelScope on the main or IO
 * dispatcher. An exception LiveData is available for observers, and the scope is cancelled when
 * the view model is cleared.
 */
package com.valvolio.xtvmanager.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel(), IFCoroutine{


    val exception = MutableLiveData<Throwable>()

    protected fun launchMain(block: suspend CoroutineScope.() -> Unit){
        // Launched in viewModelScope, so the work stops when the view model is cleared.
        viewModelScope.launch(Dispatchers.Main, block = block)
    }

    protected fun launchIO(block: suspend CoroutineScope.() -> Unit){
        viewModelScope.launch(Dispatchers.IO, block = block)
    }

    override fun onCleared() {
        super.onCleared()
        viewModelScope.cancel()
    }

}

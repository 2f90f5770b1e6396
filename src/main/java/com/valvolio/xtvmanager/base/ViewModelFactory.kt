/*
 * Builds any ViewModel through reflection with its no-argument constructor, so each ViewModel it
 * builds needs one.
 */
package com.valvolio.xtvmanager.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory: ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return modelClass.newInstance()
    }
}

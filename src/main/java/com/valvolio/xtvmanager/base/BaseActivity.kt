/*
 * Base activity that holds a view model whose class comes from the subclass's generic type
 * argument, built reflectively by initViewModel; subclasses supply their layout id.
 */
package com.valvolio.xtvmanager.base

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

abstract class BaseActivity<VM : BaseViewModel> : AppCompatActivity() {

    /**
     * Unset until initViewModel runs, so reading it earlier throws.
     */
    protected lateinit var mViewModel: VM

    // Builds the view model from the subclass's first generic type argument.
    protected fun initViewModel() {
        // Requires the concrete subclass to extend BaseActivity directly with a concrete type, or
        // the ParameterizedType cast fails.
        val type =
            (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first() as Class<ViewModel>
        val factory = ViewModelProvider.NewInstanceFactory()
        mViewModel = factory.create(type) as VM
    }

    abstract fun getLayoutId(): Int

}

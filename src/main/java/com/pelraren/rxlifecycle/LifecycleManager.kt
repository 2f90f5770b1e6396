/*
 * Wraps AutoDispose so Rx streams are disposed according to an Android LifecycleOwner. The bind
 * functions return a converter for an Observable's as operator, while the bindLife functions apply
 * it themselves and return the subscribe proxy. With no event, the scope provider picks the end
 * event that matches the owner's current state; the AutoDestroy variants always use ON_DESTROY.
 */
package com.pelraren.rxlifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDisposeConverter
import com.uber.autodispose.ObservableSubscribeProxy
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable

object LifecycleManager {
    /**
     * JvmOverloads gives Java callers a one-argument form that passes a null event.
     */
    @JvmOverloads
    fun <T> bind(
        lifecycleOwner: LifecycleOwner,
        event: Lifecycle.Event? = null
    ): AutoDisposeConverter<T> {
        // Example: with ON_PAUSE the stream is disposed at the next ON_PAUSE; with null, a
        // subscription made while STARTED ends at ON_STOP.
        return if (event != null) {
            AutoDispose.autoDisposable<T>(AndroidLifecycleScopeProvider.from(lifecycleOwner, event))
        } else {
            AutoDispose.autoDisposable<T>(AndroidLifecycleScopeProvider.from(lifecycleOwner))
        }
    }

    /**
     * Same as bind with ON_DESTROY, whatever state the owner is in when the subscription is made.
     */
    fun <T> bindAutoDestory(lifecycleOwner: LifecycleOwner): AutoDisposeConverter<T> {
        return AutoDispose.autoDisposable<T>(
            AndroidLifecycleScopeProvider.from(
                lifecycleOwner,
                Lifecycle.Event.ON_DESTROY
            )
        )
    }

    /**
     * Chooses the scope the same way as bind and applies it to the given observable; subscribe to
     * the proxy it returns.
     */
    @JvmOverloads
    fun <T> bindLife(
        observable: Observable<T>,
        lifecycleOwner: LifecycleOwner,
        event: Lifecycle.Event? = null
    ): ObservableSubscribeProxy<T> {
        return if (event != null) {
            observable.`as`(
                AutoDispose.autoDisposable<T>(
                    AndroidLifecycleScopeProvider.from(
                        lifecycleOwner,
                        event
                    )
                )
            )
        } else {
            observable.`as`(AutoDispose.autoDisposable<T>(AndroidLifecycleScopeProvider.from(lifecycleOwner)))
        }
    }


    /**
     * Equivalent to bindLife with ON_DESTROY; nothing runs until the returned proxy is subscribed.
     */
    fun <T> bindLifeAutoDestroy(
        observable: Observable<T>,
        lifecycleOwner: LifecycleOwner
    ): ObservableSubscribeProxy<T> {
        return observable.`as`(
            AutoDispose.autoDisposable<T>(
                AndroidLifecycleScopeProvider.from(
                    lifecycleOwner,
                    Lifecycle.Event.ON_DESTROY
                )
            )
        )
    }
}

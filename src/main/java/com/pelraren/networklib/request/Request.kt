/*
 * Wraps an RxJava Observable in a fluent builder that sets up caching, retries and lifecycle
 * binding, then subscribes with callbacks on a chosen scheduler. Each setup method changes this
 * instance and returns it. The terminal methods read that state only when they run, so
 * cacheEnable, retry and bindLifecycle must be called before start, io, main or newThread. Every
 * terminal method builds its chain through getObservable and subscribes through subscribeBound.
 */
package com.pelraren.networklib.request

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.pelraren.networklib.callback.ISimpleCallback
import com.pelraren.networklib.domain.cache.transformer.CacheTransformer
import com.pelraren.networklib.request.retry.RetryWithDelay
import com.pelraren.rxlifecycle.LifecycleManager
import com.uber.autodispose.AutoDisposeConverter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class Request<T>(private var mObservable: Observable<T>?) {
    /**
     * 开启缓存
     */
    private var cacheEnable = true

    /**
     * Set by bindLifecycle: the subscription is disposed at the lifecycle's event.
     */
    private var lifecycleConverter: AutoDisposeConverter<T>? = null

    init {
        // Fails fast on a null source. The only later write is in retry, which assigns a non-null
        // result, so the field stays non-null after construction.
        if (mObservable == null) throw NullPointerException(OBSERVABLE_EMPTY)
    }

    fun getObservable(): Observable<T> {
        return when {
            mObservable == null -> {
                throw NullPointerException(OBSERVABLE_EMPTY)
            }
            !cacheEnable -> {
                // With caching off, the source is subscribed and disposed on the io scheduler,
                // with no cache step.
                mObservable!!.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
            }
            else -> {
                // 经过缓存转换后在 IO 线程订阅
                mObservable!!.compose { upstream ->
                    upstream.compose(CacheTransformer.emptyTransformer())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                }
            }
        }
    }

    @JvmOverloads
    fun bindLifecycle(lifecycleOwner: LifecycleOwner?, event: Lifecycle.Event? = null): Request<T> {
        // A null owner keeps any converter set earlier. A non-null owner replaces it, so only the
        // last successful bind call takes effect.
        if (lifecycleOwner != null) {
            lifecycleConverter = LifecycleManager.bind(lifecycleOwner, event)
        }
        return this
    }

    fun bindLifecycleAutoDestroy(lifecycleOwner: LifecycleOwner?): Request<T> {
        // Follows the same replace-or-keep rule as bindLifecycle.
        if (lifecycleOwner != null) {
            lifecycleConverter = LifecycleManager.bindAutoDestory(lifecycleOwner)
        }
        return this
    }

    /**
     * 设置是否开启缓存，默认开启。
     *
     * @param enable true 打开
     * @return Request实例
     */
    fun cacheEnable(enable: Boolean): Request<T> {
        cacheEnable = enable
        return this
    }

    fun retry(times: Int): Request<T> {
        // Wraps the current source in retryWhen, so calling retry twice nests the wrappers. The
        // cache and scheduler steps are added later, in getObservable, so resubscription happens
        // beneath them.
        mObservable = mObservable!!.retryWhen(RetryWithDelay(times))
        return this
    }

    fun start(): Disposable {
        // Emitted values are discarded and errors are only printed as stack traces.
        return getObservable()
            .observeOn(Schedulers.io())
            .subscribeBound({ }, { t -> t.printStackTrace() })
    }

    fun newThread(listener: ISimpleCallback<T>): Disposable {
        return getObservable()
            .observeOn(Schedulers.newThread())
            .subscribeBound({ t -> listener.onSuccess(t) }, { e -> listener.onError(e) })

    }

    fun io(listener: ISimpleCallback<T>): Disposable {
        return getObservable()
            .observeOn(Schedulers.io())
            .subscribeBound({ t -> listener.onSuccess(t) }, { e -> listener.onError(e) })
    }

    fun main(listener: ISimpleCallback<T>): Disposable {
        return getObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBound({ t -> listener.onSuccess(t) }, { e -> listener.onError(e) })
    }

    @JvmOverloads
    fun newThread(onSuccess: (T) -> Unit, onError: ((Throwable) -> Unit)? = null): Disposable {
        return getObservable()
            .observeOn(Schedulers.newThread())
            .subscribeBound({ t -> onSuccess(t) }, { e -> onError?.invoke(e) })

    }

    @JvmOverloads
    fun io(onSuccess: (T) -> Unit, onError: ((Throwable) -> Unit)? = null): Disposable {
        return getObservable()
            .observeOn(Schedulers.io())
            .subscribeBound({ t -> onSuccess(t) }, { e -> onError?.invoke(e) })
    }

    @JvmOverloads
    fun main(onSuccess: (T) -> Unit, onError: ((Throwable) -> Unit)? = null): Disposable {
        return getObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBound({ t -> onSuccess(t) }, { e -> onError?.invoke(e) })
    }

    private fun Observable<T>.subscribeBound(onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable {
        // Without a lifecycle binding, this subscribes directly and the caller must dispose the
        // returned Disposable. Otherwise the subscription is routed through the AutoDispose
        // converter via as().
        val converter = lifecycleConverter ?: return subscribe({ onNext(it) }, { onError(it) })
        return `as`(converter).subscribe({ onNext(it) }, { onError(it) })
    }

    companion object {
        private const val OBSERVABLE_EMPTY = "observable is null"
    }
}

/*
 * Runtime-visible marker for functions and property accessors that carries per-call cache
 * settings: whether to force cache use, how long entries live, and in which time unit.
 */
package com.pelraren.networklib.domain.cache.anno

import java.util.concurrent.TimeUnit

/**
 * The default time of -1 together with MILLISECONDS leaves the lifetime unset unless the caller
 * gives a positive value.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@MustBeDocumented
annotation class Cache(
    /**
     * 强制使用缓存，前提是开启了缓存
     */
    val forceCacheNoNet: Boolean = true,

    /**
     * <= 0 取默认配置
     */
    val time: Long = -1,

    val timeUnit: TimeUnit = TimeUnit.MILLISECONDS
)

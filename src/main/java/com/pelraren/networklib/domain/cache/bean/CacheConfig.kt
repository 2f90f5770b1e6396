/*
 * Mutable cache defaults: a 30-second lifetime with forced cache use switched on.
 */
package com.pelraren.networklib.domain.cache.bean

import java.util.concurrent.TimeUnit

class CacheConfig {
    //过期
    var timeUnit: TimeUnit = TimeUnit.SECONDS

    //30 s
    var time: Long? = 30L

    //是否强制使用缓存
    var forceCacheNoNet: Boolean = true

}

/*
 * Runtime-visible marker for functions and property accessors that names mock response data, given
 * inline, as an assets path, or as a URL.
 */
package com.pelraren.networklib.domain.cache.anno

@MustBeDocumented
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Mock(

    /**
     * 直接放入字符串数据
     */
    val value: String = "",

    /**
     * assets 路径
     */
    val assets: String = "",

    /**
     * net的地址
     */
    val url: String = "",


    )

package com.valvolio.xtvmanager.network

/**
 * The store's answer: a code (200 on success), a message and the data.
 */
data class HttpResult<T>(
    val code: Int,
    val message: String?,
    val data: T?
)

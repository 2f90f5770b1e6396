package com.pelraren.networklib.entity

/**
 * The server's envelope: code 200 means success, msg explains any other code.
 */
class HttpResult<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
}

/*
 * Holds an integer code together with a message string as an immutable value.
 */
package com.pelraren.networklib.entity

data class ConverterResult(
    val code: Int,
    val msg:String
)

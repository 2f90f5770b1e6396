package com.pelraren.base.utils

/**
 * Empty entry point; running it does nothing.
 */
fun main() {
}

/*
 * Declares an empty singleton object with no members.
 */
package com.pelraren.base.utils

object Constant

/*
 * Provides static guard checks that throw NullPointerException when a string is null or empty, or
 * when an object is null. The tips text becomes the exception message unless tips is itself null
 * or empty, in which case no message is set.
 */
package com.pelraren.networklib.exception

object ExceptionFactory {
    /**
     * 判断字符串是否为空
     *
     * @param tips 判空的错误提示信息
     * @throws NullPointerException 非法传参异常
     */
    @JvmStatic
    fun checkStringIsNotNull(param: String?, tips: String?) {
        // An empty string fails the check just as null does.
        if (param.isNullOrEmpty()) {
            if (tips.isNullOrEmpty()) {
                throw NullPointerException()
            } else {
                throw NullPointerException(tips)
            }
        }
    }

    /**
     * 判断对象是否为空
     *
     * @param tips 判空的错误提示信息
     * @throws NullPointerException 非法参数异常
     */
    @JvmStatic
    fun checkParameterIsNotNull(parameter: Any?, tips: String?) {
        if (parameter == null) {
            if (tips.isNullOrEmpty()) {
                throw NullPointerException()
            } else {
                throw NullPointerException(tips)
            }
        }
    }
}

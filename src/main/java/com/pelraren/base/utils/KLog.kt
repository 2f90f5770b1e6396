/*
 * Writes debug and error messages to Logcat with a header naming the caller's class, line and
 * method, taken from the current thread's stack trace. init sets a global on/off switch and a
 * global tag that all later calls share. When the switch is off, nothing is logged. A non-empty
 * global tag replaces the per-class tag.
 */
package com.pelraren.base.utils

import android.text.TextUtils
import android.util.Log

object KLog {

    private const val LEVEL_VERBOSE = 0x1
    private const val LEVEL_DEBUG = 0x2
    private const val LEVEL_INFO = 0x3
    private const val LEVEL_WARN = 0x4
    private const val LEVEL_ERROR = 0x5
    private const val LEVEL_ASSERT = 0x6

    private const val DEFAULT_MESSAGE = "execute"

    private const val NULL = "null"

    private const val NULL_TIPS = "Log with null object"
    private const val PARAM = "Param"
    private const val TAG_DEFAULT = "pelraren"
    private const val SUFFIX = ".java"

    /**
     * Logging starts enabled with no global tag, so until init runs the tag is the class name.
     */
    private var isShowTag = true
    private var globalTag = ""

    @JvmStatic
    fun init(isShow: Boolean, tag: String) {
        isShowTag = isShow
        globalTag = tag
    }

    /**
     * Logs the fixed message "execute" to mark that the calling point was reached.
     */
    @JvmStatic
    fun d() {
        printLog(LEVEL_DEBUG, null, DEFAULT_MESSAGE)
    }

    /**
     * Debug日志
     */
    @JvmStatic
    fun d(msg: String) {
        printLog(LEVEL_DEBUG, null, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        printLog(LEVEL_ERROR, null, msg)
    }


    private fun printLog(type: Int, tagStr: String?, msgObj: String?) {
        if (!isShowTag) return
        val contents = wrapperContent(STACK_TRACE_INDEX_4, tagStr, msgObj)
        val tag = contents[0]
        val headString = contents[2]
        val msg = contents[1]
        // Only the debug and error levels produce output; any other level is dropped without a
        // message.
        when (type) {
            LEVEL_DEBUG -> Log.d(tag, headString + msg)
            LEVEL_ERROR -> Log.e(tag, headString + msg)
        }
    }

    private fun wrapperContent(
        stackTraceIndex: Int,
        tagStr: String?,
        msgObj: String?
    ): Array<String?> {
        // Index 4 skips the trace call itself, wrapperContent, printLog and the public d/e method,
        // landing on the caller. Adding a call layer shifts it.
        val stackTrace = Thread.currentThread().stackTrace
        val targetElement = stackTrace[stackTraceIndex]
        var className = targetElement.className
        val classNameInfo = className.split(".").toTypedArray()
        if (classNameInfo.isNotEmpty()) {
            // Keeps the simple name plus .java. For example, com.a.Foo$Bar becomes Foo$Bar.java
            // here and then Foo.java after the $ split below.
            className = classNameInfo[classNameInfo.size - 1] + SUFFIX
        }
        if (className.contains("\$")) {
            className = className.split("\$").toTypedArray()[0] + SUFFIX
        }
        val methodName = targetElement.methodName
        var lineNumber = targetElement.lineNumber
        // A negative line number, which means unknown, is shown as 0.
        if (lineNumber < 0) {
            lineNumber = 0
        }
        var logTag: String? = tagStr ?: className
        // Tag precedence: a non-empty global tag wins, then the explicit tag or the class name.
        // TAG_DEFAULT is used only when both are empty.
        logTag = if (globalTag.isEmpty() && TextUtils.isEmpty(logTag)) {
            TAG_DEFAULT
        } else if (globalTag.isNotEmpty()) {
            globalTag
        } else {
            logTag
        }
        // The order is tag, message, header, which matches the indexes printLog reads.
        return arrayOf(logTag,msgObj,"[($className:$lineNumber)#$methodName] ")
    }

    private const val STACK_TRACE_INDEX_4 = 4

}

/*
 * The states a download task can be in, including installed.
 */
package com.pelraren.downloader.state

enum class Status {
    PENDING,
    RUNNING,
    COMPLETED,
    UNKNOWN,
    CANCEL,
    APK_INSTALLED
}

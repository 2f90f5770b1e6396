/*
 * The ways a download or its install can end, as reported to taskEnd.
 */
package com.pelraren.downloader.state

enum class EndState {
    COMPLETED,
    EXISTS,
    ERROR,
    CANCELED,
    PRE_ALLOCATE_FAILED,
    SAME_TASK_BUSY,
    INSTALLING,
    INSTALLED,
    INSTALL_FAILED,
    ALLTASKFINISH
}

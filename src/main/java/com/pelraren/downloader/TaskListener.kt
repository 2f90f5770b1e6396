/*
 * Callbacks for one download task: when it starts, its percent progress, and how it ended, with
 * any exception.
 */
package com.pelraren.downloader

import com.pelraren.downloader.state.EndState

interface TaskListener {
    fun taskStart(task: TaskBean)

    /**
     * percent runs from 0 to 100.
     */
    fun progress(task: TaskBean, percent: Int)

    fun taskEnd(task: TaskBean, state: EndState, e: Exception?)
}

/*
 * Keeps lazily built thread pools keyed by tag in one process-wide instance. addTask creates a
 * tag's pool on first use, and removeTask only pulls a task that is still queued. exitThreadPool
 * shuts the pool down and forgets it, so a later addTask builds a new one. The HashMap is not
 * synchronized.
 */
package com.pelraren.downloader.util

import java.util.HashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPoolManager {

    private var threadPoolMap = HashMap<String, ThreadPoolExecutor?>()


    private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
    /**
     * On 4 cores this gives 5 core threads, 9 at most and 128 queued slots. Threads beyond the
     * core start only when the queue is full, and with core time-out all idle threads end after 3
     * seconds.
     */
    private val CORE_POOL_SIZE = CPU_COUNT + 1
    private val MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1
    private val KEEP_ALIVE_TIME: Long = 3
    private val QUEUE_SIZE = 128

    object SingleHolder {
        val SINGLE_HOLDER = ThreadPoolManager()
    }

    companion object {
        val instance: ThreadPoolManager
            get() = SingleHolder.SINGLE_HOLDER
    }


    private fun getThreadPool(tag: String): ThreadPoolExecutor {
        var threadPool = threadPoolMap[tag]
        if (threadPool == null) {
            threadPool = ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                ArrayBlockingQueue(QUEUE_SIZE), Executors.defaultThreadFactory(),
                object : RejectedExecutionHandler {
                    // Tasks rejected when the pool is full or shut down are dropped silently.
                    override fun rejectedExecution(
                        r: Runnable,
                        executor: ThreadPoolExecutor
                    ) {
                        //队列已满时丢弃任务
                    }
                })
            threadPool.allowCoreThreadTimeOut(true)
            threadPoolMap[tag] = threadPool
        }
        return threadPool
    }


    fun removeTask(tag: String, runnable: Runnable) {
        getThreadPool(tag).queue.remove(runnable)
    }


    fun addTask(tag: String, runnable: Runnable) {
        getThreadPool(tag).execute(runnable)
    }

    fun exitThreadPool(tag: String) {
        val mThreadPool = threadPoolMap[tag]
        if (null != mThreadPool) mThreadPool.shutdownNow()
        threadPoolMap.remove(tag)
    }
}

/*
 * Wraps OkDownload's serial queue so TaskBeans download one at a time, then hands finished files
 * to ApkUtils for installation. create() skips files already on disk, records each pending task in
 * mTaskBeanList with a true flag and enqueues it. The inner DownloadListener turns OkDownload
 * callbacks into TaskListener calls and flips a task's flag to false when it completes. Once no
 * true flag remains, it starts doInstalling on a new thread. mInstallingList is shared by create,
 * the listener and doInstalling, so entries can be added from callbacks while installation drains
 * it.
 */
package com.pelraren.downloader

import android.util.Log

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.pelraren.downloader.state.EndState
import com.pelraren.downloader.util.ApkUtils
import com.pelraren.downloader.util.DefultTaskUtil

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

private const val TAG = "DownloadSerialQueue"

class DownloadSerialQueue {

    /**
     * mListener stays null here, so create reports nothing until attachListener sets it.
     */
    constructor() {
        serialQueue = com.liulishuo.okdownload.DownloadSerialQueue()
    }

    constructor(commonListener: TaskListener) {
        this.mListener = commonListener
        serialQueue =
            com.liulishuo.okdownload.DownloadSerialQueue(DownloadListener(commonListener))
    }

    private var retryTimes =0
    private var serialQueue: com.liulishuo.okdownload.DownloadSerialQueue
    /**
     * Replaced on every progress callback with a new bean built from the OkDownload task, not the
     * bean given to create.
     */
    private var workingTask: TaskBean? = null
    /**
     * The last bean passed to ApkUtils.installApk; nothing here clears it.
     */
    var installingTask: TaskBean? = null
        private set
    /**
     * totalLength from the most recent progress callback of whichever task is running; the file
     * check compares against it.
     */
    private var mCurrentTotalLength = 0L

    // 任务列表 , Pair.first 任务，Pair.second 标示 当前任务是否尚未下载完成
    private var mTaskBeanList = mutableListOf<Pair<TaskBean, Boolean>>()
    /**
     * A copy-on-write list, so doInstalling can remove entries while iterating its snapshot.
     */
    private var mInstallingList = CopyOnWriteArrayList<TaskBean>()
    internal var mListener: TaskListener? = null

    fun create(taskList: List<TaskBean>) {
        // 先检查文件是否已存在，已存在的任务直接加入安装列表，其余任务加入下载队列。
        taskList.forEach {
            // Existing files are reported COMPLETED at once and never enter mTaskBeanList, so
            // findTaskBean returns null for them.
            if (checkExist(it)) {
                mListener?.taskEnd(it, EndState.COMPLETED, null)
                mInstallingList.add(it)
            } else {
                mTaskBeanList.add(Pair(it, true))
                serialQueue.enqueue(DefultTaskUtil.create(it))
            }
        }
        // 校验任务队列中是否还有未完成的任务，没有则直接开始安装流程
        if (mTaskBeanList.none { it.second } && taskList.isNotEmpty()) {
            mListener?.taskEnd(taskList[0], EndState.ALLTASKFINISH, null)
            Thread { doInstalling() }.start()
        }
    }

    /**
     * Fills defaults into the caller's bean before checking. An empty savePath becomes
     * defaultSavePath, and an empty name becomes the last URL segment, e.g. a URL ending in
     * "/app.apk" gives "app.apk".
     */
    private fun checkExist(taskBean: TaskBean): Boolean {
        //默认保存地址
        taskBean.savePath =
            if (taskBean.savePath.isEmpty()) DownloadConfig.defaultSavePath else taskBean.savePath

        //自动获取name
        taskBean.name = if (taskBean.name.isEmpty()) taskBean.url.substringAfterLast('/') else taskBean.name

        val tmpFile = File(taskBean.savePath + "/" + taskBean.name)
        //目标文件已存在
        val isExist = tmpFile.exists()
        if (isExist) {
            Log.d(TAG, "isExist:  ${taskBean.url}")
        }

        return isExist
    }

    /**
     * Pauses the queue, swaps its listener, then resumes. mListener is also set, so create and
     * doInstalling report to the same listener.
     */
    fun attachListener(listener: TaskListener) {
        mListener = listener
        serialQueue.pause()
        serialQueue.setListener(DownloadListener(listener))
        serialQueue.resume()
    }

    /**
     * Synchronized so calls started from create and from taskEnd run one after another; each entry
     * is removed before installing, so a later call skips it.
     */
    @Synchronized
    internal fun doInstalling() {
        // 依次安装列表中的apk
        mInstallingList.forEach { taskBean ->
            mInstallingList.remove(taskBean)
            // Entries that fail this check, or any entry while autoInstall is off, are still
            // removed, just not installed.
            if (DownloadConfig.autoInstall && ApkUtils.determinesApk(taskBean)) {
                mListener?.taskEnd(taskBean, EndState.INSTALLING, null)
                installingTask = taskBean
                ApkUtils.installApk(taskBean, object : ApkUtils.IApkStateListener {
                    override fun onSuccess(packageName: String, returnCode: Int) {
                        // Prefers the bean held in mTaskBeanList; only when none matches does it
                        // set packageName on the local bean.
                        val task = findTaskBean(taskBean.url) ?: taskBean.also { it.packageName = packageName }
                        mListener?.taskEnd(task, EndState.INSTALLED, null)
                    }

                    override fun onError(packageName: String, returnCode: Int, errorMsg: String) {
                        val task = findTaskBean(taskBean.url) ?: taskBean.also { it.packageName = packageName }
                        mListener?.taskEnd(task, EndState.INSTALL_FAILED, Exception(errorMsg))
                    }
                })
            }
        }
    }

    internal fun findTaskBean(url: String): TaskBean? {
        return mTaskBeanList.firstOrNull { it.first.url == url }?.first
    }

    fun Pause() {
        serialQueue.pause()
    }

    fun resume() {
        serialQueue.resume()
    }

    fun waittingCount(): Int {
        return serialQueue.waitingTaskCount
    }

    fun cancelAll() {
        serialQueue.shutdown()
    }

    fun workingTask(): TaskBean? {
        return workingTask
    }

    inner class DownloadListener(val listener: TaskListener) : DownloadListener1() {

        override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {
            // Falls back to a bean converted from the OkDownload task when the URL is not in
            // mTaskBeanList.
            listener.taskStart(findTaskBean(task.url) ?: DefultTaskUtil.simChange(task))
        }

        override fun connected(
            task: DownloadTask,
            blockCount: Int,
            currentOffset: Long,
            totalLength: Long
        ) {
            Log.d(TAG, "connected    blockCount:$blockCount ")
        }

        override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
            kotlin.run {
                mCurrentTotalLength = totalLength
                // For example, currentOffset 512 with totalLength 2048 gives 0.25, reported as 25.
                // A zero totalLength reports 0 instead of dividing.
                val fraction = kotlin.run {
                    if (totalLength == 0L) 0.0
                    else currentOffset.times(1.0) / totalLength
                }

                workingTask = TaskBean(task.url, task.filename.orEmpty(), task.parentFile.path)
                val progress = (fraction * 100).toInt()
                listener.progress(
                    findTaskBean(task.url)
                        ?: TaskBean(task.url, task.filename.orEmpty(), task.parentFile.path),
                    progress
                )
            }
        }

        /**
         * Only COMPLETED gets extra handling. Because run is inline, the return below exits
         * taskEnd entirely, so a failed file check reports ERROR and skips the final COMPLETED
         * report.
         */
        override fun taskEnd(
            task: DownloadTask,
            cause: EndCause,
            realCause: Exception?,
            model: Listener1Assist.Listener1Model
        ) {

            run {
                if (cause == EndCause.COMPLETED) {
                    retryTimes =0
                    Log.d(
                        TAG,
                        "COMPLETED Length:${task.file?.length()} \n mCurrentTotalLength:$mCurrentTotalLength"
                    )

                    // 文件校验：文件大小需等于下载总长度，否则删除文件
                    if (DownloadConfig.enableFileCheck) {
                        // A null file gives a null length, which never equals the total, so the
                        // check fails.
                        if (task.file?.length() != mCurrentTotalLength) {
                            val deleteFlag: Boolean
                            listener.taskEnd(
                                DefultTaskUtil.simChange(task),
                                EndState.ERROR,
                                Exception("File Check Error")
                            )
                            deleteFlag = if (task.file != null && task.file!!.exists()) {
                                task.file?.delete() ?: false
                            } else false
                            Log.d(TAG, "File Check Error | deleteFlag:$deleteFlag")
                            return
                        }
                    }
                    // 移除临时文件后缀
                    task.file?.let { file ->
                        val parent = file.parent
                        // Keeps the name before the last dot, e.g. "a.apk.tmp" becomes "a.apk".
                        file.renameTo(File(parent, file.name.substringBeforeLast('.')))
                    }

                    // 下载完成后，加入apk预安装列表中
                    mInstallingList.add(DefultTaskUtil.simChange(task))
                    // 将本任务在任务列表中标记为已完成
                    mTaskBeanList.firstOrNull { it.first.url == task.url }?.also {
                        // Pair is immutable, so the entry is removed and re-added at the end with
                        // the flag false.
                        mTaskBeanList.remove(it)
                        mTaskBeanList.add(Pair(it.first, false))
                    }
                    // 所有任务都已完成时，开始安装流程
                    mTaskBeanList.firstOrNull { it.second } ?: kotlin.run {
                        listener.taskEnd(
                            DefultTaskUtil.simChange(task),
                            EndState.ALLTASKFINISH,
                            null
                        )
                        Thread { doInstalling() }.start()
                    }
                }
            }

            // Every other cause, including errors, maps to PRE_ALLOCATE_FAILED.
            val manageCause = when (cause) {
                EndCause.CANCELED -> EndState.CANCELED
                EndCause.SAME_TASK_BUSY -> EndState.SAME_TASK_BUSY
                EndCause.COMPLETED -> EndState.COMPLETED
                else -> EndState.PRE_ALLOCATE_FAILED
            }
            listener.taskEnd(DefultTaskUtil.simChange(task), manageCause, realCause)
        }

        override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
            // Retries are only logged; nothing is reported to the TaskListener.
            Log.d(TAG, "retry    cause:$cause")
        }
    }
}
